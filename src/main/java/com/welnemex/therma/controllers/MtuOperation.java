/*
 * Queued request carrying an MTU size for one device; the size is not checked here.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

public class MtuOperation extends Operation {
    private final int size;

    public MtuOperation(BluetoothDevice device, int size) {
        super(device);
        this.size = size;
    }

    public int getRequestedSize() {
        return size;
    }
}
