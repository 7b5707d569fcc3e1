/*
 * Converts between SDK values and React Native bridge maps. Errors and discovered devices become
 * WritableMaps for events; plain Java maps and lists are walked recursively by convert and
 * convertList; bridge maps coming from JavaScript are turned back into nested HashMaps and
 * ArrayLists by recursivelyDeconstructReadableMap and deconstruct.
 */
package com.welnemex;

import android.bluetooth.BluetoothDevice;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.welnemex.bluetooth.ConnectionManager;
import com.welnemex.error.VariableException;
import com.welnemex.util.VariableUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Turns SDK values into bridge maps for JavaScript, and bridge maps back into plain Java values. */
final class JSONUtility {
    private JSONUtility() {
    }

    /** A didError payload: "code" (a string, like a rejected promise's code) and "message". */
    static WritableMap convert(VariableException error) {
        WritableMap map = Arguments.createMap();
        // The numeric code goes out as a string, for example 9016 becomes "9016".
        map.putString("code", String.valueOf(error.getCode()));
        map.putString("message", error.getMessage());
        return map;
    }

    /** A discovered peripheral, or null when its serial cannot be read from its name. */
    static WritableMap convert(ConnectionManager connectionManager, BluetoothDevice device) {
        String serial;
        try {
            // A device whose serial cannot be parsed counts as not an instrument and is left out
            // of the result.
            serial = VariableUtil.parseSerial(device);
        } catch (RuntimeException notAnInstrument) {
            return null;
        }
        WritableMap map = Arguments.createMap();
        map.putString("peripheral_id", device.getAddress());
        map.putString("name", device.getName());
        map.putString("serial", serial);
        // The signal strength is optional: when the LE service has no reading, "rssi" is left out
        // of the map rather than sent as null.
        Integer rssi = connectionManager.getBluetoothLEService().getRssi(device);
        if (rssi != null) map.putInt("rssi", rssi);
        return map;
    }

    /** Values may be String, Number, Boolean, null, Map<String, ?> and List (nested freely). */
    static WritableMap convert(Map<String, Object> values) {
        WritableMap map = Arguments.createMap();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value == null) map.putNull(key);
            else if (value instanceof String) map.putString(key, (String) value);
            else if (value instanceof Boolean) map.putBoolean(key, (Boolean) value);
            else if (value instanceof Number) map.putDouble(key, ((Number) value).doubleValue());
            else if (value instanceof Map) map.putMap(key, convert(castMap(value)));
            else if (value instanceof List) map.putArray(key, convertList((List<?>) value));
            else throw new IllegalArgumentException("cannot send " + value.getClass().getName() + " at " + key);
        }
        return map;
    }

    private static WritableArray convertList(List<?> values) {
        WritableArray array = Arguments.createArray();
        for (Object value : values) {
            if (value == null) array.pushNull();
            else if (value instanceof String) array.pushString((String) value);
            else if (value instanceof Boolean) array.pushBoolean((Boolean) value);
            else if (value instanceof Number) array.pushDouble(((Number) value).doubleValue());
            else if (value instanceof Map) array.pushMap(convert(castMap(value)));
            else if (value instanceof List) array.pushArray(convertList((List<?>) value));
            else throw new IllegalArgumentException("cannot send " + value.getClass().getName() + " in a list");
        }
        return array;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object value) {
        return (Map<String, Object>) value;
    }

    /** A bridge map as Map<String, Object> of String, Double, Boolean, null, Map and List, for Gson. */
    static Object recursivelyDeconstructReadableMap(ReadableMap map) {
        // toHashMap gives the top level; replaceAll then swaps any nested ReadableMap or
        // ReadableArray for its plain Java form.
        HashMap<String, Object> values = map.toHashMap();
        values.replaceAll((key, value) -> deconstruct(value));
        return values;
    }

    private static Object deconstruct(Object value) {
        if (value instanceof ReadableMap) return recursivelyDeconstructReadableMap((ReadableMap) value);
        if (value instanceof ReadableArray) {
            // Copied into a fresh ArrayList before its elements are replaced in place.
            List<Object> list = new ArrayList<>(((ReadableArray) value).toArrayList());
            list.replaceAll(JSONUtility::deconstruct);
            return list;
        }
        // Strings, numbers, booleans and null are returned unchanged.
        return value;
    }
}
