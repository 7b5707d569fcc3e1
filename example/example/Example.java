/*
 * Drives the library the way its JavaScript caller would, inside Robolectric, and prints every
 * event and job result as a line. It builds a JsSide, shows a job failing before init, then starts
 * a local calibration server and two simulated instruments and walks through discovery,
 * connection, scans, field calibration and verification, reconnection by low-power search, and a
 * dropped link. Each job gets a JsSide.Result or is followed by a JsSide await, so each step
 * starts only after the previous one has answered. JsSide.mark is taken before any action whose
 * event is awaited, so an event that fires quickly is still found.
 */
package example;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.calibration.CalibrationPackage;
import stubs.calibration.CalibrationServer;
import stubs.instrument.SpectroInstrument;

/**
 * Plays the JavaScript side of the library under Robolectric: creates the package's modules on the
 * application, calls init, then runs the jobs in a row, printing each event and each promise or
 * callback result as one line. Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        JsSide js = new JsSide(true);
        // Before init every job answers didError 10 "sdk-not-initialized".
        js.colorimeter.discoverPeripherals(JavaOnlyMap.of("devices", new JavaOnlyArray()));
        // Runs what that call queued on the main looper, so its answer is printed before init.
        js.idle();

        // The stand-ins: the calibration server (127.0.0.1, ephemeral port) and two instruments.
        SpectroInstrument.enableBluetooth();
        SpectroInstrument first = new SpectroInstrument("C0:FF:EE:00:00:01", "SP100001");
        SpectroInstrument second = new SpectroInstrument("C0:FF:EE:00:00:02", "SP100002");
        // The second instrument reports a weaker signal, so in the scan results it comes after the
        // first.
        second.setRssi(-70);
        // Try-with-resources shuts the server down when the run ends, including when an await
        // times out.
        try (CalibrationServer server = new CalibrationServer()
                .put("SP100001", CalibrationPackage.zip("SP100001"))
                .put("SP100002", CalibrationPackage.zip("SP100002"))) {
            // Init blocks until its promise settles, so every job below runs with the SDK set up.
            js.init(server.url());
            js.colorimeter.isConnected(js.result("isConnected"));
            js.colorimeter.enableBluetooth(js.result("enableBluetooth"));
            js.colorimeter.requestLocationON(js.result("requestLocationON"));

            // Finding instruments: both answer one general scan, strongest first.
            first.advertise();
            second.advertise();
            // Taken before the scan so the didPressButton wait further down only looks at events
            // raised from here on.
            int mark = js.mark();
            js.colorimeter.discoverPeripherals(JavaOnlyMap.of("devices", new JavaOnlyArray()));
            // Uses the newest didDiscoverPeripheral and waits until it lists both devices, because
            // an earlier event may list only one.
            js.await(() -> js.last("didDiscoverPeripheral") != null
                    && js.last("didDiscoverPeripheral").getArray("devices").size() == 2);
            js.colorimeter.stopDiscovery();

            // Connecting: the first connect downloads the calibration package.
            js.connect(first, "attempt-1");
            js.colorimeter.isConnected(js.result("isConnected"));
            js.colorimeter.getDeviceInfo(js.result("getDeviceInfo"));
            // Waits until a didPeripheralConnect has been seen at all; connect already waited for
            // the one after its own mark.
            js.await(() -> js.last("didPeripheralConnect") != null);
            first.pressButton();
            js.await("didPressButton", mark);
            js.colorimeter.setKeepAlive(true);

            // Colour: a scan, the same scan recomputed, a calibration scan, the calibration state.
            JsSide.Result scan = js.result("requestColorScan");
            // An empty options map asks for a scan with default settings.
            js.colorimeter.requestColorScan(JavaOnlyMap.of(), scan);
            scan.await();
            JsSide.Result recompute = js.result("recompute");
            // Feeds back the map that the scan resolved with, so recompute works on that same
            // scan.
            js.colorimeter.recompute(scan.map(), recompute);
            recompute.await();
            JsSide.Result calibrationScan = js.result("requestCalibrationScan");
            js.colorimeter.requestCalibrationScan(calibrationScan);
            calibrationScan.await();
            js.colorimeter.checkIsCalibrated(js.result("checkIsCalibrated"));

            // Field calibration with white, green and blue tiles, then verification of new green and
            // blue scans against the package's references.
            JavaOnlyArray tiles = new JavaOnlyArray();
            // The white, green and blue results are collected in that order into the array
            // setCalibration receives.
            for (CalibrationPackage.Tile tile : new CalibrationPackage.Tile[]{
                    CalibrationPackage.WHITE, CalibrationPackage.GREEN, CalibrationPackage.BLUE}) {
                tiles.pushMap(tileScan(js, first, tile));
            }
            JsSide.Result calibration = js.result("setCalibration");
            js.colorimeter.setCalibration(tiles, calibration);
            calibration.await();
            JavaOnlyArray verification = new JavaOnlyArray();
            verification.pushMap(tileScan(js, first, CalibrationPackage.GREEN));
            verification.pushMap(tileScan(js, first, CalibrationPackage.BLUE));
            js.colorimeter.computeVerificationScans(verification, js.result("computeVerificationScans"));

            // Disconnect, then a low-power search that connects the second instrument.
            js.colorimeter.disconnect(js.result("disconnect"));
            // A fresh mark, so the didPeripheralConnect from the first connect is not taken for
            // the one this search raises.
            mark = js.mark();
            js.colorimeter.discoverPeripherals(JavaOnlyMap.of("low_power_scan",
                    JavaOnlyMap.of("peripheral_id", second.getDevice().getAddress())));
            js.await("didPeripheralConnect", mark);

            // An instrument that drops by itself; then a connect to an address no instrument has,
            // halted.
            mark = js.mark();
            // The link is dropped by the instrument, not by a disconnect job.
            second.dropLink();
            js.await("didPeripheralDisconnect", mark);
            // No instrument answers this address, so the connect can only be stopped by
            // haltConnect; isConnected then reports where that left the module.
            js.colorimeter.connectTo("C0:FF:EE:00:00:99", false);
            js.colorimeter.haltConnect();
            js.colorimeter.isConnected(js.result("isConnected"));
        }
    }

    /**
     * Primes the instrument so its next scan returns the tile's readings, runs one calibration
     * scan, waits for it and returns the map it resolved with.
     */
    private static JavaOnlyMap tileScan(JsSide js, SpectroInstrument instrument, CalibrationPackage.Tile tile) {
        instrument.setNextScan(tile.sense, tile.ambient, tile.glossCount, null);
        JsSide.Result scan = js.result("requestCalibrationScan " + tile.name);
        js.colorimeter.requestCalibrationScan(scan);
        return scan.await().map();
    }
}
