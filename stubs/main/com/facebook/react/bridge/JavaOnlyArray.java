// Stand-in for React Native's bridge (com.facebook.react.bridge): the real one runs through native
// libraries that no JVM here loads. Only the members the module and its JS-side player use.
package com.facebook.react.bridge;

import java.util.ArrayList;

/** A bridge array kept in plain Java, as React Native's JavaOnlyArray. Numbers are stored as Double. */
public class JavaOnlyArray implements WritableArray {
    private final ArrayList<Object> values = new ArrayList<>();

    @Override public int size() { return values.size(); }
    @Override public String getString(int index) { return (String) values.get(index); }
    @Override public int getInt(int index) { return ((Number) values.get(index)).intValue(); }
    @Override public double getDouble(int index) { return ((Number) values.get(index)).doubleValue(); }
    @Override public boolean getBoolean(int index) { return (Boolean) values.get(index); }
    @Override public ReadableMap getMap(int index) { return (ReadableMap) values.get(index); }
    @Override public ReadableArray getArray(int index) { return (ReadableArray) values.get(index); }
    @Override public ArrayList<Object> toArrayList() { return new ArrayList<>(values); }

    @Override public void pushNull() { values.add(null); }
    @Override public void pushString(String value) { values.add(value); }
    @Override public void pushInt(int value) { values.add((double) value); }
    @Override public void pushDouble(double value) { values.add(value); }
    @Override public void pushBoolean(boolean value) { values.add(value); }
    @Override public void pushMap(ReadableMap map) { values.add(map); }
    @Override public void pushArray(ReadableArray array) { values.add(array); }

    @Override
    public String toString() {
        return values.toString();
    }
}
