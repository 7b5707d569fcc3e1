/*
 * Resolves an instrument's calibration package on a background executor. fetchCalibrationData
 * first reuses an installed package, and when that fails it downloads one. downloadCalibration
 * always installs a package. An install downloads the package, self-tests every calibration space,
 * stores the metadata in Realm, and only then deletes older package files. Installs for the same
 * serial are serialized by a per-serial lock.
 */
package com.welnemex.bluetooth;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;
import com.welnemex.RealmManager;
import com.welnemex.bluetooth.spectro.CalibrationAssets;
import com.welnemex.bluetooth.spectro.CompiledPredictionRuntime;
import com.welnemex.bluetooth.spectro.SpectroPredictor;
import com.welnemex.util.ProgressListener;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

/** Gets an instrument's calibration package onto the device and its record into Realm. */
public class ColorScanUtility {
    /** One install at a time per instrument, so two installs never remove each other's files. */
    private static final Map<String, Object> LOCKS = new ConcurrentHashMap<>();

    /**
     * The instrument's calibration record: the installed package when SpectroPredictor.verifyInstalled
     * accepts it (after moving a legacy cache into place), else a fresh download. Completes
     * exceptionally (IOException cause) when no package can be had.
     */
    public static CompletableFuture<CalibrationData> fetchCalibrationData(Context ctx, String deviceId, ProgressListener onProgress) {
        // Runs on AbstractColorInstrument.WORKER, so Realm access, file checks and network work
        // stay off the caller's thread.
        return CompletableFuture.supplyAsync(() -> {
            // Migrates the legacy cache first, so a migrated package can pass the installed check
            // just below.
            SpectroPredictor.migrateLegacyCache(ctx, deviceId);
            CalibrationData stored = load(deviceId);
            if (stored != null && SpectroPredictor.verifyInstalled(ctx, deviceId, stored)) {
                Log.d("Variable-SDK", "calibration package for " + deviceId + " is installed");
                // Reports 100 when no download is needed, so listeners see completion on both
                // paths.
                onProgress.onProgress(100);
                return stored;
            }
            try {
                SpectroPredictor.downloadPackage(ctx, deviceId, onProgress);
            } catch (IOException e) {
                // supplyAsync passes a CompletionException through as-is, so the future fails with
                // the IOException as its cause.
                throw new CompletionException(e);
            }
            // Reads the record back from Realm, which yields null if the download stored none.
            return load(deviceId);
        }, AbstractColorInstrument.WORKER);
    }

    /**
     * Downloads, self-tests and installs the package of deviceName and stores its metadata; the
     * future completes with the stored record.
     */
    public static CompletableFuture<CalibrationData> downloadCalibration(Context ctx, String deviceName, ProgressListener l) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return install(ctx, deviceName, l);
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        }, AbstractColorInstrument.WORKER);
    }

    private static CalibrationData install(Context ctx, String serial, ProgressListener l) throws IOException {
        // One lock object per serial. Entries are never removed, so the map holds one object for
        // each serial ever installed.
        synchronized (LOCKS.computeIfAbsent(serial, key -> new Object())) {
            JsonObject metadata = SpectroPredictor.fetchCalibration(ctx, serial, l, call -> { }, () -> false);
            File packageDir = SpectroPredictor.getModelDir(ctx, serial);
            // The first model entry of ann_structure decides the install directory. For example, a
            // _local_file of v3/model_a.bin gives packageDir/v3. An empty ann_structure throws
            // NoSuchElementException here.
            String local = metadata.getAsJsonObject("ann_structure").entrySet().iterator().next()
                    .getValue().getAsJsonObject().get("_local_file").getAsString();
            File installed = new File(packageDir, local).getParentFile();
            try {
                // Every calibration space is self-tested before anything is stored. On failure the
                // record is not changed, and older package directories are still on disk, because
                // cleanup only follows a successful store.
                for (SpectroPredictor.CalibrationInfo space : SpectroInfo.parseCalibrationInfos(metadata)) {
                    space.runSelfTest();
                }
            } catch (RuntimeException e) {
                CalibrationAssets.deleteRecursively(installed);
                throw new IOException("Calibration self-test failed for " + serial, e);
            }
            CalibrationData data = store(serial, metadata);
            // Earlier packages, and files a legacy cache left at the top, are no longer referenced.
            File[] old = packageDir.listFiles();
            // listFiles returns null when the directory is missing or unreadable, and that case is
            // treated as empty.
            for (File file : old == null ? new File[0] : old) {
                if (!file.equals(installed)) CalibrationAssets.deleteRecursively(file);
            }
            // Requested only after the new record is stored and the old files are gone.
            CompiledPredictionRuntime.shared().requestClear();
            Log.d("Variable-SDK", "installed calibration package for " + serial + " in " + installed.getName());
            return data;
        }
    }

    /** Replaces the package metadata of serial's record, keeping what was read from the instrument. */
    private static CalibrationData store(String serial, JsonObject metadata) {
        // Closed when the block ends, so the record is reloaded afterwards as a detached copy.
        try (Realm realm = Realm.getInstance(RealmManager.getRealmConfiguration())) {
            realm.executeTransaction(r -> {
                CalibrationData stored = r.where(CalibrationData.class).equalTo("serialNumber", serial).findFirst();
                // An existing row gets only its metadata replaced, so values read from the
                // instrument and the scan counts survive a reinstall.
                if (stored != null) stored.setMetadata(metadata);
                else r.copyToRealmOrUpdate(new CalibrationData(serial, metadata));
            });
        }
        return load(serial);
    }

    /** A detached copy of serial's record, or null. */
    static CalibrationData load(String serial) {
        try (Realm realm = Realm.getInstance(RealmManager.getRealmConfiguration())) {
            CalibrationData data = realm.where(CalibrationData.class).equalTo("serialNumber", serial).findFirst();
            // copyFromRealm detaches the object, so it stays usable after the Realm closes at the
            // end of the try block.
            return data == null ? null : realm.copyFromRealm(data);
        }
    }
}
