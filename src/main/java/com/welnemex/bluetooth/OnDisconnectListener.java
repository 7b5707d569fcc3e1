/*
 * Callback set through setDisconnectListener that is told which Bluetooth device disconnected.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface OnDisconnectListener {
  void onDisconnect(BluetoothDevice device);
}
