// Stand-in for React Native's bridge (com.facebook.react.bridge): the real one runs through native
// libraries that no JVM here loads. Only the members the module and its JS-side player use.
package com.facebook.react.bridge;

/** Creates the bridge's maps and arrays; here they are plain Java ones. */
public final class Arguments {
    private Arguments() {
    }

    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }
}
