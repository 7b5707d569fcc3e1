/*
 * Bridges a Bluetooth color-measuring instrument SDK to React Native. JS calls the @ReactMethod
 * entry points to enable Bluetooth or location, scan, connect, read device info and take scans.
 * Results return as promises or as events sent through Utility.sendEvent, such as
 * "didDiscoverPeripheral", "didPeripheralConnect", "connectionDidChangeState" and "didError".
 * Connection methods re-post themselves to the main looper, so the scan callback, low-power task,
 * pending instrument and generation counter are changed on one thread. Callbacks capture
 * connectionGeneration and do nothing once haltConnect or a new low-power search has raised it. A
 * JS-supplied attempt token is echoed as "connection_attempt" so JS can match events to the
 * request that caused them.
 */
package com.welnemex;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WindowFocusChangeListener;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;
import com.welnemex.bluetooth.AbstractColorInstrument;
import com.welnemex.bluetooth.BatchableInstrument;
import com.welnemex.bluetooth.ColorInstrument;
import com.welnemex.bluetooth.ConnectionManager;
import com.welnemex.bluetooth.DeviceConnectionListener;
import com.welnemex.bluetooth.OnBatteryLevelCaptureListener;
import com.welnemex.bluetooth.OnButtonPressListener;
import com.welnemex.bluetooth.OnColorCaptureListener;
import com.welnemex.bluetooth.OnDisconnectListener;
import com.welnemex.bluetooth.ScanCount;
import com.welnemex.bluetooth.CorrectionFlags;
import com.welnemex.bluetooth.SpectroInfo;
import com.welnemex.bluetooth.VerificationCheckResult;
import com.welnemex.color.ColorScan;
import com.welnemex.error.BluetoothDiscoveryException;
import com.welnemex.error.VariableException;
import com.welnemex.util.VariableUtil;
import com.welnemex.util.Version;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Registered with React Native under the name "Colorimeter". It also serves as its own listener
 * for button presses, disconnects and connection state changes.
 */
public class ColorInstrumentModule extends ReactContextBaseJavaModule implements OnButtonPressListener, OnDisconnectListener, DeviceConnectionListener {
    static final String SDK_TAG = "Variable-SDK";


    /**
     * Request code shared by the location-settings and Bluetooth-enable activities;
     * enableBluetooth's listener reacts only to results carrying it.
     */
    private static final int ENABLE_REQUEST = 1000;
    /**
     * Scan callback currently owned by the module; non-null means a scan is considered running.
     * Each callback compares itself to this field and ignores results once it has been replaced or
     * cleared.
     */
    private volatile ScanCallback discoveryCallback;
    /**
     * Running low-power search. It is cleared when a device becomes ready, and cancelled by
     * haltConnect or by a search for a different address.
     */
    private LowPowerSearchAndConnect lowPowerSearchTask;
    /**
     * Main-looper handler; bridge calls arriving on other threads re-post through it so shared
     * state is only touched on the main thread.
     */
    private final Handler connectionHandler = new Handler(Looper.getMainLooper());
    /**
     * Attempt counter. Example: connectSelected captures 4, then haltConnect raises it to 5, so
     * the scan result, state change, ready or error callbacks of attempt 4 all return early.
     */
    private volatile long connectionGeneration;
    /**
     * Token from JS for the current attempt; null when none was supplied or after haltConnect.
     */
    private volatile String bridgeAttemptToken;
    /**
     * Instrument that reported ready while its device info is still being gathered; haltConnect
     * disconnects it, and the event-mode completion in getDeviceInfo clears it.
     */
    private ColorInstrument pendingReadyInstrument;
public ColorInstrumentModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public void initialize() {
        super.initialize();
        LegacyDiagnosticCleanup.schedule(getReactApplicationContext());
    }

    @Override
    public String getName() {
        return "Colorimeter";
    }

  /**
   * Returns null when the system has no Bluetooth manager, so callers must treat null as no
   * Bluetooth support.
   */
  private BluetoothAdapter getBluetoothAdapter() {
    BluetoothManager bluetoothManager = getBluetoothManager();
    return (bluetoothManager != null) ? bluetoothManager.getAdapter() : null;
  }

  private BluetoothManager getBluetoothManager() {
    return (BluetoothManager) getReactApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
  }

    /**
     * A NullPointerException raised along the Variable lookup chain is logged and turned into
     * null, so callers handle an uninitialized SDK the same way as no connected instrument.
     */
    private ColorInstrument getConnectedColorimeter() {
        try {
            return Variable.instance().getConnectionManager().getConnectedPeripheral();
        } catch (NullPointerException ex) {
            Log.wtf(SDK_TAG, "do not ignore this error. caught null pointer. sdk is not initialized");
            return null;
        }
    }

    /**
     * Emits an error as a "didError" event, tagged with the current attempt token when there is
     * one. It is used for search and connect failures and for device-info failures that have no
     * promise.
     */
    void reportSearchError(VariableException error) {
        WritableMap data = JSONUtility.convert(error);
        if (bridgeAttemptToken != null) {
            data.putString("connection_attempt", bridgeAttemptToken);
        }
        Utility.sendEvent(getReactApplicationContext(), "didError", data);
    }

