// Stands in for React Native's Arguments, whose maps are backed by native code that runs only on
// devices. At test and example run time it hands out React Native's own pure-Java maps.
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}
