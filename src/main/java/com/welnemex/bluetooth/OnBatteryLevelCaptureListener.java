/*
 * Callback that requestBattery answers through, passing along the instrument it asked.
 */
package com.welnemex.bluetooth;

/** Receives a battery reading: charge level in percent and the cell voltage in volts. */
public interface OnBatteryLevelCaptureListener {
  void onBatteryLevelCapture(ColorInstrument instrument, int batteryLevel, float voltage);
}
