/*
 * Runs setCalibration and computeVerificationScans on a connected instrument. Each scan helper
 * loads a reference tile into the instrument's next scan and takes it through
 * requestCalibrationScan. The resulting maps go back to the module in white, green, blue order.
 * Results are read from the promise, from the bytes written to the instrument's characteristics
 * and from the CalibrationData row in Realm. The gain field scales every tile's sense values, so a
 * test can make the instrument read brighter than the references.
 */
package com.welnemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.welnemex.bluetooth.CalibrationData;
import com.welnemex.therma.controllers.callbacks.SpectroGattCallback;

import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Arrays;

import stubs.calibration.CalibrationPackage;
import stubs.calibration.CalibrationPackage.Tile;
import stubs.calibration.CalibrationServer;
import stubs.instrument.SpectroInstrument;
import example.JsSide;

/** setCalibration and computeVerificationScans of the Colorimeter module, on the stand-in instrument. */
@RunWith(RobolectricTestRunner.class)
public class FieldCalibrationJobsTest {
    private static final Tile WHITE = CalibrationPackage.WHITE, GREEN = CalibrationPackage.GREEN, BLUE = CalibrationPackage.BLUE;
    private final JsSide js = new JsSide(false);
    private SpectroInstrument instrument;
    private CalibrationServer server;
    private float gain = 1; // the instrument reads every tile this much brighter

    @Before
    public void setUp() throws Exception {
        SpectroInstrument.enableBluetooth();
        instrument = new SpectroInstrument("C0:FF:EE:00:00:01", "SP100001");
        server = new CalibrationServer().put("SP100001", CalibrationPackage.zip("SP100001"));
        js.init(server.url());
    }

    @After
    public void tearDown() {
        js.close();
        server.close();
    }

    private JavaOnlyMap scan(Tile tile) {
        return scan(tile, tile.glossCount);
    }

    /**
     * Scales a copy of the tile's sense values, so the shared tile constants are never altered.
     * The gloss count can differ from the tile's own, so a gloss check can fail on its own.
     */
    private JavaOnlyMap scan(Tile tile, float glossCount) {
        float[] sense = tile.sense.clone();
        for (int i = 0; i < sense.length; i++) sense[i] *= gain;
        instrument.setNextScan(sense, tile.ambient, glossCount, null);
        JsSide.Result scan = js.result("scan " + tile.name);
        js.colorimeter.requestCalibrationScan(scan);
        // await waits for the promise to settle, and map() gives the scan result.
        return scan.await().map();
    }

    private JsSide.Result calibrate(JavaOnlyMap... scans) {
        JsSide.Result result = js.result("setCalibration");
        js.colorimeter.setCalibration(array(scans), result);
        return result.await();
    }

    private static JavaOnlyArray array(JavaOnlyMap... maps) {
        JavaOnlyArray array = new JavaOnlyArray();
        for (JavaOnlyMap map : maps) array.pushMap(map);
        return array;
    }

    private float[] storedSense() {
        try (Realm realm = Realm.getInstance(RealmManager.getRealmConfiguration())) {
            // Reads the sense values saved for the serial; the Realm is closed when the method
            // returns.
            return realm.where(CalibrationData.class).equalTo("serialNumber", "SP100001").findFirst().getSenseValues();
        }
    }

    private JavaOnlyMap deviceInfo() {
        JsSide.Result info = js.result("getDeviceInfo");
        js.colorimeter.getDeviceInfo(info);
        return info.await().map();
    }

    private boolean isCalibrated() {
        JsSide.Result calibrated = js.result("checkIsCalibrated");
        js.colorimeter.checkIsCalibrated(calibrated);
        return (Boolean) calibrated.await().value;
    }

    @Test
    public void setCalibrationWritesTheWhiteAndStoresItWithNewCounts() {
        instrument.setScanCounts(1000, 100); // 900 scans since calibration: not calibrated
        js.connect(instrument, "attempt-1");
        assertFalse(isCalibrated());
        gain = 1.05f; // the tiles pass once corrected by the field white
        JsSide.Result result = calibrate(scan(WHITE), scan(GREEN), scan(BLUE));
        assertNull(result.message);

        // The expected write takes each white value times gain, minus 0.2, scales it to 0..65535,
        // rounds it and stores it as a big-endian 16-bit value. A reading of 0.7 becomes round(0.5
        // × 65535) = 32768.
        ByteBuffer white = ByteBuffer.allocate(2 * WHITE.sense.length);
        for (float v : WHITE.sense) white.putChar((char) Math.round((v * gain - 0.2) * 65535));
        byte[] written = instrument.getWrites(SpectroGattCallback.CALIBRATION_SENSE).get(0);
        // Only the leading part of the first write is compared, so the write may carry more bytes
        // after the white.
        assertArrayEquals(white.array(), Arrays.copyOf(written, white.capacity()));

        float[] after = storedSense(); // was the instrument's own calibration white
        // The stored white becomes the field reading, to within 1e-4.
        for (int i = 0; i < after.length; i++) assertEquals(WHITE.sense[i] * gain, after[i], 1e-4f);
        JavaOnlyMap info = deviceInfo();
        // The three calibration scans on top of the 1000 reported give 1003. The last-calibration
        // count is set to the same value, so checkIsCalibrated now answers true.
        assertEquals(1003, info.getDouble("scan_count"), 0);
        assertEquals(1003, info.getDouble("last_cal_scan_count"), 0);
        assertTrue(isCalibrated());
    }

