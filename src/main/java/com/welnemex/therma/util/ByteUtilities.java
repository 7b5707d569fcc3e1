/*
 * Stateless conversions between Java values and the big-endian byte layout the instrument uses.
 * Each decoding helper reads count words from offset on and throws ArrayIndexOutOfBoundsException
 * when the array is too short.
 */
package com.welnemex.therma.util;

/**
 * Byte helpers for the instrument protocol. Sense values travel as 16-bit big-endian words
 * round((v - 0.2) * 65535) (CorrectionFlags.writeRawColor); senseValuesFromBytesBE is the inverse.
 */
public class ByteUtilities {
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) return "";
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        // The output is lowercase with two digits per byte: {0x0A, 0xFF} gives "0aff", and null
        // gives an empty string.
        for (byte b : bytes) builder.append(String.format("%02x", b & 0xff));
        return builder.toString();
    }

    public static double[] floatArrayToDoubleArray(float[] values) {
        // Null passes through as null.
        if (values == null) return null;
        double[] result = new double[values.length];
        for (int i = 0; i < values.length; i++) result[i] = values[i];
        return result;
    }

    public static byte[] charToByteArrayBE(char c) {
        // 0x1234 gives {0x12, 0x34}.
        return new byte[]{(byte) (c >> 8), (byte) c};
    }

    /** Each value as an unsigned 16-bit big-endian word (its low 16 bits). */
    public static byte[] unsignedIntsToByteArrayBE(int[] values) {
        byte[] result = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            // Bits above 16 are dropped: 70000 (0x11170) becomes 0x11, 0x70.
            result[2 * i] = (byte) (values[i] >> 8);
            result[2 * i + 1] = (byte) values[i];
        }
        return result;
    }

    public static int unsignedShortBE(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff);
    }

    public static int[] unsignedShortsFromBytesBE(byte[] bytes, int offset, int count) {
        int[] result = new int[count];
        for (int i = 0; i < count; i++) result[i] = unsignedShortBE(bytes, offset + 2 * i);
        return result;
    }

    public static float[] senseValuesFromBytesBE(byte[] bytes, int offset, int count) {
        float[] result = new float[count];
        for (int i = 0; i < count; i++) {
            // Word 0 gives 0.2 and 65535 gives 1.2; 0x8000 (32768) gives about 0.70001.
            result[i] = (float) (unsignedShortBE(bytes, offset + 2 * i) / 65535.0 + 0.2);
        }
        return result;
    }
}
