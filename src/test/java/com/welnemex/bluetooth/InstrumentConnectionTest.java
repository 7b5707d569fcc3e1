/*
 * Exercises the single-slot request handling of AbstractColorInstrument through CorrectionFlags,
 * and the connection attempt flow of ConnectionManager. Both run against a BluetoothLeService
 * subclass that records connect and disconnect calls and always reports the device as connected.
 * Listeners write to log and tag any entry made off the main thread, so each list comparison also
 * shows that delivery happened on the main looper. Connection states are driven by posting
 * ConnectionStateChangedEvent on the default EventBus, and idle() runs queued main-looper work
 * before each check.
 */
package com.welnemex.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.welnemex.color.ColorScan;
import com.welnemex.error.OnErrorListener;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Request rules of AbstractColorInstrument and the attempt flow of ConnectionManager. */
@RunWith(RobolectricTestRunner.class)
public class InstrumentConnectionTest {
  private final List<String> log = new ArrayList<>();
  private final List<String> serviceCalls = new ArrayList<>();
  private BluetoothDevice device;
  private BluetoothLeService service;

  @Before
  public void setUp() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
    shadowOf(device).setName("Spectro SP100001");
    // Stands in for a live link: connected, every call recorded, no radio behind it.
    service = new BluetoothLeService(RuntimeEnvironment.getApplication()) {
      @Override public void connect(BluetoothDevice d) { serviceCalls.add("connect"); }
      @Override public void disconnectDevice(BluetoothDevice d) { serviceCalls.add("disconnect"); }
      @Override public boolean isConnected(BluetoothDevice d) { return true; }
    };
  }

  private OnColorCaptureListener capture(String name) {
    return new OnColorCaptureListener() {
      @Override public void onColorCapture(ColorInstrument c, ColorScan color) { record(name + " color"); }
      @Override public void onSpectrumCapture(ColorInstrument c, ColorScan color) { record(name + " spectrum"); }
    };
  }

  private OnErrorListener errors(String name) {
    return error -> record(name + " error " + error.getCode());
  }

  private void record(String entry) {
    // An entry recorded from any other thread gets the suffix " off-main", which would make the
    // exact list comparisons fail.
    log.add(entry + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off-main"));
  }

  private void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void onePendingRequestAtATimeDeliveredOnMain() throws Exception {
    CorrectionFlags instrument = new CorrectionFlags(device, service);
    // Only one request may be pending, so a second beginRequest returns null.
    PendingRequest first = instrument.beginRequest(capture("first"), errors("first"));
    assertNotNull(first);
    assertNull(instrument.beginRequest(capture("second"), errors("second")));
    // The refusal's 9016 error is queued, so it reaches its listener only after the main looper
    // runs.
    assertTrue(log.isEmpty());
    idle();
    assertEquals(List.of("second error 9016"), log);

    // The request is finished from a worker thread; it is already invalid once finishRequest
    // returns, yet the colour callback lands on main only after idling.
    Thread worker = new Thread(() -> instrument.finishRequest(first, new ColorScan(new double[] {0.5}, null, null, List.of()), null));
    worker.start();
    worker.join();
    assertFalse(instrument.isRequestValid(first));
    idle();
    assertEquals(List.of("second error 9016", "first color"), log);
    // A stale finish is dropped, and the slot is free again.
    instrument.finishRequest(first, null, new com.welnemex.error.VariableException(-1, "late"));
    // The third request is accepted, and idling adds no entry, so the late finish called no
    // listener and the slot was free.
    assertNotNull(instrument.beginRequest(capture("third"), errors("third")));
    idle();
    assertEquals(2, log.size());
  }

  @Test
  public void disconnectCancelsPendingRequestAndNotifies() {
    CorrectionFlags instrument = new CorrectionFlags(device, service);
    instrument.setDisconnectListener(d -> record("disconnected " + d.getAddress()));
    PendingRequest request = instrument.beginRequest(capture("scan"), errors("scan"));
    // The disconnected state event disposes the instrument at once, before any idling.
    EventBus.getDefault().post(new ConnectionStateChangedEvent(device, BluetoothProfile.STATE_DISCONNECTED, 8, null));
    assertTrue(instrument.isDisposed());
    assertFalse(instrument.isRequestValid(request));
    assertFalse(instrument.isConnected());
    // The result that arrives after the disconnect is not delivered; the request's error listener
    // gets 9900 instead, after the disconnect listener.
    instrument.finishRequest(request, new ColorScan(new double[] {0.5}, null, null, List.of()), null);
    idle();
    assertEquals(List.of("disconnected 00:11:22:33:44:55", "scan error 9900"), log);
  }

  private DeviceConnectionListener states() {
    return new DeviceConnectionListener() {
      @Override public void onStateChange(int previous, int next, Object data) { record(previous + "->" + next); }
      @Override public void onDeviceReady(ColorInstrument colorimeter) { record("ready"); }
    };
  }

  @Test
  public void failedConnectReportsStateZeroAndLeavesNothingConnected() {
    ConnectionManager manager = new ConnectionManager(RuntimeEnvironment.getApplication(), service);
    manager.connect(device, states(), errors("connect"));
    idle();
    // The events posted are connected, then state -1 with status 8, then state 6.
    EventBus.getDefault().post(new ConnectionStateChangedEvent(device, BluetoothProfile.STATE_CONNECTED, 0, null));
    EventBus.getDefault().post(new ConnectionStateChangedEvent(device, -1, 8, null));
    EventBus.getDefault().post(new ConnectionStateChangedEvent(device, 6, 0, null));
    // The listener sees 0->1 on connect, 1->2 on the connected event and 2->0 on the -1 event,
    // followed by error 9001. The later state 6 adds nothing.
    assertEquals(List.of("0->1", "1->2", "2->0", "connect error 9001"), log);
    // The failed attempt disconnects through the service exactly once.
    assertEquals(List.of("connect", "disconnect"), serviceCalls);
    assertNull(manager.getConnectedPeripheral());
  }

  @Test
  public void multiConnectStopIgnoresLaterSetupReady() {
    ConnectionManager manager = new ConnectionManager(RuntimeEnvironment.getApplication(), service);
    manager.connect(device, states(), errors("connect"));
    idle();
    // Stopping while the attempt is in flight disconnects it. The later state 6 neither advances
    // the listener nor leaves a connected peripheral.
    manager.multiConnectStop();
    EventBus.getDefault().post(new ConnectionStateChangedEvent(device, 6, 0, null));
    idle();
    assertEquals(List.of("0->1"), log);
    assertEquals(List.of("connect", "disconnect"), serviceCalls);
    assertNull(manager.getConnectedPeripheral());
  }
}
