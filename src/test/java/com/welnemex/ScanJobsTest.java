/*
 * Drives the Colorimeter module's scan jobs end to end against a simulated spectro instrument and
 * a local calibration server. It then recomputes the expected numbers independently from the
 * calibration package. setUp enables Bluetooth, creates the instrument, serves its calibration zip
 * and initialises the JS-side harness with the server URL, all before any test connects. Each test
 * connects with chosen lifetime and last-calibration scan counts, queues a tile reading and awaits
 * the promise. checkScan rebuilds the spectral curve and Lab values from the package's own model
 * files, so a mismatch points at how the module scales readings or applies its models.
 */
package com.welnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.welnemex.bluetooth.spectro.SpectroPredictor;
import com.welnemex.therma.controllers.callbacks.SpectroGattCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import stubs.calibration.CalibrationPackage;
import stubs.calibration.CalibrationPackage.Tile;
import stubs.calibration.CalibrationServer;
import stubs.instrument.SpectroInstrument;
import example.JsSide;

/** requestColorScan, recompute, requestCalibrationScan and checkIsCalibrated of the Colorimeter module. */
@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest {
    private static final Tile GREEN = CalibrationPackage.GREEN, BLUE = CalibrationPackage.BLUE;
    /**
     * Eight UV readings go out with every scan; checkScan verifies only the last one.
     */
    private static final int[] UV = {310, 305, 300, 296, 290, 288, 281, 277};
    private final JsSide js = new JsSide(false);
    private SpectroInstrument instrument;
    private CalibrationServer server;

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

    /**
     * Sets the counts the instrument will report, then connects under attempt id attempt-1; every
     * test that scans successfully calls this first.
     */
    private void connect(int lifetime, int lastCalibrated) {
        instrument.setScanCounts(lifetime, lastCalibrated);
        js.connect(instrument, "attempt-1");
    }

    private JsSide.Result scan(Tile tile, boolean calibration) {
        // The reading is queued before the request, so the instrument has it ready when the module
        // triggers the scan.
        instrument.setNextScan(tile.sense, tile.ambient, tile.glossCount, UV);
        JsSide.Result scan = js.result("scan");
        // Calibration scans take only the promise; colour scans also take an options map, which is
        // empty here.
        if (calibration) js.colorimeter.requestCalibrationScan(scan);
        else js.colorimeter.requestColorScan(JavaOnlyMap.of(), scan);
        return scan.await();
    }

    /** The package's model file (one dense layer) applied to x. */
    private static float[] model(String name, float[] x) {
        // The file is read little-endian: the int at byte offset 12 gives the output count, and
        // from offset 16 come that many rows of x.length weights, then one bias per output. For
        // example, 3 outputs and 2 inputs read 6 weight floats and then 3 biases.
        ByteBuffer file = ByteBuffer.wrap(CalibrationPackage.files("SP100001").get(name + ".tflite")).order(ByteOrder.LITTLE_ENDIAN);
        float[][] weights = new float[file.getInt(12)][x.length];
        float[] biases = new float[weights.length];
        file.position(16);
        for (float[] row : weights) for (int j = 0; j < x.length; j++) row[j] = file.getFloat();
        for (int i = 0; i < biases.length; i++) biases[i] = file.getFloat();
        return CalibrationPackage.dense(weights, biases, x);
    }

    private static float[] floats(ReadableArray array) {
        float[] values = new float[array.size()];
        // Each bridge double is narrowed to float so it compares directly with the float arrays of
        // the tiles and models.
        for (int i = 0; i < values.length; i++) values[i] = (float) array.getDouble(i);
        return values;
    }

    /** The colour of batch's space; both spaces are searchable. */
    private static ReadableMap color(JavaOnlyMap scan, String batch) {
        ReadableArray colors = scan.getArray("batched_colors");
        // Exactly two coloured entries are expected; the loop returns the one whose batch string
        // matches, and a missing batch fails the test.
        assertEquals(2, colors.size());
        for (int i = 0; i < colors.size(); i++) {
            if (colors.getMap(i).getString("batch").equals(batch)) return colors.getMap(i);
        }
        throw new AssertionError("no colour for " + batch);
    }

    /** The map of a scan of tile at lifetime count; gives its L. */
    private static double checkScan(JavaOnlyMap scan, Tile tile, int count) {
        float[] sense = floats(scan.getArray("sense_values"));
        float[] white = floats(scan.getArray("calibration_sense_values"));
        for (int i = 0; i < sense.length; i++) assertEquals(tile.sense[i], sense[i], 1e-4);
        // ambient_gloss must equal the raw gloss count exactly, while gloss must match that count
        // divided by 65535 to within 1e-6.
        assertEquals(tile.glossCount, scan.getMap("gloss").getDouble("ambient_gloss"), 0);
        assertEquals(tile.glossCount / 65535, scan.getMap("gloss").getDouble("gloss"), 1e-6);
        assertEquals(UV[7], scan.getArray("uv").getInt(7));
        // scan_count is the instrument's lifetime count after this scan, one above the count set
        // at connect.
        assertEquals(count, scan.getInt("scan_count"));
        // Native curve: the scan's, scaled by the package white's / the calibration white's.
        float[] curve = model("spectro_native", sense), reference = model("spectro_native", CalibrationPackage.WHITE.sense),
                calibrated = model("spectro_native", white), values = floats(scan.getMap("spectral_curve").getArray("values"));
        // The module must return exactly 31 spectral values.
        assertEquals(31, values.length);
        // Each value is curve times reference divided by calibrated: a model output of 0.4 with
        // package white 0.9 and calibration white 0.8 gives 0.45.
        for (int i = 0; i < curve.length; i++) assertEquals(curve[i] * reference[i] / calibrated[i], values[i], 1e-5);
        // Lab: the sense values scaled by package white / calibration white, through the Lab model.
        float[] scaled = new float[sense.length];
        // Here the scaling is applied to the inputs before the Lab model, while the curve was
        // scaled after its model. For example, sense 0.5 with package white 0.8 and calibration
        // white 0.4 becomes 1.0.
        for (int i = 0; i < sense.length; i++) scaled[i] = sense[i] * (CalibrationPackage.WHITE.sense[i] / white[i]);
        float[] expected = model("lab_d65", scaled);
        ReadableMap lab = color(scan, "SP100001-lab").getMap("lab");
        assertEquals(expected[0], lab.getDouble("L"), 1e-3);
        assertEquals(expected[1], lab.getDouble("a"), 1e-3);
        assertEquals(expected[2], lab.getDouble("b"), 1e-3);
        // The batch named by the plain serial only has to carry a Lab map; its values are not
        // checked.
        assertNotNull(color(scan, "SP100001").getMap("lab"));
        // Returning L lets a caller tell two tiles' results apart.
        return lab.getDouble("L");
    }

    @Test
    public void colorScanGivesSenseValuesColoursAndCounts() {
        connect(120, 100);
        JavaOnlyMap green = scan(GREEN, false).map();
        // The lifetime count of 120 becomes 121 after this scan and 122 after the blue one.
        double greenL = checkScan(green, GREEN, 121);
        // Field-calibrated (last calibration above 0): a real shutter delta.
        assertTrue(green.getDouble("deltaE") >= 0);
        // With a delta of 1, this passes only if blue's L differs from green's by more than 1.
        assertNotEquals(greenL, checkScan(scan(BLUE, false).map(), BLUE, 122), 1);
    }

    @Test
    public void recomputeGivesTheScansLab() {
        connect(120, 100);
        JavaOnlyMap scan = scan(GREEN, false).map();
        JsSide.Result recompute = js.result("recompute");
        // The scan map that came back is fed in as the recompute input.
        js.colorimeter.recompute(scan, recompute);
        JavaOnlyMap again = recompute.await().map();
        // Comparing toString forms checks every key and value of the Lab map and the curve at
        // once.
        assertEquals(color(scan, "SP100001-lab").getMap("lab").toString(), color(again, "SP100001-lab").getMap("lab").toString());
        assertEquals(scan.getMap("spectral_curve").toString(), again.getMap("spectral_curve").toString());
    }

    @Test
    public void calibrationScanGivesTheSameMap() {
        connect(120, 100);
        // A calibration scan must return a map that passes the same checks as a colour scan, with
        // the count likewise advanced to 121.
        checkScan(scan(BLUE, true).map(), BLUE, 121);
    }

    @Test
    public void calibratedUpTo500ScansSinceLastCalibration() {
        // Last calibration at 0 is the factory one: no field calibration, so the shutter delta is -1.
        connect(500, 0);
        // 500 scans since the last calibration still counts as calibrated; one more scan, reaching
        // 501, does not.
        assertEquals(true, isCalibrated());
        assertEquals(-1, scan(GREEN, false).map().getDouble("deltaE"), 0);
        assertEquals(501, instrument.getLifetimeScanCount());
        assertEquals(false, isCalibrated());
        // Past the limit a colour scan is refused before the instrument scans.
        assertEquals("9008", scan(GREEN, false).code);
        assertEquals(501, instrument.getLifetimeScanCount());
    }

    /**
     * Returns the raw resolved value, which the test compares with Boolean true and false.
     */
    private Object isCalibrated() {
        JsSide.Result calibrated = js.result("checkIsCalibrated");
        js.colorimeter.checkIsCalibrated(calibrated);
        return calibrated.await().value;
    }

    @Test
    public void missingModelFileRejectsTheScan() throws Exception {
        connect(120, 100);
        // Deletes the Lab model from the unpacked model directory after connecting, so the scan
        // has no lab_d65 file to use and must reject with code -1.
        try (var files = java.nio.file.Files.walk(SpectroPredictor.getModelDir(js.context, "SP100001").toPath())) {
            files.filter(f -> f.endsWith("lab_d65.tflite")).forEach(f -> f.toFile().delete());
        }
        assertEquals("-1", scan(GREEN, false).code);
    }

    @Test
    public void instrumentScanErrorRejects9016() {
        connect(120, 100);
        // The instrument reports error 7 on its next scan, and the module must reject with code
        // 9016.
        instrument.setScanError(7);
        JsSide.Result failed = js.result("scan");
        js.colorimeter.requestColorScan(JavaOnlyMap.of(), failed);
        assertEquals("9016", failed.await().code);
    }

    @Test
    public void scanRequestsRejectWithoutConnectionOrBattery() {
        // With no connection, both kinds of scan reject with 9900.
        assertEquals("9900", scan(GREEN, false).code);
        assertEquals("9900", scan(GREEN, true).code);
        connect(120, 100);
        // The mark taken here is passed to the await at the end of the test.
        int mark = js.mark();
        // With the battery read failing, the scan must reject with some code, and nothing may be
        // written to the scan trigger.
        instrument.failNextBatteryRead();
        assertNotNull(scan(GREEN, false).code);
        assertTrue(instrument.getWrites(SpectroGattCallback.SCAN_TRIGGER).isEmpty());
        // The failed read drops the link; the reconnection settles it before the next test.
        js.await("didPeripheralConnect", mark);
    }
}
