// Stand-in for React Native's bridge (com.facebook.react.bridge): the real one runs through native
// libraries that no JVM here loads. Only the members the module and its JS-side player use.
package com.facebook.react.bridge;

import java.util.HashMap;

/** A map that crossed the bridge. Numbers are JavaScript numbers (doubles). Missing keys read as null. */
public interface ReadableMap {
    boolean hasKey(String name);

    String getString(String name);

    int getInt(String name);

    double getDouble(String name);

    boolean getBoolean(String name);

    ReadableMap getMap(String name);

    ReadableArray getArray(String name);

    /** A copy of the entries; nested values stay ReadableMap/ReadableArray. */
    HashMap<String, Object> toHashMap();
}
