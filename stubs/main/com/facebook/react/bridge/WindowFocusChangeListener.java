// Stand-in for React Native's bridge (com.facebook.react.bridge): the real one runs through native
// libraries that no JVM here loads. Only the members the module and its JS-side player use.
package com.facebook.react.bridge;

/** Told by ReactApplicationContext when the host's window gains or loses focus. */
public interface WindowFocusChangeListener {
    void onWindowFocusChange(boolean hasFocus);
}