    /**
     * Opens the system location settings and resolves with whether the GPS or network provider is
     * on once the app window regains focus.
     */
    @ReactMethod
    public void requestLocationON(final Promise locationServicesPromise) {
        Activity activity = getCurrentActivity();
        // Without an activity the settings screen cannot be opened, so the promise resolves true
        // without checking the providers.
        if (activity == null) {
          locationServicesPromise.resolve(true);
          return;
        }

       
        Intent enableLocationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivityForResult(enableLocationIntent, ENABLE_REQUEST);
        // Focus changes are used to detect the user coming back from the settings screen.
        getReactApplicationContext().addWindowFocusChangeListener(new WindowFocusChangeListener() {
            private Boolean previousFocusState = null;
            @Override
            public void onWindowFocusChange(boolean hasFocus) {
                ReactApplicationContext context = getReactApplicationContext();
                Log.d(SDK_TAG, " window changed focus " + hasFocus);
                // Resolves only on a focus gain that follows an earlier recorded change. For the
                // sequence false then true, the first event is only recorded and the promise
                // resolves on the second.
                if (previousFocusState != null && hasFocus) {
                    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    boolean locationServicesEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    locationServicesPromise.resolve(locationServicesEnabled);
                    // The listener is removed once it resolves, so later focus changes cannot
                    // touch the settled promise.
                    context.removeWindowFocusChangeListener(this);
                }
                previousFocusState = hasFocus;
            }
        });
    }

