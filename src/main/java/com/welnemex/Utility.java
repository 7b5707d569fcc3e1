/*
 * Sends named events to JavaScript through React Native's device event emitter, logging each event
 * name first.
 */
package com.welnemex;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

final class Utility {
    private Utility() {
    }

    /** Emits a JavaScript event (didError, didDiscoverPeripheral, ...) through the device event emitter. */
    static void sendEvent(ReactApplicationContext reactContext, String eventName, WritableMap data) {
        Log.d(ColorInstrumentModule.SDK_TAG, "event " + eventName);
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, data);
    }
}
