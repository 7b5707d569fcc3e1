/*
 * Tracks one Attempt per device address from the connect request until the instrument is ready,
 * and keeps the single ready instrument separately. Bluetooth state events arrive through EventBus
 * on the main thread and move an attempt from connected to setup ready. Setup then reads the
 * device info on the worker, posts back to main, and lets the instrument fetch its calibration,
 * forwarding its states. Every callback first checks that its attempt is still the one in the map,
 * so stale work is dropped. A ready link that drops with an error status can be reconnected
 * automatically.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Connects instruments and keeps the one that is ready. Each attempt reports its progress to its
 * DeviceConnectionListener as (previous, new) states: 1 connecting, 2 connected and discovering
 * services, 3 setup ready (notifications and handshake done), 4 reading device info, 5 fetching
 * calibration (repeated as (5,5,percent)), 6 initialized, then onDeviceReady. A failure reports
 * (previous, 0) and the error listener. All state lives on the main thread.
 */
public class ConnectionManager {
  static final int STATE_FAILED = 0;
  static final int STATE_CONNECTING = 1;
  static final int STATE_DISCOVERING = 2;
  static final int STATE_SETUP_READY = 3;
  static final int STATE_READING_INFO = 4;
  static final int STATE_FETCHING_CALIBRATION = 5;

  private final Context applicationContext;
  private final BluetoothLeService bluetoothLeService;
  /**
   * Every mutation of attempts and of attempt state is posted or delivered here, so the map needs
   * no locking.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /** Connects in progress, by address. An attempt leaves the map when it is ready, fails or is stopped. */
  private final Map<String, Attempt> attempts = new HashMap<>();
  /**
   * Volatile because getConnectedPeripheral may be called from any thread while the main thread
   * writes the field.
   */
  private volatile AbstractColorInstrument connectedPeripheral;
  /**
   * With null, a lost link is not reconnected.
   */
  private DeviceConnectionListener reconnectionListener;

  private static final class Attempt {
    final BluetoothDevice device;
    final DeviceConnectionListener listener;
    final OnErrorListener errorListener;
    /**
     * Starts at 0, so the first reported transition is (0, 1).
     */
    int state;
    AbstractColorInstrument instrument;

    Attempt(BluetoothDevice device, DeviceConnectionListener listener, OnErrorListener errorListener) {
      this.device = device;
      this.listener = listener;
      this.errorListener = errorListener;
    }
  }

  public ConnectionManager(Context appContext) {
    this(appContext, new BluetoothLeService(appContext));
  }

  ConnectionManager(Context appContext, BluetoothLeService service) {
    this.applicationContext = appContext;
    this.bluetoothLeService = service;
    // Registers for ConnectionStateChangedEvent from construction onwards; onEvent below receives
    // the service's state changes.
    EventBus.getDefault().register(this);
  }

  public Context getApplicationContext() {
    return applicationContext;
  }

  public BluetoothLeService getBluetoothLEService() {
    return bluetoothLeService;
  }

  /** The ready instrument, or null when there is none or it has dropped. */
  public ColorInstrument getConnectedPeripheral() {
    AbstractColorInstrument instrument = connectedPeripheral;
    return instrument == null || instrument.isDisposed() ? null : instrument;
  }

  /** Receives the automatic reconnect of a ready instrument whose link was lost. */
  public void setOnReconnectionListener(DeviceConnectionListener listener) {
    reconnectionListener = listener;
  }

  /**
   * Posted even on the main thread, and again after tearing down an earlier attempt for the same
   * address: the disconnect event that a teardown queues is delivered first, so it cannot end the
   * new attempt.
   */
  public void connect(BluetoothDevice device, DeviceConnectionListener listener, OnErrorListener errorListener) {
    mainHandler.post(() -> start(device, listener, errorListener));
  }

  private void start(BluetoothDevice device, DeviceConnectionListener listener, OnErrorListener errorListener) {
    ColorInstrument connected = getConnectedPeripheral();
    // A device that is already ready is answered at once, with no new attempt and no state
    // reports.
    if (connected != null && connected.getPeripheral().getAddress().equals(device.getAddress())) {
      listener.onDeviceReady(connected);
      return;
    }
    Attempt previous = attempts.remove(device.getAddress());
    if (previous != null) {
      // The replaced attempt's listeners get no failure state or error; it is dropped silently.
      abandon(previous);
      connect(device, listener, errorListener);
      return;
    }
    Attempt attempt = new Attempt(device, listener, errorListener);
    // The attempt goes into the map before the service connects, so the first state event can find
    // it.
    attempts.put(device.getAddress(), attempt);
    advance(attempt, STATE_CONNECTING, null);
    try {
      bluetoothLeService.connect(device);
    } catch (RuntimeException e) {
      // The attempt is already current, so fail reports (1, 0) and error 9001.
      fail(attempt, new VariableException(9001, "connection could not be started: " + e.getMessage(), e));
    }
  }

