/*
 * Wraps the raw value of an error notification together with its device; the array is copied in
 * and out, so the event cannot be changed after it is posted.
 */
package com.welnemex.therma.events;

import android.bluetooth.BluetoothDevice;

/**
 * An error the instrument reported on its error characteristic: byte 0 is the category
 * (SCAN_ERROR = 1 for a failed scan), the rest is the instrument's code.
 */
public class BluetoothErrorCodeEvent {
    public static final byte SCAN_ERROR = 1;
    private final BluetoothDevice device;
    private final byte[] data;

    public BluetoothErrorCodeEvent(BluetoothDevice device, byte[] data) {
        this.device = device;
        // A null value becomes empty, so isScanError returns false instead of throwing.
        this.data = data == null ? new byte[0] : data.clone();
    }

    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    public boolean isScanError() {
        return data.length > 0 && data[0] == SCAN_ERROR;
    }

    public byte[] getData() {
        return data.clone();
    }
}
