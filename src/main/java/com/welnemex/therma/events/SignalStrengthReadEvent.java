/*
 * Pairs a device with one signal-strength reading so both can travel as a single event, unchanged.
 */
package com.welnemex.therma.events;

import android.bluetooth.BluetoothDevice;

/** The signal strength read from a connected device. */
public class SignalStrengthReadEvent {
    private final BluetoothDevice device;
    private final int rssi;

    public SignalStrengthReadEvent(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }

    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }
}