  /** Stops every connect in progress and disconnects devices that are not ready yet. */
  public void multiConnectStop() {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      // Calls from other threads are re-posted, so the map is only touched on the main thread.
      mainHandler.post(this::multiConnectStop);
      return;
    }
    for (Attempt attempt : new ArrayList<>(attempts.values())) {
      abandon(attempt);
    }
    // The abandoned attempts get no state or error callback, unlike those ended through fail.
    attempts.clear();
  }

  private void abandon(Attempt attempt) {
    // instrument is set only once setup was ready, so earlier attempts only need the disconnect.
    if (attempt.instrument != null) attempt.instrument.cleanup();
    bluetoothLeService.disconnectDevice(attempt.device);
  }

  private void advance(Attempt attempt, int state, Object data) {
    int previous = attempt.state;
    attempt.state = state;
    attempt.listener.onStateChange(previous, state, data);
  }

  /** Ends an attempt that is still current: nothing of it stays connected, and the listeners hear why. */
  private void fail(Attempt attempt, VariableException error) {
    // A replaced, stopped or already failed attempt is ignored. This makes fail idempotent and
    // keeps a late error from ending a newer attempt for the same address.
    if (attempts.get(attempt.device.getAddress()) != attempt) return;
    attempts.remove(attempt.device.getAddress());
    abandon(attempt);
    // The attempt leaves the map before its listeners run, so a connect issued from them finds
    // nothing to abandon.
    advance(attempt, STATE_FAILED, null);
    if (attempt.errorListener != null) attempt.errorListener.onError(error);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(ConnectionStateChangedEvent event) {
    BluetoothDevice device = event.getBluetoothDevice();
    int state = event.getNewState();
    // State -1 also counts as terminal, alongside disconnected.
    boolean terminal = state == -1 || state == BluetoothProfile.STATE_DISCONNECTED;
    AbstractColorInstrument connected = connectedPeripheral;
    // The ready instrument is cleared first; the same event can then also end an attempt for that
    // address.
    if (terminal && connected != null && connected.isPeripheral(device)) {
      connectedPeripheral = null;
      reconnectAfterLinkLoss(device, event.getStatus());
    }
    Attempt attempt = attempts.get(device.getAddress());
    if (attempt == null) return;
    if (terminal) {
      fail(attempt, new VariableException(9001, "connection failed state: " + state + " status: " + event.getStatus()));
    } else if (state == BluetoothProfile.STATE_CONNECTED && attempt.state < STATE_DISCOVERING) {
      advance(attempt, STATE_DISCOVERING, null);
    } else if (state == 6 && event.getStatus() == BluetoothGatt.GATT_SUCCESS && attempt.instrument == null) {
      setupReady(attempt);
    }
  }

  /**
   * A ready link that drops with an error status (not a requested disconnect, which reports 0) is
   * connected once more for the reconnection listener. Bluetooth going away (-11, -12) ends it.
   */
  private void reconnectAfterLinkLoss(BluetoothDevice device, int status) {
    DeviceConnectionListener listener = reconnectionListener;
    // Status 0 (a requested disconnect) and Bluetooth going away end it; any other status, say 8,
    // gets one reconnect.
    if (listener == null || status == BluetoothGatt.GATT_SUCCESS || status == -11 || status == -12) return;
    Log.d("Variable-SDK", "link lost (status " + status + "), reconnecting " + device.getAddress());
    // Posted, so the instrument's disconnect is reported before the reconnect's first state.
    mainHandler.post(() -> connect(device, listener, e -> Log.e("Variable-SDK", "reconnect failed: " + e.getMessage())));
  }

  /**
   * GATT setup is ready: create the instrument, read its device info off the main thread, then let
   * it fetch its calibration by serial and initialize.
   */
  private void setupReady(Attempt attempt) {
    advance(attempt, STATE_SETUP_READY, null);
    AbstractColorInstrument instrument;
    try {
      // A RuntimeException from construction fails the attempt with 9002 before any device info is
      // read.
      instrument = new CorrectionFlags(attempt.device, bluetoothLeService);
    } catch (RuntimeException e) {
      fail(attempt, new VariableException(9002, "unsupported instrument: " + e.getMessage(), e));
      return;
    }
    attempt.instrument = instrument;
    advance(attempt, STATE_READING_INFO, null);
    AbstractColorInstrument.WORKER.execute(() -> {
      try {
        // A failed read is only logged, and calibration is still fetched with whatever serial the
        // instrument holds.
        instrument.readDeviceInfo();
      } catch (RuntimeException e) {
        Log.w("Variable-SDK", "device info read failed", e);
      }
      mainHandler.post(() -> {
        // While the worker ran, the attempt may have been replaced, stopped or failed, or the
        // instrument disposed; any of these drops the result.
        if (attempts.get(attempt.device.getAddress()) != attempt || instrument.isDisposed()) return;
        advance(attempt, STATE_FETCHING_CALIBRATION, null);
        instrument.connectToDevice(instrument.getSerial(), new DeviceConnectionListener() {
          @Override
          public void onStateChange(int previousState, int newState, Object data) {
            // The instrument's own states, including the repeated fetching state with its percent,
            // are forwarded only while the attempt is current.
            if (attempts.get(attempt.device.getAddress()) == attempt) advance(attempt, newState, data);
          }

          @Override
          public void onDeviceReady(ColorInstrument colorimeter) {
            if (attempts.get(attempt.device.getAddress()) != attempt) return;
            // Removed before becoming the connected peripheral, so later disconnect events take
            // the link-loss path rather than fail.
            attempts.remove(attempt.device.getAddress());
            AbstractColorInstrument previous = connectedPeripheral;
            connectedPeripheral = instrument;
            // One instrument is connected at a time: the newly ready one replaces the previous.
            if (previous != null && previous != instrument) previous.disconnect();
            attempt.listener.onDeviceReady(colorimeter);
          }
        }, error -> fail(attempt, error));
      });
    });
  }
}
