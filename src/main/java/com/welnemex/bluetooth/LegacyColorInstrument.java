/*
 * Bluetooth color instrument that adds nothing to BaseColorInstrument and only forwards the
 * peripheral and service to its constructor.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.controllers.BluetoothLeService;

public class LegacyColorInstrument extends BaseColorInstrument {

    public LegacyColorInstrument(BluetoothDevice peripheral, BluetoothLeService bluetoothLe) {
        super(peripheral, bluetoothLe);
    }

}
