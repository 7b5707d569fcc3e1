// Stand-in for React Native's bridge (com.facebook.react.bridge): the real one runs through native
// libraries that no JVM here loads. Only the members the module and its JS-side player use.
package com.facebook.react.bridge;

/** A module that JavaScript reaches by name; the host calls initialize() once after creating it. */
public interface NativeModule {
    String getName();

    void initialize();
}
