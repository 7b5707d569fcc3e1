/*
 * Looks for one Bluetooth address with a low-power LE scan filtered on it, stops the scan at the
 * first match and connects that device, passing state changes and readiness to the module. The
 * running flag is the single switch: whichever of ready, failure or cancel happens first clears
 * it, and later callbacks and failures are then ignored. Failures go to the module's
 * reportSearchError, and cancel also stops a connect that has started.
 */
package com.welnemex;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.welnemex.bluetooth.ColorInstrument;
import com.welnemex.bluetooth.ConnectionManager;
import com.welnemex.bluetooth.DeviceConnectionListener;
import com.welnemex.error.BluetoothDiscoveryException;
import com.welnemex.error.VariableException;

import java.util.Collections;

/**
 * Searches for one address with a low-power LE scan, then connects it with the module as the
 * connection listener. It runs from start until the instrument is ready, the search or connect
 * fails (reported through the module's didError), or it is cancelled.
 */
public class LowPowerSearchAndConnect {
  private final ColorInstrumentModule module;
  private final String bluetoothAddress;
  private final ConnectionManager connectionManager;
  /**
   * Set at construction and cleared exactly once by whichever of ready, fail or cancel comes
   * first.
   */
  private volatile boolean running = true;
  /**
   * Marks that the connection manager has been asked to connect, so cancel knows to stop it.
   */
  private volatile boolean connecting;
  private BluetoothLeScanner scanner;
  /**
   * The active scan callback; cleared by stopScan, which lets late results from an old callback be
   * ignored.
   */
  private ScanCallback callback;

  private LowPowerSearchAndConnect(ColorInstrumentModule module, String bluetoothAddress) {
    this.module = module;
    this.bluetoothAddress = bluetoothAddress;
    this.connectionManager = Variable.instance().getConnectionManager();
  }

  public static LowPowerSearchAndConnect start(ColorInstrumentModule module, String bluetoothAddress) {
    LowPowerSearchAndConnect task = new LowPowerSearchAndConnect(module, bluetoothAddress);
    // The search starts before the task is returned; if Bluetooth is missing or off, the failure
    // is already reported and isRunning is false when start returns.
    task.search();
    return task;
  }

  public boolean isRunning() {
    return running;
  }

  public String getBluetoothAddress() {
    return bluetoothAddress;
  }

  /** Stops the search, and the connect it started if that is not ready yet. */
  public void cancel() {
    if (!running) return;
    running = false;
    stopScan();
    if (connecting) connectionManager.multiConnectStop();
  }

  private void search() {
    Context context = connectionManager.getApplicationContext();
    BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
    // Checks run in order: no adapter, then Bluetooth off or no LE scanner, then, on Android 12
    // and later, no BLUETOOTH_SCAN permission; the first that applies is the reported error.
    if (adapter == null) {
      fail(VariableException.BLUETOOTH_ADAPTER_MISSING);
    } else if (!adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
      fail(VariableException.BLUETOOTH_DISABLED);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
      fail(VariableException.MISSING_ANDROID_PERMISSION);
    } else {
      scanner = adapter.getBluetoothLeScanner();
      callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
          // Ignores callbacks from a scan that is no longer current, after the task stopped, or
          // from any other address.
          if (callback != this || !running || !bluetoothAddress.equals(result.getDevice().getAddress())) return;
          // The scan is stopped before connecting, so a second result for the same device cannot
          // start a second connect.
          stopScan();
          connect(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
          if (callback != this || !running) return;
          // Cleared before failing, since the scan has already ended and stopScan then has nothing
          // to stop.
          callback = null;
          fail(new BluetoothDiscoveryException(errorCode));
        }
      };
      ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
      ScanFilter filter = new ScanFilter.Builder().setDeviceAddress(bluetoothAddress).build();
      scanner.startScan(Collections.singletonList(filter), settings, callback);
    }
  }

  private void connect(ScanResult result) {
    Log.d(ColorInstrumentModule.SDK_TAG, "low power search found " + bluetoothAddress + ", connecting");
    connecting = true;
    connectionManager.connect(result.getDevice(), new DeviceConnectionListener() {
      @Override
      public void onStateChange(int previousState, int newState, Object data) {
        // State changes after a cancel or failure are not passed to the module.
        if (running) module.onStateChange(previousState, newState, data);
      }

      @Override
      public void onDeviceReady(ColorInstrument colorimeter) {
        if (!running) return;
        // Cleared before the module hears of the instrument, so a cancel arriving later does
        // nothing.
        running = false;
        module.onDeviceReady(colorimeter);
      }
    }, this::fail);
  }

  private void fail(VariableException error) {
    if (!running) return;
    running = false;
    module.reportSearchError(error);
  }

  private void stopScan() {
    // Reads and clears the callback first, so a repeated stop is a no-op.
    ScanCallback active = callback;
    callback = null;
    if (active == null) return;
    try {
      scanner.stopScan(active);
    } catch (RuntimeException e) {
      Log.d(ColorInstrumentModule.SDK_TAG, "scanner already unavailable during stop");
    }
  }
}