    @Test
    public void whiteOffTheReferenceInColourOrGlossRejectsAndWritesNothing() {
        js.connect(instrument, "attempt-1");
        float[] before = storedSense();
        // A green tile in the white slot fails the colour check with "9009"; white colour with
        // green gloss fails with the same code but its own message.
        JsSide.Result result = calibrate(scan(GREEN));
        assertEquals("9009", result.code);
        assertEquals("failed white tile tolerance", result.message);
        result = calibrate(scan(WHITE, GREEN.glossCount));
        assertEquals("9009", result.code);
        assertEquals("failed white tile gloss tolerance", result.message);
        // Rejection happens before any write: neither the calibration sense nor the gloss
        // characteristic is written, and the stored white is unchanged.
        assertTrue(instrument.getWrites(SpectroGattCallback.CALIBRATION_SENSE).isEmpty());
        assertTrue(instrument.getWrites(SpectroGattCallback.GLOSS).isEmpty());
        assertArrayEquals(before, storedSense(), 0);
    }

    @Test
    public void verificationTilesOffTheirReferencesReject() {
        js.connect(instrument, "attempt-1");
        // Off in colour only: each carries its slot's reference gloss.
        JavaOnlyMap white = scan(WHITE), green = scan(GREEN), offGreen = scan(BLUE, GREEN.glossCount);
        JsSide.Result result = calibrate(white, offGreen, scan(BLUE));
        assertEquals("9010 Failed Green Tile Tolerance", result.code + " " + result.message);
        // Green colour with blue gloss in the blue slot fails with code 9011; the same white and
        // green scans are reused across both calls.
        result = calibrate(white, green, scan(GREEN, BLUE.glossCount));
        assertEquals("9011 Failed Blue Tile Tolerance", result.code + " " + result.message);
        assertTrue(instrument.getWrites(SpectroGattCallback.CALIBRATION_SENSE).isEmpty());
    }

    private JavaOnlyArray verify(JavaOnlyMap... scans) {
        JsSide.Result result = js.result("computeVerificationScans");
        js.colorimeter.computeVerificationScans(array(scans), result);
        return (JavaOnlyArray) result.await().value;
    }

    @Test
    public void verificationScansPassOnlyNearTheirReferencesInColourAndGloss() {
        // Gives the instrument the reference white as its own calibration, so tiles read at gain 1
        // should match their references.
        instrument.setCalibration(WHITE.sense, WHITE.ambient, (int) WHITE.glossCount, null);
        js.connect(instrument, "attempt-1");
        JavaOnlyMap green = scan(GREEN), blue = scan(BLUE);
        JavaOnlyArray passing = verify(green, blue);
        // Colours are swapped between the slots while each scan keeps its slot's reference gloss.
        JavaOnlyArray offColour = verify(scan(BLUE, GREEN.glossCount), scan(GREEN, BLUE.glossCount));
        assertEquals(2, passing.size());
        for (int i = 0; i < 2; i++) {
            JavaOnlyMap check = (JavaOnlyMap) passing.getMap(i), off = (JavaOnlyMap) offColour.getMap(i);
            // Results keep slot order and are named "first" and "second".
            assertEquals(i == 0 ? "first" : "second", check.getString("name"));
            assertTrue(check.getBoolean("passed"));
            // A passing check has delta at most 1.0; the swapped colours push delta above 1.0.
            assertTrue(check.getDouble("delta") <= 1.0);
            assertEquals(check.getString("name"), off.getString("name"));
            assertFalse(off.getBoolean("passed"));
            assertTrue(off.getDouble("delta") > 1.0);
        }
        // Green colour with white gloss keeps delta within 1.0 yet fails, so gloss is judged apart
        // from delta.
        JavaOnlyMap offGloss = (JavaOnlyMap) verify(scan(GREEN, WHITE.glossCount), blue).getMap(0);
        assertFalse(offGloss.getBoolean("passed"));
        assertTrue(offGloss.getDouble("delta") <= 1.0);
    }
}
