/*
 * Queued connection request for one device, carrying the context the owning controller connects
 * through. It holds no other state.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

public class ConnectionOperation extends Operation {
    private final Context appContext;

    public ConnectionOperation(BluetoothDevice device, Context appContext) {
        super(device);
        this.appContext = appContext;
    }

    public Context getAppContext() {
        return appContext;
    }
}
