/*
 * Single-method callback that delegates a permission request and returns a boolean.
 */
package com.example.ekycplugin.eykc.utils;

public interface PermissionCallback {
    boolean onRequestPermission();
}
