/*
 * Keeps a Context so callers can open a GATT connection with only a device, the autoConnect flag
 * and a callback.
 */
package com.welnemex.therma.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

/** Opens GATT connections over the LE transport. */
public class BleConnectionCompat {
    private final Context context;

    public BleConnectionCompat(Context context) {
        this.context = context;
    }

    /** May return null; throws SecurityException without the connect permission. */
    public BluetoothGatt connectGatt(BluetoothDevice device, boolean autoConnect, BluetoothGattCallback callback) {
        // TRANSPORT_LE forces a low-energy link even when the device also supports classic
        // Bluetooth.
        return device.connectGatt(context, autoConnect, callback, BluetoothDevice.TRANSPORT_LE);
    }
}
