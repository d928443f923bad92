/*
 * Single-method listener invoked to report a close press.
 */
package com.example.ekycplugin.eykc.utils.header;

public interface HeaderEvent {
    void onPressClose();
}
