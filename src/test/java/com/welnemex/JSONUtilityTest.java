/*
 * Checks that JSONUtility turns a nested Java map into a bridge WritableMap and back without
 * changing its JSON form. It also checks that converting a Bluetooth peripheral named only
 * "Headphones" gives null. Both tests run under Robolectric, so the Android Bluetooth stack and
 * the bridge map types are available.
 */
package com.welnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;
import com.welnemex.bluetooth.ConnectionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JSONUtilityTest {
    @Test
    public void scanMapCrossesTheBridgeAndComesBackAsTheSameJson() {
        // The scan mixes double, int, boolean, null, a nested map, a list holding a float, an int
        // and a null, and immutable List.of and Map.of nesting, so every kind of value passes
        // through the converter.
        Map<String, Object> lab = new LinkedHashMap<>();
        lab.put("L", 52.5);
        lab.put("a", -3);
        Map<String, Object> scan = new LinkedHashMap<>();
        scan.put("serial", "SP100001");
        scan.put("is_calibrated", true);
        scan.put("batch", null);
        scan.put("lab", lab);
        scan.put("curve", Arrays.asList(0.25f, 7, null));
        scan.put("nested", List.of(List.of(1, 2), Map.of("uv", List.of(300))));

        WritableMap bridged = JSONUtility.convert(scan);
        // Values are read back through the bridge accessors first, so nested maps and arrays in
        // arrays must already be usable before the reverse conversion.
        assertEquals(-3, bridged.getMap("lab").getInt("a"));
        assertEquals(300, bridged.getArray("nested").getMap(1).getArray("uv").getInt(0));

        Gson gson = new Gson();
        // Gson trees compare numbers by value, so the round trip must keep the JSON it produces
        // rather than the exact Java number types.
        assertEquals(gson.toJsonTree(scan), gson.toJsonTree(JSONUtility.recursivelyDeconstructReadableMap(bridged)));
    }

    @Test
    public void peripheralWithoutAnInstrumentSerialIsLeftOut() {
        Context app = RuntimeEnvironment.getApplication();
        BluetoothDevice headphones = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()
            .getRemoteDevice("00:11:22:33:44:66");
        shadowOf(headphones).setName("Headphones");
        assertNull(JSONUtility.convert(new ConnectionManager(app), headphones));
    }
}
