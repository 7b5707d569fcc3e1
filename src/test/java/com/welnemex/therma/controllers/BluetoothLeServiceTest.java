/*
 * Runs BluetoothLeService against a simulated instrument through a full connect, a battery read, a
 * triggered scan, a button press and a link loss. It also covers a controller whose callback
 * configures notifications only after the MTU change, and the filtering and sorting of scan
 * results by signal strength. The test instance registers itself on the default EventBus, and each
 * subscriber turns an event into a compact entry in events, so whole sequences can be compared as
 * lists. tearDown unregisters it so earlier instances do not stay subscribed.
 */
package com.welnemex.therma.controllers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import com.welnemex.therma.controllers.callbacks.SpectroGattCallback;
import com.welnemex.therma.events.ButtonPressEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.SpectralScanEvent;
import com.welnemex.therma.events.bluetooth.SpectroScanCountEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.instrument.SpectroInstrument;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {
    /**
     * Holds strings for state, count and button events but the SpectralScanEvent object itself, so
     * a scan can be cast back and inspected.
     */
    public final List<Object> events = new ArrayList<>();

    @Subscribe
    public void on(ConnectionStateChangedEvent event) {
        // Entries read newState/status, for example 2/0.
        events.add(event.getNewState() + "/" + event.getStatus());
    }

    @Subscribe
    public void on(SpectralScanEvent event) {
        events.add(event);
    }

    @Subscribe
    public void on(SpectroScanCountEvent event) {
        events.add("counts " + event.getLifetimeScanCount());
    }

    @Subscribe
    public void on(ButtonPressEvent event) {
        events.add("button");
    }

    @Before
    public void setUp() {
        SpectroInstrument.enableBluetooth();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectsScansAndLosesTheLink() throws Exception {
        SpectroInstrument instrument = new SpectroInstrument("00:11:22:33:44:20", "SP100001");
        // The lifetime count of 40 rises to 41 with the triggered scan.
        instrument.setScanCounts(40, 30);
        instrument.setNextScan(new float[]{0.7f, 0.5f}, new float[]{0.25f, 0.3f}, 124f, new int[]{300});
        BluetoothLeService service = new BluetoothLeService(RuntimeEnvironment.getApplication());
        service.connect(instrument.getDevice());
        idle();
        // Connecting yields state 2 and then 6, both with status 0, and a single byte 1 written to
        // the confirmation characteristic.
        assertEquals(List.of("2/0", "6/0"), events);
        assertTrue(service.isConnected(instrument.getDevice()));
        assertArrayEquals(new byte[]{1}, instrument.getWrites(SpectroGattCallback.CONFIRMATION).get(0));

        // A blocking read from a worker thread is answered once the main looper runs.
        CompletableFuture<byte[]> battery = CompletableFuture.supplyAsync(
                () -> service.requireBle(instrument.getDevice()).get(SpectroGattCallback.BATTERY, 5000));
        while (!battery.isDone()) idle();
        assertArrayEquals(new byte[]{87, 0x0f, 0x6e}, battery.get());

        events.clear();
        // Writing a single space to the scan trigger starts a scan, whose sense and ambient arrays
        // must equal the reading queued earlier.
        service.writeCharacteristic(instrument.getDevice(), SpectroGattCallback.SCAN_TRIGGER, " ");
        idle();
        // After the button press the events arrive in order: the spectral scan, the new lifetime
        // count of 41, then the button.
        instrument.pressButton();
        idle();
        SpectralScanEvent scan = (SpectralScanEvent) events.get(0);
        assertArrayEquals(new float[]{0.7f, 0.5f}, scan.getSenseValues(), 1e-4f);
        assertArrayEquals(new float[]{0.25f, 0.3f}, scan.getAmbientSense(), 1e-4f);
        assertEquals(List.of("counts 41", "button"), events.subList(1, 3));

        events.clear();
        // Dropping the link reports STATE_DISCONNECTED with status 19, after which the service no
        // longer counts the device as connected.
        instrument.dropLink();
        idle();
        assertEquals(List.of(BluetoothProfile.STATE_DISCONNECTED + "/19"), events);
        assertTrue(!service.isConnected(instrument.getDevice()));
    }

    @Test
    public void setupReadyWhenNotificationsAreConfiguredLast() {
        SpectroInstrument instrument = new SpectroInstrument("00:11:22:33:44:21", "SP100001");
        BluetoothLeService service = new BluetoothLeService(RuntimeEnvironment.getApplication());
        // The one-element array lets the anonymous callback reach the controller that is built
        // around it.
        BlueGeckoController[] controller = new BlueGeckoController[1];
        // A device side that needs no notifications and configures them once the MTU is set.
        controller[0] = new BlueGeckoController(new SpectroGattCallback(service) {
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) { }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                controller[0].configureNotifications(gatt);
            }
        });
        controller[0].connect(service, instrument.getDevice());
        idle();
        // The sequence matches a normal connect: 2/0, then 6/0.
        assertEquals(List.of("2/0", "6/0"), events);
        // Shutting down and idling closes the controller before the test ends.
        controller[0].shutdown();
        idle();
    }

    @Test
    public void keepsOnlyInstrumentsStrongestFirst() {
        BluetoothLeService service = new BluetoothLeService(RuntimeEnvironment.getApplication());
        SpectroInstrument far = new SpectroInstrument("00:11:22:33:44:30", "SP100002");
        // far at -80 advertises before near at -40, so kept starts in the wrong order for the sort
        // to fix.
        far.setRssi(-80);
        SpectroInstrument near = new SpectroInstrument("00:11:22:33:44:31", "SP100003");
        near.setRssi(-40);
        List<BluetoothDevice> kept = new ArrayList<>();
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (service.newBluetoothDevice(result)) kept.add(result.getDevice());
            }
        };
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.getBluetoothLeScanner().startScan(callback);
        far.advertise();
        near.advertise();
        // A plain device with a minimal record is passed straight to the callback; although its
        // RSSI of -10 is the strongest, newBluetoothDevice must leave it out.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:32"),
                ScanRecord.parseFromBytes(new byte[]{2, 0x01, 0x06}), -10, 0));
        idle();
        // Sorting must put -40 ahead of -80, strongest signal first.
        service.sortBySignalStrength(kept);
        assertEquals(List.of(near.getDevice(), far.getDevice()), kept);
    }
}
