package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.controllers.BlueGeckoController;

/** Every accepted platform connection-state callback, before BlueGeckoController acts on it. */
public class InternalConnectionStateChangedEvent {
    private final BluetoothDevice device;
    private final int newState;
    private final int status;
    private final BlueGeckoController controller;

    public InternalConnectionStateChangedEvent(BluetoothDevice device, int newState, int status, BlueGeckoController controller) {
        this.device = device;
        this.newState = newState;
        this.status = status;
        this.controller = controller;
    }

    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    public int getNewState() {
        return newState;
    }

    public int getStatus() {
        return status;
    }

    public BlueGeckoController getController() {
        return controller;
    }

    @Override
    public String toString() {
        return "InternalConnectionStateChangedEvent{" + device.getAddress() + ", state=" + newState + ", status=" + status + "}";
    }
}
