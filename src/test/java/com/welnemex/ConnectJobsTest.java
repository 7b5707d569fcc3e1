/*
 * Drives the Colorimeter module through JsSide, which records every event sent to JavaScript and
 * every promise answer. SpectroInstrument objects advertise, answer, press buttons and drop their
 * link over Robolectric's Bluetooth shadows. Most tests take a mark of the event count, act, then
 * wait for or count events after that mark. Discovery, connection, keep-alive, disconnection and
 * the Bluetooth and location prompts are all checked from the JavaScript side. setUp turns
 * Bluetooth on, serves calibration packages for both serials and makes a built activity current.
 */
package com.welnemex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.welnemex.therma.events.SignalStrengthReadEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.calibration.CalibrationPackage;
import stubs.calibration.CalibrationServer;
import stubs.instrument.SpectroInstrument;
import example.JsSide;

/** Finding, connecting and leaving instruments, and the Bluetooth/location prompts, through the module. */
@RunWith(RobolectricTestRunner.class)
public class ConnectJobsTest {
    /**
     * NOWHERE is an address that no instrument uses until a test makes one advertise it.
     */
    private static final String A1 = "C0:FF:EE:00:00:01", A2 = "C0:FF:EE:00:00:02", NOWHERE = "C0:FF:EE:00:00:99";
    private JsSide js;
    private SpectroInstrument first, second;
    private CalibrationServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        js = new JsSide(false);
        SpectroInstrument.enableBluetooth();
        first = new SpectroInstrument(A1, "SP100001");
        second = new SpectroInstrument(A2, "SP100002");
        server = new CalibrationServer().put("SP100001", CalibrationPackage.zip("SP100001"))
                .put("SP100002", CalibrationPackage.zip("SP100002"));
        js.init(server.url());
        // The activity is made current because enableBluetooth and requestLocationON start
        // activities from it, which the prompt tests read back through its shadow.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        js.context.setCurrentActivity(activity);
    }

    @After
    public void tearDown() {
        js.close();
        server.close();
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) js.context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private void discover() {
        // An empty devices array asks for a general scan; results arrive asynchronously, so
        // js.idle lets queued work run before the caller looks.
        js.colorimeter.discoverPeripherals(JavaOnlyMap.of("devices", new JavaOnlyArray()));
        js.idle();
    }

    private ReadableArray found() {
        // Only the latest didDiscoverPeripheral event is used, since it carries the whole list;
        // with none yet, an empty array is returned so callers can still call size().
        JavaOnlyMap last = js.last("didDiscoverPeripheral");
        return last == null ? new JavaOnlyArray() : last.getArray("devices");
    }

    private Object connected() {
        JsSide.Result answer = js.result("isConnected");
        // The value is read straight after the call without awaiting, so this helper needs
        // isConnected to answer at once.
        js.colorimeter.isConnected(answer);
        return answer.value;
    }

    @Test
    public void generalScanListsStrongestFirstUntilStopped() {
        first.setRssi(-70);
        // -48 is stronger than -70, so the second instrument must head the list even though the
        // first advertised first.
        second.setRssi(-48);
        first.advertise();
        second.advertise();
        discover();
        js.await(() -> found().size() == 2);
        assertEquals(A2, found().getMap(0).getString("peripheral_id"));
        assertEquals(-48, found().getMap(0).getDouble("rssi"), 0);
        assertEquals("SP100001", found().getMap(1).getString("serial"));
        js.colorimeter.stopDiscovery();
        // An instrument appearing after stopDiscovery must add no events past the mark, and no
        // scan may still be running.
        int mark = js.mark();
        new SpectroInstrument("C0:FF:EE:00:00:03", "SP100003").advertise();
        js.idle();
        assertEquals(mark, js.mark());
        assertTrue(shadowOf(adapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void connectWithAttemptStepsThenAnnouncesTheInstrument() {
        first.setBattery(42, 3.71f);
        first.setCharging(true, false);
        first.setFirmware("v3.4.1");
        first.setModel("19.2");
        first.setScanCounts(250, 200);
        // js.connect runs the connection under the given attempt id and returns the instrument
        // info map.
        JavaOnlyMap info = js.connect(first, "attempt-7");
        List<String> seen = new ArrayList<>();
        // Loops over a copy so that appends during the loop cannot disturb it. State events whose
        // previous and current states match are skipped; the rest are recorded as "from>to".
        for (Object[] event : new ArrayList<>(js.events)) {
            ReadableMap data = (ReadableMap) event[1];
            if (!event[0].equals("connectionDidChangeState")) seen.add((String) event[0]);
            else if (data.getInt("previous_state") != data.getInt("current_state"))
                seen.add(data.getInt("previous_state") + ">" + data.getInt("current_state"));
            // Every event of the connection, state changes included, must carry the attempt id
            // passed to connect.
            assertEquals("attempt-7", data.getString("connection_attempt"));
        }
        // The connection must step through each state from 0 to 6 one at a time before
        // didPeripheralConnect is sent.
        assertEquals(List.of("0>1", "1>2", "2>3", "3>4", "4>5", "5>6", "didPeripheralConnect"), seen);
        assertEquals("SP100001", info.getString("serial"));
        // The firmware string "v3.4.1" is reported without its leading v.
        assertEquals("3.4.1", info.getString("firmware_version"));
        assertEquals("19.2", info.getString("model"));
        assertEquals("spectro-dense", info.getMap("device_info").getString("name"));
        assertEquals(250, info.getInt("scan_count"));
        assertEquals(200, info.getInt("last_cal_scan_count"));
        assertEquals(42, info.getInt("battery_level"));
        assertEquals(3.71, info.getDouble("battery_voltage"), 1e-3);
        // setCharging(true, false) gives is_charging true and is_charged false, which fixes the
        // meaning of its two arguments.
        assertFalse(info.getBoolean("is_charged"));
        assertTrue(info.getBoolean("is_charging"));
        assertEquals(true, connected());
        JsSide.Result asked = js.result("getDeviceInfo");
        js.colorimeter.getDeviceInfo(asked);
        // getDeviceInfo must return exactly the map the connection announced.
        assertEquals(info.toString(), asked.await().map().toString());
    }

    @Test
    public void buttonPressReportsTheSerial() {
        js.connect(first, "a");
        int mark = js.mark();
        // The press must produce a didPressButton event after the mark, carrying the instrument's
        // serial.
        first.pressButton();
        assertEquals("SP100001", js.await("didPressButton", mark).getString("serial"));
    }

    /** Counts the signal-strength reads the SDK makes. */
    public static class SignalReads {
        final List<Integer> rssi = new ArrayList<>();

        @Subscribe
        public void onEvent(SignalStrengthReadEvent event) {
            rssi.add(event.getRssi());
        }
    }

    @Test
    public void keepAliveReadsTheSignalEvery20sWhileOn() {
        js.connect(first, "a");
        SignalReads reads = new SignalReads();
        // The reader subscribes to the default EventBus, where SignalStrengthReadEvent arrives. It
        // is unregistered before the assertion so it cannot leak into later tests.
        EventBus.getDefault().register(reads);
        js.colorimeter.setKeepAlive(true);
        // Advancing the main looper by 20 seconds of virtual time must trigger one read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
        js.await(() -> reads.rssi.size() == 1);
        js.colorimeter.setKeepAlive(false);
        // A further 60 seconds with keep-alive off must add nothing, so the list holds only the
        // single read of -55.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
        EventBus.getDefault().unregister(reads);
        assertEquals(List.of(-55), reads.rssi);
    }

    @Test
    public void disconnectResolvesAndLeavesNothingConnected() {
        js.connect(first, "a");
        JsSide.Result done = js.result("disconnect");
        js.colorimeter.disconnect(done);
        // A null code means the promise resolved rather than rejected.
        assertNull(done.await().code);
        assertFalse(first.isLinked());
        assertEquals(false, connected());
    }

    @Test
    public void droppedInstrumentIsReportedThenReconnected() {
        js.connect(first, "a");
        int mark = js.mark();
        // Dropping the link from the instrument side must produce a disconnect event with serial
        // and address. A reconnect must then follow without any call from the test.
        first.dropLink();
        JavaOnlyMap gone = js.await("didPeripheralDisconnect", mark);
        assertEquals("SP100001", gone.getString("serial"));
        assertEquals(A1, gone.getString("peripheral_id"));
        assertEquals("SP100001", js.await("didPeripheralConnect", mark).getString("serial"));
        assertEquals(true, connected());
    }

    @Test
    public void lowPowerScanConnectsTheGivenInstrument() {
        first.advertise();
        second.advertise();
        int mark = js.mark();
        // low_power_scan names the address to connect; both instruments advertise, yet only the
        // named one, SP100002, must connect.
        js.colorimeter.discoverPeripherals(JavaOnlyMap.of("low_power_scan", JavaOnlyMap.of("peripheral_id", A2)));
        assertEquals("SP100002", js.await("didPeripheralConnect", mark).getString("serial"));
        assertEquals(true, connected());
    }

    @Test
    public void haltConnectLeavesNothingAndSilencesTheAttempt() {
        // Connects to an address nobody advertises, so the attempt stays pending until haltConnect
        // cancels it.
        js.colorimeter.connectTo(NOWHERE, false);
        js.idle();
        int mark = js.mark();
        js.colorimeter.haltConnect();
        // The target appearing after the halt must not revive the attempt: no new events, no
        // connection and no scan left running.
        new SpectroInstrument(NOWHERE, "SP100099").advertise();
        js.idle();
        assertEquals(mark, js.mark());
        assertEquals(false, connected());
        assertTrue(shadowOf(adapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void enableBluetoothAsksAndAnswersTheUsersChoice() {
        // With the adapter off, enableBluetooth starts the system enable request from the current
        // activity. It answers only when onActivityResult delivers the user's choice.
        shadowOf(adapter()).setEnabled(false);
        JsSide.Result granted = js.result("granted"), refused = js.result("refused");
        js.colorimeter.enableBluetooth(granted);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
        // Passing the result back with the request code that was started completes the first
        // promise with "enabled".
        js.context.onActivityResult(activity, asked.requestCode, Activity.RESULT_OK, null);
        assertEquals("enabled", granted.value);
        js.colorimeter.enableBluetooth(refused);
        asked = shadowOf(activity).getNextStartedActivityForResult();
        js.context.onActivityResult(activity, asked.requestCode, Activity.RESULT_CANCELED, null);
        // A cancelled prompt rejects with code "8001", and the earlier promise keeps its resolved
        // state.
        assertEquals("8001", refused.code);
        assertNull(granted.code);
        // Without the connect permission it is requested and the promise rejects at once.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        JsSide.Result unpermitted = js.result("unpermitted");
        js.colorimeter.enableBluetooth(unpermitted);
        assertEquals("8004", unpermitted.code);
        // The permission request is started with request code 500.
        assertEquals(500, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // Restores the Bluetooth state set up in setUp after the denial above.
        SpectroInstrument.enableBluetooth();
    }

    @Test
    public void discoveryReportsBluetoothOffThenMissingPermission() {
        shadowOf(adapter()).setEnabled(false);
        discover();
        // Each discover call leaves its error as the latest didError event: "8003" while the
        // adapter is off, "8004" once it is on but BLUETOOTH_SCAN is denied.
        assertEquals("8003", js.last("didError").getString("code"));
        shadowOf(adapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        discover();
        assertEquals("8004", js.last("didError").getString("code"));
        // Granted afterwards, the next request scans.
        SpectroInstrument.enableBluetooth();
        first.advertise();
        discover();
        js.await(() -> found().size() == 1);
    }

    @Test
    public void requestLocationOnOpensSettingsAndAnswersOnReturn() {
        ShadowLocationManager location = shadowOf((LocationManager) js.context.getSystemService(Context.LOCATION_SERVICE));
        // With both providers off, location counts as off, so requestLocationON opens the location
        // settings screen.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        JsSide.Result off = js.result("off"), on = js.result("on");
        js.colorimeter.requestLocationON(off);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        js.context.onWindowFocusChange(false);
        // Losing window focus, as when settings opens, gives no answer; regaining focus answers
        // with the provider state at that moment.
        assertFalse(off.done);
        js.context.onWindowFocusChange(true);
        assertEquals(false, off.value);
        // With only the network provider on, the next request answers true, while the first
        // promise keeps its false.
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        js.colorimeter.requestLocationON(on);
        js.context.onWindowFocusChange(false);
        js.context.onWindowFocusChange(true);
        assertEquals(true, on.value);
        assertEquals(false, off.value);
    }
}
