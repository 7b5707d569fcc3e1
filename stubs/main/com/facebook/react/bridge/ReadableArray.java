// Stand-in for React Native's bridge (com.facebook.react.bridge): the real one runs through native
// libraries that no JVM here loads. Only the members the module and its JS-side player use.
package com.facebook.react.bridge;

import java.util.ArrayList;

/** An array that crossed the bridge. Numbers are JavaScript numbers (doubles). */
public interface ReadableArray {
    int size();

    String getString(int index);

    int getInt(int index);

    double getDouble(int index);

    boolean getBoolean(int index);

    ReadableMap getMap(int index);

    ReadableArray getArray(int index);

    /** A copy of the elements; nested values stay ReadableMap/ReadableArray. */
    ArrayList<Object> toArrayList();
}
