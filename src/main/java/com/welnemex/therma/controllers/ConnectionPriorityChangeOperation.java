/*
 * Queued request carrying a connection priority value for one device. The value is passed through
 * without any check.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

public class ConnectionPriorityChangeOperation extends Operation {
    private final int priority;

    public ConnectionPriorityChangeOperation(BluetoothDevice device, int priority) {
        super(device);
        this.priority = priority;
    }

    public int getConnectionPriority() {
        return priority;
    }
}
