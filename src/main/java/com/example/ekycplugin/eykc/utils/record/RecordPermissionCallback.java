/*
 * Callback given the permission names to request, returning a boolean result.
 */
package com.example.ekycplugin.eykc.utils.record;

public interface RecordPermissionCallback {
    boolean onRequestPermission(String[] permissions);
}
