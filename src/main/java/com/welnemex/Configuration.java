/*
 * Holds the settings an SDK instance is built from: the application Context and the calibration
 * server base URL.
 */
package com.welnemex;

import android.content.Context;

/** The SDK's settings: the application Context and the calibration server's base URL. */
public class Configuration {
    private final Context applicationContext;
    private final String calibrationBaseUrl;

    public Configuration(Context applicationContext, String calibrationBaseUrl) {
        // Stores the application Context when there is one, so two inits from different activities
        // hold the same Context and VariableColorModule.init's reference comparison sees them as
        // equal.
        this.applicationContext = applicationContext.getApplicationContext() != null
            ? applicationContext.getApplicationContext() : applicationContext;
        this.calibrationBaseUrl = calibrationBaseUrl;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public String getCalibrationBaseUrl() {
        return calibrationBaseUrl;
    }
}
