/*
 * Pairs a characteristic read request with a one-shot latch. One thread can block in awaitResult
 * while the GATT side calls completeRead with the bytes or with null. The bytes are copied on the
 * way in and out, so the delivered value cannot be changed afterwards.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A characteristic read whose result can be awaited. The first completeRead wins: a later call
 * (finishOperation always completes with null) cannot overwrite a value already delivered.
 */
public class ReadOperation extends Operation {
    private final UUID characteristic;
    /**
     * Counts down only once; after that, completeRead does nothing and awaitResult returns without
     * blocking.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile byte[] result;

    public ReadOperation(BluetoothDevice device, String characteristicUuid) {
        super(device);
        this.characteristic = UUID.fromString(characteristicUuid);
    }

    public UUID getCharacteristicUUID() {
        return characteristic;
    }

    /** null means failed or torn down; wakes every waiter. */
    public synchronized void completeRead(byte[] value) {
        // synchronized makes the check and the store a single step, so two racing completions
        // cannot both store. Example: completeRead(bytes) followed by completeRead(null) leaves
        // bytes.
        if (done.getCount() == 0) return;
        result = value == null ? null : value.clone();
        done.countDown();
    }

    /** Blocks up to timeoutMillis; null on failure, timeout or interruption. */
    public byte[] awaitResult(int timeoutMillis) {
        try {
            // A timeout here does not complete the operation, so a later completeRead still stores
            // its value for any later waiter.
            if (!done.await(timeoutMillis, TimeUnit.MILLISECONDS)) return null;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
            return null;
        }
        byte[] value = result;
        return value == null ? null : value.clone();
    }

    @Override
    public String toString() {
        return super.toString() + " " + characteristic;
    }
}
