/*
 * Base of every queued GATT request: a final device, plus an owner and a connection generation
 * that are stamped after construction.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

/**
 * One GATT request for OperationManager's queue. BlueGeckoController stamps owner and
 * connectionGeneration when it queues the operation; perform() rejects it for another owner or an
 * older generation (a negative generation skips that check).
 */
public abstract class Operation {
    /**
     * Package-private and mutable. OperationManager reads owner to know where to submit the
     * operation, and null means no controller.
     */
    BlueGeckoController owner;
    /**
     * Stays -1 until stamped, which makes perform skip the generation check.
     */
    long connectionGeneration = -1;
    private final BluetoothDevice device;

    Operation(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + device.getAddress() + ", generation=" + connectionGeneration + "}";
    }
}
