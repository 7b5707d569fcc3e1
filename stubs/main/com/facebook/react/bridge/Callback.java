// Stand-in for React Native's bridge (com.facebook.react.bridge): the real one runs through native
// libraries that no JVM here loads. Only the members the module and its JS-side player use.
package com.facebook.react.bridge;

/** A JavaScript callback; whoever plays the JS side implements it. */
public interface Callback {
    void invoke(Object... args);
}
