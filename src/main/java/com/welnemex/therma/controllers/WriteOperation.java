/*
 * Queued write of bytes to one characteristic. The UUID is parsed when the operation is built, and
 * the bytes are copied in and out, so the queued payload stays as it was at request time.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

public class WriteOperation extends Operation {
    private final UUID characteristic;
    private final byte[] bytes;

    public WriteOperation(BluetoothDevice device, String characteristicUuid, byte[] value) {
        super(device);
        // An ill-formed UUID string throws IllegalArgumentException here, not when the write is
        // performed.
        this.characteristic = UUID.fromString(characteristicUuid);
        this.bytes = value.clone();
    }

    public UUID getCharacteristicUUID() {
        return characteristic;
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    @Override
    public String toString() {
        // Logs only the payload length, not its content.
        return super.toString() + " " + characteristic + " (" + bytes.length + " bytes)";
    }
}
