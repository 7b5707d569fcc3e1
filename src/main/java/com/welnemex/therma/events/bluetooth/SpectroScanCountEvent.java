/*
 * Decodes the 8-byte scan-count value into two ints in the constructor, so a malformed value fails
 * when the event is built rather than when it is read.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * The instrument's scan counts (characteristic baf9126c-...): lifetime scans, then the lifetime
 * count at the last calibration, each an unsigned 32-bit big-endian integer.
 */
public class SpectroScanCountEvent {
    private final BluetoothDevice device;
    private final int lifetimeScanCount;
    private final int lastCalibratedScanCount;

    public SpectroScanCountEvent(BluetoothDevice device, byte[] data) {
        // Only the first 8 bytes are read, so a longer value is accepted and its extra bytes are
        // ignored.
        if (data == null || data.length < 8) {
            throw new IllegalArgumentException("scan counts need 8 bytes");
        }
        this.device = device;
        this.lifetimeScanCount = intBE(data, 0);
        this.lastCalibratedScanCount = intBE(data, 4);
    }

    private static int intBE(byte[] data, int offset) {
        // Each byte is masked before shifting so sign extension cannot spill into higher bits;
        // bytes 00 00 01 2C give 300.
        return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    public int getLifetimeScanCount() {
        return lifetimeScanCount;
    }

    public int getLastCalibratedScanCount() {
        return lastCalibratedScanCount;
    }
}
