/*
 * Persists one instrument's calibration state as a Realm row keyed by serial number. Arrays and
 * the metadata document are stored as strings, and each getter parses them into new objects. The
 * package-private setters each own a separate slice of the row: setMetadata covers only the
 * metadata and device name, setCalibration only the values read from the instrument, and
 * setScanCounts only the counts. Because of this split, installing a new package leaves the
 * instrument's readings in place.
 */
package com.welnemex.bluetooth;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnemex.color.GlossMeasurement;
import com.welnemex.color.UVMeasurement;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * What the SDK keeps per instrument: the installed calibration package's metadata (info_v2.json
 * with each model's _local_file), the calibration white's sense values, gloss and UV read from or
 * written to the instrument, and the scan counts they belong to. Arrays are stored as JSON text,
 * as Realm stores no float arrays.
 */
public class CalibrationData extends RealmObject {
    /**
     * Shared and stateless, so every instance serializes the same way.
     */
    private static final Gson GSON = new Gson();

    /**
     * Unique key, so copyToRealmOrUpdate replaces the existing row for the same serial instead of
     * adding a second one.
     */
    @PrimaryKey
    private String serialNumber;
    private String deviceName;
    private String metadata;
    private String senseValues;
    private String ambientSense;
    private Float ambientGloss;
    private Float rawGloss;
    private String uv;
    /**
     * -1 marks a count that setScanCounts has not yet set; both counts start that way.
     */
    private int lifetimeScanCount = -1;
    private int lastCalibrationScanCount = -1;
    private boolean fieldCalibrated;

    public CalibrationData() {
    }

    /**
     * Goes through setMetadata so deviceName is derived the same way as on a later package
     * replacement.
     */
    CalibrationData(String serialNumber, JsonObject metadata) {
        this.serialNumber = serialNumber;
        setMetadata(metadata);
    }

    public String getDeviceId() {
        return serialNumber;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /** The package metadata the predictions run on; the same document as getCalibrationMetadata. */
    public JsonObject getInfo() {
        return getCalibrationMetadata();
    }

    /** info_v2.json as installed, with the injected _local_file entries; a fresh copy per call. */
    public JsonObject getCalibrationMetadata() {
        // Parses the string again on every call, so changes to the returned object never reach the
        // stored row.
        return metadata == null ? null : JsonParser.parseString(metadata).getAsJsonObject();
    }

    /** The calibration white's sense values, or null before they were read from the instrument. */
    public float[] getSenseValues() {
        return senseValues == null ? null : GSON.fromJson(senseValues, float[].class);
    }

    public GlossMeasurement getGloss() {
        // Returns null only when neither ambient sense nor raw gloss was stored; either field, and
        // ambientGloss, can still be null inside a returned measurement.
        if (ambientSense == null && rawGloss == null) return null;
        float[] ambient = ambientSense == null ? null : GSON.fromJson(ambientSense, float[].class);
        return new GlossMeasurement("calibration", ambient, ambientGloss, rawGloss, 0);
    }

    public UVMeasurement getUv() {
        return uv == null ? null : new UVMeasurement(GSON.fromJson(uv, int[].class));
    }

    public boolean isFieldCalibrated() {
        return fieldCalibrated;
    }

    int getLifetimeScanCount() {
        return lifetimeScanCount;
    }

    int getLastCalibrationScanCount() {
        return lastCalibrationScanCount;
    }

    void setScanCounts(int lifetime, int lastCalibration) {
        this.lifetimeScanCount = lifetime;
        this.lastCalibrationScanCount = lastCalibration;
    }

    void setCalibration(float[] senseValues, GlossMeasurement gloss, int[] uv, boolean fieldCalibrated) {
        // Each array is stored as JSON text, and a null input clears the matching field.
        this.senseValues = senseValues == null ? null : GSON.toJson(senseValues);
        // Ambient sense becomes null when either the measurement or its ambient sense is null, and
        // getGloss then passes null through.
        this.ambientSense = gloss == null || gloss.getAmbientSense() == null ? null : GSON.toJson(gloss.getAmbientSense());
        this.ambientGloss = gloss == null ? null : gloss.getAmbientGloss();
        this.rawGloss = gloss == null ? null : gloss.getRawGloss();
        this.uv = uv == null ? null : GSON.toJson(uv);
        this.fieldCalibrated = fieldCalibrated;
    }

    /** Keeps what was read from the instrument when a new package replaces the metadata. */
    void setMetadata(JsonObject metadata) {
        // metadata must be non-null. Sense values, gloss, UV, counts and the field-calibrated flag
        // are left untouched.
        this.metadata = metadata.toString();
        // Falls back to the serial number when the document has no device_name, so deviceName is
        // never left unset after a call.
        this.deviceName = metadata.has("device_name") ? metadata.get("device_name").getAsString() : serialNumber;
    }
}
