/*
 * Pairs the progress reports of one connection attempt with the single ready callback that ends
 * it.
 */
package com.welnemex.bluetooth;

/**
 * Connection progress of one attempt. States (see ConnectionManager): 0 disconnected, 1 connecting,
 * 2 connected and discovering services, 3 setup ready, 4 reading device info, 5 fetching
 * calibration ((5,5,percent) repeats with the download progress), 6 initialized.
 */
public interface DeviceConnectionListener {
  /**
   * data carries the download percent in the repeated state-5 reports; ConnectionManager's own
   * transitions pass null.
   */
  void onStateChange(int previousState, int newState, Object data);

  void onDeviceReady(ColorInstrument colorimeter);
}
