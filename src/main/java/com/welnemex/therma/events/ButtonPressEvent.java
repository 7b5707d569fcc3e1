/*
 * Carries only the device whose button notification arrived; the notification's value is not kept.
 */
package com.welnemex.therma.events;

import android.bluetooth.BluetoothDevice;

/** The instrument's button was pressed. */
public class ButtonPressEvent {
    private final BluetoothDevice device;

    public ButtonPressEvent(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getBluetoothDevice() {
        return device;
    }
}
