/*
 * Decodes the instrument's stored calibration from raw characteristic bytes, all as big-endian
 * 16-bit words: sense values, optional ambient sense values and gloss, and UV. Whether a gloss
 * array was passed decides how the sense-value bytes are split.
 */
package com.welnemex.therma.controllers.callbacks;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.util.ByteUtilities;

/**
 * The calibration the instrument stores, as read back from it. The sense-value characteristic
 * holds what CorrectionFlags.writeScanData wrote: the sense values, then (on an instrument with
 * gloss) as many ambient sense values, all as 16-bit words. Gloss and UV hold 16-bit words.
 */
public class CalibrationSenseValueEvent {
    private final float[] senseValues;
    private final float[] ambientSenseValues;
    private final Float rawGlossValue;
    private final int[] uv;

    public CalibrationSenseValueEvent(BluetoothDevice device, int deviceType, byte[] senseValues, byte[] gloss, byte[] uv) {
        // Integer division drops a trailing odd byte.
        int words = senseValues.length / 2;
        // An instrument with gloss (its gloss characteristic was read) stores the ambient half too.
        if (gloss != null) {
            // With 40 bytes, words is 20: ten sense values are read from offset 0 and ten ambient
            // values from offset 20, the midpoint of the bytes.
            this.senseValues = ByteUtilities.senseValuesFromBytesBE(senseValues, 0, words / 2);
            this.ambientSenseValues = ByteUtilities.senseValuesFromBytesBE(senseValues, words, words / 2);
            // A gloss array shorter than two bytes still selects the split layout but leaves the
            // gloss value null.
            this.rawGlossValue = gloss.length >= 2 ? (float) ByteUtilities.unsignedShortBE(gloss, 0) : null;
        } else {
            this.senseValues = ByteUtilities.senseValuesFromBytesBE(senseValues, 0, words);
            this.ambientSenseValues = null;
            this.rawGlossValue = null;
        }
        // Null UV stays null; otherwise every complete 16-bit word is kept.
        this.uv = uv == null ? null : ByteUtilities.unsignedShortsFromBytesBE(uv, 0, uv.length / 2);
    }

    public float[] getSenseValues() {
        return senseValues;
    }

    /** null when the instrument has no gloss. */
    public float[] getAmbientSenseValues() {
        return ambientSenseValues;
    }

    public Float getRawGlossValue() {
        return rawGlossValue;
    }

    public int[] getUV() {
        return uv;
    }
}
