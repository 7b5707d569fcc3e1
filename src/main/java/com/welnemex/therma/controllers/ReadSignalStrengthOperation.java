/*
 * Queued operation carrying only its device; the owner's perform decides from the type what is
 * done for it.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

public class ReadSignalStrengthOperation extends Operation {
    public ReadSignalStrengthOperation(BluetoothDevice device) {
        super(device);
    }
}
