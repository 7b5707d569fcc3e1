/*
 * Queued operation with no data beyond its device; its type alone tells perform what to do.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

public class DiscoveryOperation extends Operation {
    public DiscoveryOperation(BluetoothDevice device) {
        super(device);
    }
}
