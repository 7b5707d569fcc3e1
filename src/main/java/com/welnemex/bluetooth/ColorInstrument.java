/*
 * Lists the operations a connected colour instrument offers: link control, device info, battery
 * and charging queries, scans, calibration and verification. Most results come back asynchronously
 * through the listener interfaces passed in.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.welnemex.color.ColorScan;
import com.welnemex.error.OnErrorListener;

import java.util.Collection;
import java.util.List;

public interface ColorInstrument {
  void disconnect();

  void setDisconnectListener(OnDisconnectListener listener);

  void setButtonPressListener(OnButtonPressListener listener);

  boolean isConnected();

  String getSerial();

  BluetoothDevice getPeripheral();

  String getFirmwareText(Context context);

  String getModel();

  ScanCount getScanCounts();

  /**
   * The answer arrives through the listener rather than as a return value.
   */
  void requestChargingIndication(OnChargingIndicationListener listener);

  void requestBattery(OnBatteryLevelCaptureListener listener);

  void setKeepAlive(boolean enabled);

  /** Raw Collection (of VerificationCheckResult): implementations narrow it to their own element type. */
  @SuppressWarnings("rawtypes")
  <T extends ColorScan> Collection computeVerificationScans(Collection<T> scans);

  /**
   * The outcome arrives through OnCalibrationResultListener, whose error is null on success.
   */
  void setCalibrationScans(List<ColorScan> scans, OnCalibrationResultListener listener);

  /**
   * The scan result arrives through listener, and failures arrive through errorListener.
   */
  void requestColorScan(OnColorCaptureListener listener, OnErrorListener errorListener);

  void requestCalibration(OnColorCaptureListener listener, OnErrorListener errorListener);

  boolean isCalibrated();

  int getCalibrationScanCount();
}