   /**
    * Resolves "enabled" at once if Bluetooth is already on. Otherwise it shows the system enable
    * request and settles from its result: "8001" when refused, "8000" when there is no activity,
    * and the adapter error when there is no Bluetooth hardware.
    */
   @ReactMethod
  public void enableBluetooth(final Promise callback) {
    if(getBluetoothAdapter() == null){
      Log.d(SDK_TAG, "No bluetooth support");
      rejectPromise(callback, VariableException.BLUETOOTH_ADAPTER_MISSING);
    } else {
      if(getBluetoothAdapter().isEnabled()) {
        callback.resolve("enabled");
      } else {
        if (getCurrentActivity() == null) {
          callback.reject("8000", "Current activity not available");
        } else {
          ActivityEventListener enableListener = new ActivityEventListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
              // Results with other request codes are left alone and the listener stays registered
              // for the matching one.
              if(requestCode != ENABLE_REQUEST) return;
              // Only RESULT_OK counts as enabled; any other result code, including a cancelled
              // dialog, rejects with "8001".
              if(resultCode == Activity.RESULT_OK) {
                callback.resolve("enabled");
              } else {
                callback.reject("8001", "User refused to enable");
              }
              getReactApplicationContext().removeActivityEventListener(this);
            }

            @Override
            public void onNewIntent(Intent intent) {

            }
          };
          // The listener is registered before the activity starts so that its result cannot arrive
          // unobserved.
          getReactApplicationContext().addActivityEventListener(enableListener);
          // From Android 12 (API 31) BLUETOOTH_CONNECT is a runtime permission and is needed to
          // ask for Bluetooth to be enabled. The permission request uses code 500, which this
          // listener does not watch.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
              if (getReactApplicationContext().checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                      != PackageManager.PERMISSION_GRANTED) {
                  ActivityCompat.requestPermissions(getCurrentActivity(),
                      new String[]{Manifest.permission.BLUETOOTH_CONNECT},500);
                  // Without the permission no enable request is made, so the listener goes and
                  // the promise settles now; JS may call again once the permission is granted.
                  getReactApplicationContext().removeActivityEventListener(enableListener);
                  rejectPromise(callback, VariableException.MISSING_ANDROID_PERMISSION);
                  return;
              }
          }
          Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
          getCurrentActivity().startActivityForResult(enableBTIntent, ENABLE_REQUEST);
        }
      }
    }
  }

    /**
     * Has two modes. A "low_power_scan" map hands the given peripheral_id to
     * LowPowerSearchAndConnect. Otherwise, when a "devices" array is present, it starts an
     * unfiltered BLE scan that emits the full discovered list each time a new device appears.
     */
    @ReactMethod
    public void discoverPeripherals(final ReadableMap args) {
        // Re-posts to the main looper so the checks and assignments of shared fields below do not
        // race with other connection calls.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            connectionHandler.post(() -> discoverPeripherals(args));
            return;
        }
        // The token is stored before the SDK check so that even the "sdk-not-initialized" error
        // event carries it.
        bridgeAttemptToken = args.hasKey("attempt_token") ? args.getString("attempt_token") : null;
        if (VariableColorModule.variable == null) {
            reportSearchError(new VariableException(10, "sdk-not-initialized"));
            return;
        }
        // Registers the module so reconnection callbacks from the connection manager reach
        // onStateChange and onDeviceReady.
        Variable.instance().getConnectionManager().setOnReconnectionListener(this);

        if (args.hasKey("low_power_scan")) {
            ReadableMap lowPowerSearchAndConnect = args.getMap("low_power_scan");
            String bluetoothAddress = Objects.requireNonNull(lowPowerSearchAndConnect).getString("peripheral_id");
            // A running task for the same address is left alone and keeps its generation. A
            // finished task, or one for another address, is cancelled and replaced.
            if (lowPowerSearchTask != null) {
                if (lowPowerSearchTask.isRunning() &&
                        lowPowerSearchTask.getBluetoothAddress().equals(bluetoothAddress))
                {
                    Log.d(SDK_TAG, "ignoring new lower power search requests as it is for a device already being searched for");
                    return;
                }
                lowPowerSearchTask.cancel();
            }
            stopDiscovery();
            // Raising the generation makes callbacks captured by earlier direct-connect attempts
            // ignore their results.
            connectionGeneration++;
            bridgeAttemptToken = args.hasKey("attempt_token") ? args.getString("attempt_token") : null;
            lowPowerSearchTask = LowPowerSearchAndConnect.start(this, Objects.requireNonNull(bluetoothAddress));
            return;
        }

        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        if (bluetoothAdapter == null) {
          reportSearchError(VariableException.BLUETOOTH_ADAPTER_MISSING);
          return;
        }
        if (!bluetoothAdapter.isEnabled()) {
          reportSearchError(VariableException.BLUETOOTH_DISABLED);
          return;
        }
        // Only one scan runs at a time; a second request reports error 8996 instead of replacing
        // the running scan.
        if (discoveryCallback != null) {
            reportSearchError(new VariableException(8996, "discovery-already-in-progress"));
            return;
        }
        if (args.getArray("devices") != null) {
            discoveryCallback = new ScanCallback() {
                // Devices found during this scan only; each new scan callback starts with an empty
                // list.
                List<BluetoothDevice> devices = new ArrayList<>();

                @Override
                public void onScanResult(int callbackType, final ScanResult result) {
                    super.onScanResult(callbackType, result);
                    // Stale check: a callback that stopDiscovery or a newer scan has replaced
                    // drops any results still being delivered.
                    if (discoveryCallback != this) return;

                    Variable variable = VariableColorModule.variable;
                    if (variable == null) {
                        Log.d(SDK_TAG, "ignoring onScan sdk not initialized");
                        return;
                    }
                    ConnectionManager connectionManager = variable.getConnectionManager();
                    // Only results that the SDK's Bluetooth LE service accepts as new instruments
                    // go further; others are ignored.
                    if(connectionManager.getBluetoothLEService().newBluetoothDevice(result)) {
                        // A device already in the list sends nothing. Each new device re-sorts by
                        // signal strength and resends the whole list, so JS replaces its list
                        // instead of appending; finding a third device sends an event with three
                        // entries.
                        if (!devices.contains(result.getDevice())) {
                            devices.add(result.getDevice());
                            connectionManager.getBluetoothLEService().sortBySignalStrength(devices);
                            WritableArray arrayOfPeripherals = Arguments.createArray();
                            for (BluetoothDevice device : devices) {
                                WritableMap peripheralMap = JSONUtility.convert(connectionManager, device);
                                // A device whose conversion yields null is left out of this event
                                // but stays in the list, so it is tried again on the next event.
                                if (peripheralMap == null) {
                                    Log.d(SDK_TAG, "discovery ignored" + result.getDevice().getAddress());
                                    continue;
                                }
                                arrayOfPeripherals.pushMap(peripheralMap);
                            }
                            WritableMap data = Arguments.createMap();
                            data.putArray("devices", arrayOfPeripherals);
                            if (bridgeAttemptToken != null) data.putString("connection_attempt", bridgeAttemptToken);
                            Utility.sendEvent(getReactApplicationContext(), "didDiscoverPeripheral", data);
                        }
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    if (discoveryCallback != this) return;

                    // The field is cleared on failure so a later discoverPeripherals call is not
                    // refused as "already in progress".
                    discoveryCallback = null;
                    reportSearchError(new BluetoothDiscoveryException(errorCode));
                }
            };
            // Balanced power mode, aggressive matching and few advertisements per match; null
            // filters below mean every advertisement is reported.
            ScanSettings.Builder builder = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                .setNumOfMatches(ScanSettings.MATCH_NUM_FEW_ADVERTISEMENT)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);


            // If the scan permission is missing, checkSelfBleScanPermission has already sent the
            // error and the callback is cleared, so no scan counts as running.
            if (checkSelfBleScanPermission()) {
                bluetoothAdapter.getBluetoothLeScanner().startScan(null, builder.build(), discoveryCallback);
            } else {
                discoveryCallback = null;
            }
        }
    }

  /**
   * Before Android 12 there is no runtime scan permission to check, so the result is true. A false
   * result also sends a "didError" event, including when the check is made while stopping a scan.
   */
  private boolean checkSelfBleScanPermission() {
    boolean didGrant = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
      ? (ContextCompat.checkSelfPermission(getReactApplicationContext(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED)
      : true;
    if (!didGrant) reportSearchError(VariableException.MISSING_ANDROID_PERMISSION);
    return didGrant;
  }

    @ReactMethod
    public void stopDiscovery() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            connectionHandler.post(this::stopDiscovery);
            return;
        }
        // The field is cleared before stopScan is attempted, so the callback's own stale check
        // rejects late results even when the scanner cannot be reached below.
        ScanCallback callback = discoveryCallback;
        discoveryCallback = null;
        if (callback == null) return;
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        if (bluetoothAdapter == null) return;
        try {
            // stopScan is only called when the adapter is on, the scan permission is held and a
            // scanner exists.
            if (bluetoothAdapter.isEnabled() &&
                checkSelfBleScanPermission() &&
                bluetoothAdapter.getBluetoothLeScanner() != null)
            {
                bluetoothAdapter.getBluetoothLeScanner().stopScan(callback);
            }
        } catch (RuntimeException exception) {
            Log.d(SDK_TAG, "scanner already unavailable during stop");
        }
    }

    /**
     * Connects without an attempt token; error and state events for this attempt carry no
     * "connection_attempt".
     */
    @ReactMethod
    public void connectTo(String bluetoothAddress, boolean connectToBatchId) {
        connectSelected(bluetoothAddress, null);
    }

    @ReactMethod
    public void connectToWithAttempt(String bluetoothAddress, String connectionAttempt) {
        connectSelected(bluetoothAddress, connectionAttempt);
    }

    /**
     * Halts any previous attempt, scans for the first advertisement whose address equals
     * peripheralID, then connects to it. Every callback created here is bound to the generation
     * captured after the halt.
     */
    private void connectSelected(final String peripheralID, final String connectionAttempt){
        if (Looper.myLooper() != Looper.getMainLooper()) {
            connectionHandler.post(() -> connectSelected(peripheralID, connectionAttempt));
            return;
        }
        // On the main thread haltConnect runs at once, raising the generation before it is
        // captured below, so callbacks from any earlier attempt are already stale.
        haltConnect();
        bridgeAttemptToken = connectionAttempt;
        final long attempt = connectionGeneration;
        if (VariableColorModule.variable == null) {
            reportSearchError(new VariableException(10, "sdk-not-initialized"));
            return;
        }
        Variable.instance().getConnectionManager().setOnReconnectionListener(this);

        if (lowPowerSearchTask != null) {
            if (peripheralID.equals(lowPowerSearchTask.getBluetoothAddress())) {
                Log.d(SDK_TAG, "ignoring direct connect request. [reason: bluetooth address provided is already being connected to from low_power_search_and_connect call]");
                return;
            }

            lowPowerSearchTask.cancel();
            lowPowerSearchTask = null;
        }

        final BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        if (bluetoothAdapter == null) {
          reportSearchError(VariableException.BLUETOOTH_ADAPTER_MISSING);
          return;
        }
        if (!bluetoothAdapter.isEnabled()) {
          reportSearchError(VariableException.BLUETOOTH_DISABLED);
          return;
        }

        if (discoveryCallback != null) {
            stopDiscovery();
        }
        discoveryCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                super.onScanResult(callbackType, result);
                if (discoveryCallback != this) return;

                if (VariableColorModule.variable == null) {
                    Log.d(SDK_TAG, "ignoring onScan sdk not initialized");
                    return;
                }
                // Addresses are compared with an exact, case-sensitive String.equals, so
                // peripheralID must use the same format the scanner reports.
                if (!result.getDevice().getAddress().equals(peripheralID)) {
                    Log.d(SDK_TAG, "com.welnemex.therma [ColorInstrumentModule.onScanResult] found peripheral, but did not match expected address" + result.getDevice().getAddress() + " but expected" + peripheralID);
                    return;
                }
                // Drops a result when a halt or new attempt has raised the generation since this
                // scan started.
                if (attempt != connectionGeneration) return;

                // Cleared before stopScan so another result from this scan that is already queued
                // fails the stale check and cannot start a second connect.
                discoveryCallback = null;
                Log.d(SDK_TAG, "onScanResult now connecting to device " + peripheralID);
                if (checkSelfBleScanPermission()) {
                  bluetoothAdapter.getBluetoothLeScanner().stopScan(this);
                }
                String address = result.getDevice().getAddress();
                String serial = null;
                // A serial that cannot be parsed leaves it null; it is only used to enrich error
                // events.
                try {
                    serial = VariableUtil.parseSerial(result.getDevice());
                } catch (RuntimeException ignored) { }
                String finalSerial = serial;
                // This wrapping listener forwards state and ready callbacks to the module only
                // while this attempt's generation is still current.
                Variable.instance().getConnectionManager().connect(result.getDevice(), new DeviceConnectionListener() {
                    @Override
                    public void onStateChange(int previousState, int newState, Object data) {
                        if (attempt != connectionGeneration) return;
                        ColorInstrumentModule.this.onStateChange(previousState, newState, data);
                    }
                    @Override
                    public void onDeviceReady(ColorInstrument colorimeter) {
                        if (attempt != connectionGeneration) return;
                        ColorInstrumentModule.this.onDeviceReady(colorimeter);
                    }
                }, (VariableException error) -> {
                    if (attempt != connectionGeneration) return;
                    WritableMap data = JSONUtility.convert(error);
                    if (connectionAttempt != null) data.putString("connection_attempt", connectionAttempt);
                    data.putString("peripheral_id", address);
                    if (finalSerial != null && !finalSerial.isEmpty()) data.putString("serial", finalSerial);
                    Utility.sendEvent(getReactApplicationContext(), "didError", data);
                });
            }
            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                if (discoveryCallback != this) return;
                discoveryCallback = null;
                reportSearchError(new BluetoothDiscoveryException(errorCode));
            }
        };
        ScanSettings.Builder builder = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
            .setNumOfMatches(ScanSettings.MATCH_NUM_FEW_ADVERTISEMENT)
            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        if (checkSelfBleScanPermission()) {
            bluetoothAdapter.getBluetoothLeScanner().startScan(null, builder.build(), discoveryCallback);
        } else {
            discoveryCallback = null;
        }
    }

    /**
     * Cancels every connection activity: the pending ready instrument, the active scan, the
     * low-power task and multi-connect. The generation is raised first so any callbacks these
     * cancellations trigger are stale; for example, the pending instrument's disconnect listener
     * then sends no "didPeripheralDisconnect" event.
     */
    @ReactMethod
    public void haltConnect() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            connectionHandler.post(this::haltConnect);
            return;
        }
        connectionGeneration++;
        bridgeAttemptToken = null;
        ColorInstrument pending = pendingReadyInstrument;
        pendingReadyInstrument = null;
        if (pending != null) pending.disconnect();
        stopDiscovery();
        if (lowPowerSearchTask != null) {
            lowPowerSearchTask.cancel();
            lowPowerSearchTask = null;
        }
        // multiConnectStop is skipped when the SDK is not initialized.
        if (VariableColorModule.variable != null) VariableColorModule.variable.getConnectionManager().multiConnectStop();
    }

    /**
     * Resolves null at once when nothing is connected. Otherwise it replaces the disconnect
     * listener set in onDeviceReady, so this requested disconnect resolves the promise instead of
     * sending "didPeripheralDisconnect".
     */
    @ReactMethod
    public void disconnect(final Promise promise) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            connectionHandler.post(() -> disconnect(promise));
            return;
        }
        final ColorInstrument connectedColorimeter = getConnectedColorimeter();
        if(connectedColorimeter == null){
            promise.resolve(null);
        } else{
            connectedColorimeter.setDisconnectListener((device) -> {
                // Both listeners are cleared so later callbacks from this instrument no longer
                // reach the module.
                connectedColorimeter.setDisconnectListener(null);
                connectedColorimeter.setButtonPressListener(null);
                promise.resolve(null);
            });
            connectedColorimeter.disconnect();
        }
    }

    /**
     * Reports through a callback, not a promise; true only while the connection manager returns a
     * connected instrument.
     */
    @ReactMethod
    public void isConnected(final Callback callback){
        callback.invoke(getConnectedColorimeter() != null);
    }

    @ReactMethod
    public void getDeviceInfo(final Promise promise){
        if (Looper.myLooper() != Looper.getMainLooper()) {
            connectionHandler.post(() -> getDeviceInfo(promise));
            return;
        }
        // Rejects with "9900" when there is no connected instrument, before any request is sent.
        ColorInstrument colorimeter = getConnectedColorimeter();
        if (colorimeter == null) {
            promise.reject("9900", "not connected");
            return;
        }
        getDeviceInfo(promise, colorimeter);
    }

    /**
     * Gathers device info in one of two modes. With a promise, it resolves the map or rejects.
     * With null, called from onDeviceReady, it sends "didPeripheralConnect", or on failure sends
     * "didError" and disconnects. Static fields are filled at once, battery and charging data
     * arrive asynchronously, and a 15-second timeout bounds the wait.
     */
    private void getDeviceInfo(final Promise promise, final ColorInstrument colorimeter) {
        final long attempt = connectionGeneration;
        final String attemptToken = bridgeAttemptToken;
        // The request still counts only when no halt or new attempt has happened, the instrument
        // is still the connected one, and it reports itself connected.
        BooleanSupplier isSelected = () -> attempt == connectionGeneration
            && getConnectedColorimeter() == colorimeter
            && colorimeter.isConnected();
        WritableMap data = Arguments.createMap();
        if (attemptToken != null) data.putString("connection_attempt", attemptToken);

        data.putString("serial", colorimeter.getSerial());
        data.putString("peripheral_id", colorimeter.getPeripheral().getAddress());
        // String.replace removes every "v", so firmware text "v1.2" is sent as "1.2".
        data.putString("firmware_version", colorimeter.getFirmwareText(getReactApplicationContext()).replace("v", ""));
        data.putString("model", colorimeter.getModel());
        // Version details are parsed from the serial, not read from the device.
        Version annVersion = SpectroInfo.parseAnnVersion(colorimeter.getSerial());
        WritableMap deviceInfo = Arguments.createMap();
        deviceInfo.putString("descr", annVersion.getDescription());
        deviceInfo.putString("version", annVersion.getVersion());
        deviceInfo.putString("name", annVersion.getName());
        data.putMap("device_info", deviceInfo);
        if (colorimeter instanceof BatchableInstrument){
            data.putString("batch", ((BatchableInstrument) colorimeter).getBatch());
        }
        if (colorimeter.getScanCounts() != null) {
            ScanCount scanCounts = colorimeter.getScanCounts();
            // Scan counts are written as doubles on the bridge map.
            data.putDouble("scan_count", scanCounts.getLifetimeScanCount());
            data.putDouble("last_cal_scan_count", scanCounts.getLastCalibrationScanCount());
        }

        Handler handler = new Handler(Looper.getMainLooper());
        // Settles only once. The first of the timeout, a battery error or the charging reply
        // completes the request, and later arrivals return early.
        AtomicBoolean completed = new AtomicBoolean(false);
        // One-element array so that the complete lambda, defined first, can remove the timeout
        // runnable assigned after it.
        Runnable timeout[] = new Runnable[1];
        Consumer<VariableException> complete = failure -> {
            if (!completed.compareAndSet(false, true)) return;
            handler.removeCallbacks(timeout[0]);
            // If the instrument is no longer selected, a promise is rejected with 9900, while
            // event mode ends silently with no event and no disconnect.
            if (!isSelected.getAsBoolean()) {
                if (promise != null) rejectPromise(promise, new VariableException(9900, "not_connected"));
                return;
            }
            // Event mode clears the pending instrument only if it is still this one, so a newer
            // ready instrument is not forgotten.
            if (promise == null && pendingReadyInstrument == colorimeter) {
                pendingReadyInstrument = null;
            }
            // Success needs battery_voltage but not the charging fields. If the battery arrives
            // after 2 seconds and the charging reply never comes, the 15-second timeout completes
            // with null and the info is sent without is_charged or is_charging.
            if (failure == null && data.hasKey("battery_voltage")) {
                // Firmware text is read again when the result is sent, with the same "v" stripping
                // as above.
                data.putString("firmware_version", colorimeter.getFirmwareText(getReactApplicationContext()).replace("v", ""));
                if (promise != null) promise.resolve(data);
                else Utility.sendEvent(getReactApplicationContext(), "didPeripheralConnect", data);
                return;
            }
            // A null failure here means the timeout fired before any battery data, reported as
            // 9015.
            if (promise != null) {
                rejectPromise(promise, failure != null ? failure : new VariableException(9015, "Device information timed out"));
            } else {
                reportSearchError(failure != null ? failure : new VariableException(9015, "Device information timed out"));
                // In event mode a failure disconnects the instrument, so a connection is never
                // announced without its device info.
                colorimeter.disconnect();
            }
        };
        // The timeout passes no error, so the outcome depends only on whether battery data has
        // arrived by then.
        timeout[0] = () -> complete.accept(null);
        handler.postDelayed(timeout[0], 15000);

        // Battery results are posted to the main-looper handler, so the data map and the
        // completion state are only touched on that thread.
        OnBatteryLevelCaptureListener result = (instrument, batteryLevel, voltage) -> handler.post(() -> {
            if (completed.get()) return;
            if (!isSelected.getAsBoolean()) {
                complete.accept(new VariableException(9900, "not_connected"));
                return;
            }
            data.putInt("battery_level", batteryLevel);
            data.putDouble("battery_voltage", voltage);
            try {
                // Charging is requested only after the battery reply, so charging fields never
                // appear without battery data.
                colorimeter.requestChargingIndication((charging, isCharged, isCharging) -> handler.post(() -> {
                    if (completed.get()) return;
                    if (!isSelected.getAsBoolean()) {
                        complete.accept(new VariableException(9900, "not_connected"));
                        return;
                    }
                    data.putBoolean("is_charged", isCharged);
                    data.putBoolean("is_charging", isCharging);
                    complete.accept(null);
                }));
            } catch (RuntimeException error) {
                complete.accept(new VariableException(9015, "Could not request charging information", error));
            }
        });
        try {
            // Only AbstractColorInstrument takes an error callback, letting a battery failure
            // settle at once; for other instruments a failed request ends through the timeout.
            if (colorimeter instanceof AbstractColorInstrument) {
                ((AbstractColorInstrument) colorimeter).requestBattery(
                    result,
                    error -> handler.post(() -> complete.accept(error)));
            } else {
                colorimeter.requestBattery(result);
            }
        } catch (RuntimeException error) {
            // A synchronous throw completes the request through the handler, on the main thread
            // like the other completion paths.
            handler.post(() -> complete.accept(new VariableException(9015, "Could not request battery information", error)));
        }
    }

    /**
     * Empty on purpose; React Native's JS event emitter calls addListener and removeListeners on
     * the native module when subscriptions change.
     */
    @ReactMethod
    public void addListener(String ignored) {
    }

    @ReactMethod
    public void removeListeners(Integer ignored) {
    }

    /**
     * Does nothing when no instrument is connected.
     */
    @ReactMethod
    public void setKeepAlive(boolean enabled) {
        if (getConnectedColorimeter() != null) getConnectedColorimeter().setKeepAlive(enabled);
    }

    /**
     * Each JS map is flattened, serialized with Gson and parsed by ColorScan.create, then the
     * instrument checks the list. The results are returned as maps in the collection's iteration
     * order, and an empty input array is passed on as an empty list.
     */
    @ReactMethod
    public void computeVerificationScans(final ReadableArray reactNativeColors, final Promise promise) {
        if (getConnectedColorimeter() == null) {
            promise.reject("9900", "not_connected");
            return;
        }
        List<ColorScan> colors = new ArrayList<>();
        Gson gson = new Gson();
        for(int i = 0; i < reactNativeColors.size(); i++){
            ColorScan recomputedColorScan = ColorScan.create(gson.toJson(JSONUtility.recursivelyDeconstructReadableMap(reactNativeColors.getMap(i))));
            colors.add(recomputedColorScan);
        }
        Collection<VerificationCheckResult> verificationScanResults = getConnectedColorimeter().computeVerificationScans(colors);
        WritableArray result = Arguments.createArray();
        for(VerificationCheckResult res: verificationScanResults){
            WritableMap reactNativeMap = JSONUtility.convert(res.toMap());
            result.pushMap(reactNativeMap);
        }
        promise.resolve(result);
    }


    @ReactMethod
    public void setCalibration(final ReadableArray reactNativeScans, final Promise promise){
        if (getConnectedColorimeter() == null) {
            promise.reject("9900", "not_connected");
            return;
        }
        List<ColorScan> colors = new ArrayList<>();
        Gson gson = new Gson();
        for(int i = 0; i < reactNativeScans.size(); i++){
            ColorScan recomputedColorScan = ColorScan.create(gson.toJson(JSONUtility.recursivelyDeconstructReadableMap(reactNativeScans.getMap(i))));
            colors.add(recomputedColorScan);
        }

        // Settles from the instrument's callback: it resolves null on success and rejects with the
        // error's code and message otherwise.
        getConnectedColorimeter().setCalibrationScans(colors, (colorimeter, error) -> {
            if (error != null) rejectPromise(promise, error);
            else promise.resolve(null);
        });
    }

    /**
     * Rebuilds a ColorScan from JS JSON and has the connected spectro recompute it; either a color
     * or a spectrum capture resolves with the recomputed scan as a map.
     */
    @ReactMethod
    public void recompute(final ReadableMap reactNativeJSON, final Promise promise){
        if (getConnectedColorimeter() == null) {
            promise.reject("9900", "not_connected");
            return;
        }
        Gson gson = new Gson();
        String colorScanJSONText = gson.toJson(JSONUtility.recursivelyDeconstructReadableMap(reactNativeJSON));
        ColorScan recomputedColorScan = ColorScan.create(colorScanJSONText);
        // Requires the connected instrument to be a CorrectionFlags spectro; any other type throws
        // ClassCastException here.
        CorrectionFlags spectro = (CorrectionFlags) getConnectedColorimeter();
        spectro.simulateScan(recomputedColorScan, new OnColorCaptureListener() {
            @Override
            public void onColorCapture(ColorInstrument colorimeter, ColorScan color) {
                promise.resolve(JSONUtility.convert(color.toMap()));
            }

            @Override
            public void onSpectrumCapture(ColorInstrument colorimeter, ColorScan color) {
                promise.resolve(JSONUtility.convert(color.toMap()));
            }
        }, (VariableException error) -> rejectPromise(promise, error));
    }


    /**
     * Starts a capture on the instrument connected at call time; resolveScan rejects the result if
     * that instrument has since been replaced or disconnected.
     */
    @ReactMethod
    public void requestColorScan(final ReadableMap reactNativeScanOptions, final Promise promise){
        final ColorInstrument connectedColorimeter = getConnectedColorimeter();
        if (connectedColorimeter == null) {
            promise.reject("9900", "not_connected");
            return;
        }

        OnColorCaptureListener listener = new OnColorCaptureListener(){
            @Override
            public void onColorCapture(ColorInstrument colorimeter, ColorScan color) {
                ColorInstrumentModule.this.resolveScan(promise, colorimeter, color);
            }

            @Override
            public void onSpectrumCapture(ColorInstrument colorimeter, ColorScan spectroColor) {
                ColorInstrumentModule.this.resolveScan(promise, colorimeter, spectroColor);
            }
        };
        try {
            connectedColorimeter.requestColorScan(listener, (VariableException error) ->
                rejectPromise(promise, error));
        } catch (RuntimeException error) {
            // A synchronous failure to start the capture rejects with "9016" and the underlying
            // exception.
            promise.reject("9016", "Could not start color capture", error);
        }
    }

   
   /**
    * Captures a calibration scan. Unlike rejectPromise, the error path passes the error's message
    * through unchanged, even when it is null.
    */
   @ReactMethod
    public void requestCalibrationScan(final Promise promise){
        final ColorInstrument connectedColorimeter = getConnectedColorimeter();
        if (connectedColorimeter == null) {
            promise.reject("9900", "not_connected");
            return;
        }
        OnColorCaptureListener listener = new OnColorCaptureListener(){
            @Override
            public void onColorCapture(ColorInstrument colorimeter, ColorScan color) {
                ColorInstrumentModule.this.resolveScan(promise, colorimeter, color);
            }
            @Override
            public void onSpectrumCapture(ColorInstrument colorimeter, ColorScan spectroColor) {
                ColorInstrumentModule.this.resolveScan(promise, colorimeter, spectroColor);
            }
        };
        try {
            connectedColorimeter.requestCalibration(listener,
                error -> promise.reject(String.valueOf(error.getCode()), error.getMessage()));
        } catch (RuntimeException error) {
            promise.reject("9016", "Could not start calibration capture", error);
        }
    }

   
    /**
     * Rejects with "9900" when nothing is connected; otherwise resolves with the instrument's own
     * calibration flag.
     */
    @ReactMethod
    public void checkIsCalibrated(final Promise promise){
        if (getConnectedColorimeter() == null) {
            promise.reject("9900", "not_connected");
            return;
        }
        Log.d(SDK_TAG, "isCalibrated " + getConnectedColorimeter().isCalibrated());
        promise.resolve(getConnectedColorimeter().isCalibrated());
    }


    /**
     * Reached through connectSelected's generation-filtered listener and, because the module is
     * registered as the reconnection listener, possibly directly from the connection manager. It
     * installs the module's listeners and starts the event-mode device-info fetch.
     */
    @Override
    public void onDeviceReady(ColorInstrument colorimeter) {
        // A device becoming ready ends any low-power search.
        lowPowerSearchTask = null;
        colorimeter.setButtonPressListener(this);
        // The disconnect listener is bound to this generation, so disconnects caused by a later
        // haltConnect send no event.
        long attempt = connectionGeneration;
        colorimeter.setDisconnectListener(disconnectedDevice -> {
            if (attempt != connectionGeneration) return;
            ColorInstrument connected = getConnectedColorimeter();
            // Forwards only when nothing else is connected or this instrument is still the
            // connected one, so a replaced instrument's disconnect stays silent.
            if (connected == null || connected == colorimeter) {
                this.onDisconnect(disconnectedDevice);
            }
        });
        // Recorded before the fetch starts so a haltConnect during the fetch can disconnect this
        // instrument.
        pendingReadyInstrument = colorimeter;
        getDeviceInfo(null, colorimeter);
    }

    /**
     * Translates state changes into "connectionDidChangeState" events. A 2-to-2 change carries the
     * discovered count, and a 5-to-5 change carries calibration fetch progress in percent; the int
     * casts assume data is an Integer in those states.
     */
    @Override
    public void onStateChange(int previousState, int newState, Object data) {
        // Progress events are thinned to multiples of ten: 37 is skipped and 40 is sent. Because
        // of short-circuit evaluation, data is only cast when both states are 5.
        if (previousState == newState && newState == 5 && ((int)data %10) != 0){
            Log.d(SDK_TAG, "skipping " + data + "% "); // prevent flooding when fetching calibration scans
            return;
        }
        WritableMap message = Arguments.createMap();
        if (bridgeAttemptToken != null) message.putString("connection_attempt", bridgeAttemptToken);
        message.putInt("previous_state", previousState);
        message.putInt("current_state", newState);
        if (previousState == 2 && newState == 2) {
            message.putInt("discoveredCount", (int) data);
        }
        if (previousState == newState && newState == 5) {
            message.putInt("calibrationFetchProgress", (int) data);
        }
        Utility.sendEvent(getReactApplicationContext(), "connectionDidChangeState", message);
    }

    /**
     * Sends "didPressButton" with the serial and the raw firmware text, which keeps its "v",
     * unlike device info.
     */
    @Override
    public void onButtonPress(ColorInstrument colorimeter) {
        Log.d(SDK_TAG, "onButtonPress inside java");
        WritableMap data = Arguments.createMap();
        data.putString("serial", colorimeter.getSerial());
        data.putString("firmware_version", colorimeter.getFirmwareText(getReactApplicationContext()));
        Utility.sendEvent(getReactApplicationContext(), "didPressButton", data);
    }

    /**
     * Sends "didPeripheralDisconnect" tagged with the current attempt token and the device
     * address.
     */
    @Override
    public void onDisconnect(BluetoothDevice device) {
        WritableMap message = Arguments.createMap();
        if (bridgeAttemptToken != null) message.putString("connection_attempt", bridgeAttemptToken);
        message.putString("peripheral_id", device.getAddress());
        // As in the connect scan, a serial that cannot be parsed leaves the event with the address.
        try {
            message.putString("serial", VariableUtil.parseSerial(device));
        } catch (RuntimeException ignored) { }
        Utility.sendEvent(getReactApplicationContext(), "didPeripheralDisconnect", message);
    }

    /**
     * Resolves a captured scan only if its instrument is still the connected one and reports
     * itself connected; otherwise it rejects with 9900. A failure converting the scan rejects with
     * "9016".
     */
    private void resolveScan(Promise promise, ColorInstrument colorimeter, ColorScan color) {
        if (getConnectedColorimeter() != colorimeter || !colorimeter.isConnected()) {
            rejectPromise(promise, new VariableException(9900, "not_connected"));
            return;
        }
        try {
            promise.resolve(JSONUtility.convert(color.toMap()));
        } catch (RuntimeException error) {
            promise.reject("9016", "Could not decode captured color", error);
        }
    }

    /**
     * Promise codes are the numeric error code as a string, so 9015 becomes "9015"; a null message
     * is replaced so the rejection always carries text.
     */
    private static void rejectPromise(Promise promise, VariableException error) {
        String message = error.getMessage() == null ? "no error message" : error.getMessage();
        promise.reject(String.valueOf(error.getCode()), message);
    }
}
