/*
 * Wraps a ConnectionStateChangedEvent built from the same arguments and exposes it as the public
 * final field state, so internal subscribers use the same getters.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.controllers.BlueGeckoController;

/**
 * Every accepted platform connection-state callback, before BlueGeckoController acts on it. It
 * carries what ConnectionStateChangedEvent carries, under a type of its own, so subscribers of the
 * public event only see the states the controller settles on.
 */
public class InternalConnectionStateChangedEvent {
    public final ConnectionStateChangedEvent state;

    public InternalConnectionStateChangedEvent(BluetoothDevice device, int newState, int status, BlueGeckoController controller) {
        // The wrapped event is built here, so both event types read and print the same way.
        this.state = new ConnectionStateChangedEvent(device, newState, status, controller);
    }
}
