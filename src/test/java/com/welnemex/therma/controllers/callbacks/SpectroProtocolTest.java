/*
 * Checks SpectroGattCallback's scan-frame decoding and CalibrationSenseValueEvent against
 * hand-built bytes on a Robolectric remote device. Sense words use the two-byte encoding noted in
 * the first test. Gloss and UV values are read as big-endian 16-bit integers.
 */
package com.welnemex.therma.controllers.callbacks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.events.bluetooth.SpectralScanEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpectroProtocolTest {
    private final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:10");

    @Test
    public void scanFrameDecodesTheSdkEncoding() {
        // 0.7 is written by CorrectionFlags.writeRawColor as 0x80 0x00; 0.2 as 0x00 0x00.
        byte[] frame = {2, 1, 2, 1, (byte) 0x80, 0x00, 0x00, 0x00, (byte) 0xff, (byte) 0xff, 0x00, 0x7c, 0x01, 0x2c, 0x00, 0x05};
        // The frame is complete, so frameLength has to account for all 16 bytes.
        assertEquals(frame.length, SpectroGattCallback.frameLength(frame));
        SpectralScanEvent event = SpectroGattCallback.parseScan(device, frame);
        assertArrayEquals(new float[]{0.7f, 0.2f}, event.getSenseValues(), 1e-4f);
        assertArrayEquals(new float[]{1.2f}, event.getAmbientSense(), 1e-4f);
        // Gloss bytes 0x00 0x7c read big-endian as 124.
        assertEquals(124f, event.getAmbientGloss(), 0f);
        // 0x01 0x2c gives 1*256 + 44 = 300, and 0x00 0x05 gives 5.
        assertArrayEquals(new int[]{300, 5}, event.getUvSenseValues());
    }

    @Test
    public void calibrationSenseValuesSplitIntoAmbientOnlyWithGloss() {
        byte[] words = {(byte) 0x80, 0x00, 0x00, 0x00};
        // With gloss bytes given, the two words split: the first becomes a sense value and the
        // second an ambient value. Since no UV bytes are passed, getUV stays null.
        CalibrationSenseValueEvent withGloss = new CalibrationSenseValueEvent(device, 2, words, new byte[]{0x00, 0x7c}, null);
        assertArrayEquals(new float[]{0.7f}, withGloss.getSenseValues(), 1e-4f);
        assertArrayEquals(new float[]{0.2f}, withGloss.getAmbientSenseValues(), 1e-4f);
        assertEquals(124f, withGloss.getRawGlossValue(), 0f);
        assertNull(withGloss.getUV());
        // Without gloss bytes, both words stay sense values and no ambient array is made; the UV
        // bytes 0x01 0x2c give 300.
        CalibrationSenseValueEvent plain = new CalibrationSenseValueEvent(device, 2, words, null, new byte[]{0x01, 0x2c});
        assertArrayEquals(new float[]{0.7f, 0.2f}, plain.getSenseValues(), 1e-4f);
        assertNull(plain.getAmbientSenseValues());
        assertArrayEquals(new int[]{300}, plain.getUV());
    }
}
