/*
 * Holds one parsed scan, built by SpectroGattCallback.parseScan once a whole frame has arrived.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * One scan's sense values, with the ambient (lamp off) sense values and ambient gloss when the
 * instrument measures gloss, and the raw UV channels when it measures UV.
 */
public class SpectralScanEvent {
    private final BluetoothDevice device;
    private final float[] senseValues;
    /**
     * Null when the frame carried no ambient words; otherwise the values lie in 0.2..1.2, like
     * senseValues.
     */
    private final float[] ambientSense;
    /**
     * Null when the frame's gloss flag was clear; otherwise the raw word as a float.
     */
    private final Float ambientGloss;
    /**
     * Null when the frame carried no UV words; otherwise each entry is a raw unsigned 16-bit
     * value, 0..65535.
     */
    private final int[] uv;

    public SpectralScanEvent(BluetoothDevice device, float[] senseValues, float[] ambientSense, Float ambientGloss, int[] uv) {
        this.device = device;
        this.senseValues = senseValues;
        this.ambientSense = ambientSense;
        this.ambientGloss = ambientGloss;
        this.uv = uv;
    }

    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    public float[] getSenseValues() {
        return senseValues;
    }

    public float[] getAmbientSense() {
        return ambientSense;
    }

    public Float getAmbientGloss() {
        return ambientGloss;
    }

    public int[] getUvSenseValues() {
        return uv;
    }
}
