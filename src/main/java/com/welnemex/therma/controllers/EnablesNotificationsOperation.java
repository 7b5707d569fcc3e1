/*
 * Queued request naming the characteristic whose notifications are to be turned on. toString adds
 * the UUID for logs.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

public class EnablesNotificationsOperation extends Operation {
    private final UUID characteristic;

    public EnablesNotificationsOperation(BluetoothDevice device, String characteristicUuid) {
        super(device);
        // Parsing here makes an ill-formed UUID fail in the constructor, not when the queue
        // reaches the operation.
        this.characteristic = UUID.fromString(characteristicUuid);
    }

    public UUID getCharacteristicUUID() {
        return characteristic;
    }

    @Override
    public String toString() {
        return super.toString() + " " + characteristic;
    }
}
