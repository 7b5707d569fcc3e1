/*
 * Deletes the diagnostics directory that older SDK versions kept under the app's files dir, on a
 * daemon thread so callers return at once and the thread never keeps the process alive.
 */
package com.welnemex;

import android.content.Context;
import android.util.Log;

import com.welnemex.bluetooth.spectro.CalibrationAssets;

import java.io.File;

/**
 * Removes the diagnostics folder that older SDK versions left under the app's files dir, on a
 * background thread so that module start-up never waits on disk work.
 */
final class LegacyDiagnosticCleanup {
    static final String LEGACY_DIR = "variable_diagnostics";

    private LegacyDiagnosticCleanup() {
    }

    static void schedule(Context context) {
        // The path is fixed before the thread starts, so the thread never touches the Context.
        File legacy = new File(context.getApplicationContext().getFilesDir(), LEGACY_DIR);
        Thread thread = new Thread(() -> {
            CalibrationAssets.deleteRecursively(legacy);
            // Deletion failures are only logged; nothing is reported to the caller.
            if (legacy.exists()) Log.w(ColorInstrumentModule.SDK_TAG, "could not remove " + legacy);
        }, "legacy-diagnostic-cleanup");
        thread.setDaemon(true);
        thread.start();
    }
}
