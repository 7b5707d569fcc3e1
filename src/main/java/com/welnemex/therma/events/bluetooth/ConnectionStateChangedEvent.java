/*
 * A record of one connection milestone for a device: the state it reached and the status that came
 * with it, both kept as the raw numbers given.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.controllers.BlueGeckoController;

/**
 * A connection milestone from BlueGeckoController: STATE_CONNECTED (2), setup ready (6, with
 * GATT_SUCCESS), or a terminal state (STATE_DISCONNECTED or -1) whose status is the reason.
 */
public class ConnectionStateChangedEvent {
    private final BluetoothDevice device;
    private final int newState;
    private final int status;

    public ConnectionStateChangedEvent(BluetoothDevice device, int newState, int status, BlueGeckoController controller) {
        this.device = device;
        this.newState = newState;
        this.status = status;
    }

    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    /**
     * Besides the platform's own states, 6 and -1 can appear here.
     */
    public int getNewState() {
        return newState;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Used for logging; it prints the device address with the raw state and status numbers.
     */
    @Override
    public String toString() {
        return "ConnectionStateChangedEvent{" + device.getAddress() + ", state=" + newState + ", status=" + status + "}";
    }
}
