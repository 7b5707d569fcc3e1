/*
 * Provides the JavaScript init call that creates the shared SDK instance other modules read
 * through Variable.instance(). init rejects a missing or empty calibration URL, keeps the current
 * instance when the Context and URL are unchanged, and otherwise replaces it, detaching the old
 * connection manager from the EventBus first.
 */
package com.welnemex;

import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

/**
 * Initializes the SDK from JavaScript. Until init resolves, VariableColorModule.variable is null
 * and every ColorInstrumentModule job answers error 10 "sdk-not-initialized".
 */
public class VariableColorModule extends ReactContextBaseJavaModule {
    /**
     * Static and volatile, so every module instance and thread sees the same SDK, or null before
     * the first successful init.
     */
    static volatile Variable variable;

    public VariableColorModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "VariableColor";
    }

    /** options: "calibration_url", the calibration server's base URL (required). */
    @ReactMethod
    public void init(ReadableMap options, Promise promise) {
        // A missing options map, a missing key, or an empty string all lead to the "11" rejection.
        String url = options != null && options.hasKey("calibration_url") ? options.getString("calibration_url") : null;
        if (url == null || url.isEmpty()) {
            promise.reject("11", "calibration_url-missing");
            return;
        }
        Configuration configuration = new Configuration(getReactApplicationContext(), url);
        // Read once, so the comparison and the replacement use the same instance.
        Variable current = variable;
        // A repeated init with the same settings keeps the SDK and its connections (a JS reload).
        if (current == null || current.getConfiguration().getApplicationContext() != configuration.getApplicationContext()
                || !Objects.equals(current.getConfiguration().getCalibrationBaseUrl(), url)) {
            // The SDK it replaces stops hearing connection events.
            if (current != null) EventBus.getDefault().unregister(current.getConnectionManager());
            // For example init with URL A, then A again, keeps one SDK; a later init with URL B
            // replaces it.
            variable = new Variable(configuration);
            Log.d(ColorInstrumentModule.SDK_TAG, "sdk initialized with calibration server " + url);
        }
        // Resolves with null whether the SDK was kept or replaced.
        promise.resolve(null);
    }
}
