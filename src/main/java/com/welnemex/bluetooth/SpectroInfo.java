/*
 * Turns a calibration package's JSON into SpectroPredictor.CalibrationInfo output spaces, and
 * keeps each instrument's stored CalibrationData, keyed by serial, in step with the device.
 * parseCalibrationInfos is the base of every lookup. The native-space, reference curve, reference
 * gloss and validation paths all re-parse the package and walk its spaces in package order.
 * saveCalibrationSenseValues derives its field flag from the last calibration count that
 * updateScanCounts stores, so the counts should be updated first. Both go through write, which
 * opens a Realm per call and applies the change to the caller's object and the stored record in
 * one transaction.
 */
package com.welnemex.bluetooth;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.RealmManager;
import com.welnemex.bluetooth.spectro.SpectroPredictor;
import com.welnemex.color.GlossMeasurement;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.util.Version;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Reads a calibration package's metadata (info_v2.json) and keeps an instrument's calibration
 * record up to date.
 */
public class SpectroInfo {

    /**
     * The model version of the package installed for serial (info_v2.json "ann_version": name,
     * version, description); all null when nothing is installed for it.
     */
    public static Version parseAnnVersion(String serial) {
        // The Realm is opened and closed per call. Everything needed is read inside the try block,
        // since Realm objects are unusable once their instance is closed.
        try (Realm realm = Realm.getInstance(RealmManager.getRealmConfiguration())) {
            CalibrationData data = realm.where(CalibrationData.class).equalTo("serialNumber", serial).findFirst();
            JsonObject info = data == null ? null : data.getInfo();
            // A package without ann_version yields an empty object, so each of the three lookups
            // below returns null.
            JsonObject version = info == null || !info.has("ann_version") ? new JsonObject() : info.getAsJsonObject("ann_version");
            return new Version(string(version, "name"), string(version, "version"), string(version, "description"));
        }
    }

    private static String string(JsonObject json, String key) {
        // A key holding JSON null gives null rather than the text "null"; other primitives are
        // converted by getAsString.
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    /** The reference curve of a tile ("white", "green", "blue", ...) from the first native space that has it. */
    public static SpectralCurve getReferenceCurve(String name, JsonObject info) {
        // Each call re-parses the package. The first space in package order that has the name
        // wins: if spaces A and B both hold "white", A's curve is returned.
        for (SpectroPredictor.CalibrationInfo space : getNativeSpaces(info)) {
            SpectralCurve curve = space.getSpectralCurve(name);
            if (curve != null) return curve;
        }
        // A missing curve is an error here, whereas getReferenceGloss returns null instead.
        throw new IllegalArgumentException("calibration package has no reference curve '" + name + "'");
    }

    /**
     * The reference gloss of a tile, stored as "&lt;tile&gt;_gloss" in a native space's verification
     * data; "white" and "white_gloss" name the same value. Null when the package has none.
     */
    public static Float getReferenceGloss(String name, JsonObject info) {
        // "white" becomes "white_gloss", and "white_gloss" stays as it is.
        String key = name.endsWith("_gloss") ? name : name + "_gloss";
        for (SpectroPredictor.CalibrationInfo space : getNativeSpaces(info)) {
            double[] values = space.getVerificationValues(key);
            // Only the first value of the gloss array is used. An empty array counts as absent and
            // the search moves on to the next space.
            if (values != null && values.length > 0) return (float) values[0];
        }
        return null;
    }

    /** The colour of the tile's reference curve. */
    public static LabColor getReferenceLab(String name, Illuminants illuminant, Observer observer, JsonObject info) {
        // Throws through getReferenceCurve when no native space has the tile.
        return getReferenceCurve(name, info).toLab(illuminant, observer);
    }

    /**
     * Stores the instrument's scan counts; true when the stored calibration sense values must be
     * read (again) from the instrument: there are none, or it was calibrated since they were read.
     */
    public static boolean updateScanCounts(CalibrationData data, ScanCount counts) {
        // Compared before the write below overwrites the stored count. For example, stored 12 and
        // instrument 15 gives stale, and the record then holds 15.
        boolean stale = data.getSenseValues() == null
                || data.getLastCalibrationScanCount() != counts.getLastCalibrationScanCount();
        write(data, d -> d.setScanCounts(counts.getLifetimeScanCount(), counts.getLastCalibrationScanCount()));
        return stale;
    }

    /**
     * Stores the instrument's calibration white. An instrument calibrated in the field has a last
     * calibration scan count above 0 (the factory calibration is at 0), so saving after a field
     * calibration, or reading its values back later, marks the record field-calibrated.
     */
    public static void saveCalibrationSenseValues(CalibrationData data, float[] senseValues, GlossMeasurement gloss, int[] uv) {
        // A count of 0 stores field=false and 37 stores true. The count is the one already on
        // data, as updateScanCounts left it.
        boolean field = data.getLastCalibrationScanCount() > 0;
        write(data, d -> d.setCalibration(senseValues, gloss, uv, field));
    }

    /** Applies change to data and to the stored record, in one write transaction. */
    private static void write(CalibrationData data, Consumer<CalibrationData> change) {
        try (Realm realm = Realm.getInstance(RealmManager.getRealmConfiguration())) {
            // The change runs inside the transaction because Realm only allows managed objects to
            // be modified inside a write transaction.
            realm.executeTransaction(r -> {
                change.accept(data);
                // The record's device id is matched against serialNumber, the same key
                // parseAnnVersion uses.
                CalibrationData stored = r.where(CalibrationData.class).equalTo("serialNumber", data.getDeviceId()).findFirst();
                // An unsaved record is copied in with the change already applied. A managed record
                // that is the same object was already changed. A separate copy with the same
                // serial receives the change too, so the caller's object and the stored record
                // agree.
                if (stored == null) r.copyToRealmOrUpdate(data);
                else if (stored != data) change.accept(stored);
            });
        }
    }

    /** The native spectral spaces, in package order. */
    public static List<SpectroPredictor.CalibrationInfo> getNativeSpaces(JsonObject info) {
        // Filters the full list instead of parsing only native entries, so the positions follow
        // output_spaces.
        return parseCalibrationInfos(info).stream()
                .filter(SpectroPredictor.CalibrationInfo::isNative)
                .collect(Collectors.toList());
    }

    /** Every output space, native ones included. */
    public static List<SpectroPredictor.CalibrationInfo> getOutputSpaces(JsonObject info) {
        return parseCalibrationInfos(info);
    }

    /** One CalibrationInfo per entry of "output_spaces", sharing the package's ann_structure. */
    public static List<SpectroPredictor.CalibrationInfo> parseCalibrationInfos(JsonObject json) {
        // A package without serial or output_spaces fails here with an exception. Every space gets
        // the same serial and the same ann_structure object.
        String serial = json.get("serial").getAsString();
        JsonObject annStructure = json.getAsJsonObject("ann_structure");
        List<SpectroPredictor.CalibrationInfo> spaces = new ArrayList<>();
        for (JsonElement element : json.getAsJsonArray("output_spaces")) {
            JsonObject space = element.getAsJsonObject();
            spaces.add(new SpectroPredictor.CalibrationInfo(serial, space.get("type").getAsString(), space, annStructure));
        }
        return spaces;
    }

    /** The first native space with a spectral output. */
    public static Optional<SpectroPredictor.CalibrationInfo> findNativeOutputSpace(JsonObject json) {
        // Differs from getNativeSpaces by also requiring a spectral output. The Optional is empty
        // when no native space is a spectrum.
        return parseCalibrationInfos(json).stream()
                .filter(space -> space.isNative() && space.isSpectrum())
                .findFirst();
    }

    /**
     * Checks what predictions need beyond CalibrationAssets.loadMetadata: a known output form per
     * space (spectrum with start/step, lab with a known illuminant/observer, or gloss), native
     * spaces that are spectra, LED adjustments that name a model of the order, white correction
     * data covering the adjusted model, and reference curves as long as the spectrum.
     */
    public static void validate(JsonObject metadata) {
        JsonObject structure = metadata.getAsJsonObject("ann_structure");
        List<SpectroPredictor.CalibrationInfo> spaces = parseCalibrationInfos(metadata);
        // Index i reaches into both the parsed list and the raw array, which works because
        // parseCalibrationInfos keeps the order of output_spaces.
        for (int i = 0; i < spaces.size(); i++) {
            SpectroPredictor.CalibrationInfo space = spaces.get(i);
            // The raw entry is needed for ann_order and the LED adjustment keys, which are read
            // straight from JSON.
            JsonObject info = metadata.getAsJsonArray("output_spaces").get(i).getAsJsonObject();
            String where = space.getBatch() + "/" + space.getType();
            if (space.isSpectrum()) {
                // The second element of the start/step pair is the step; zero or a negative value
                // is rejected.
                if (space.getStartStep().second <= 0) throw new IllegalArgumentException(where + ": bad step");
            } else if (space.isLab()) {
                // Called only for its exceptions: an unknown illuminant or observer throws out of
                // validate.
                space.getIlluminantObserver();
            } else if (!space.isGloss()) {
                throw new IllegalArgumentException(where + ": unknown output form");
            }
            if (space.isNative() && !space.isSpectrum()) throw new IllegalArgumentException(where + ": native space is not a spectrum");
            List<String> order = new ArrayList<>();
            // Rebuilt for every space, since each output space has its own ann_order.
            info.getAsJsonArray("ann_order").forEach(e -> order.add(e.getAsString()));
            // The last model of ann_order sets the spectrum length through its output_node_shape;
            // an empty ann_order throws IndexOutOfBoundsException here.
            JsonObject last = structure.getAsJsonObject(order.get(order.size() - 1));
            int outputs = last.get("output_node_shape").getAsInt();
            for (String key : new String[]{"led_adjustment_after", "led_adjustment_before"}) {
                if (!info.has(key)) continue;
                String model = info.get(key).getAsString();
                if (!order.contains(model)) throw new IllegalArgumentException(where + ": " + key + " names no model of ann_order");
                JsonObject entry = structure.getAsJsonObject(model);
                // An "after" adjustment uses the model's output count and a "before" adjustment
                // uses its input width, the second entry of input_node_shape. For example,
                // led_adjustment_before on a model with input_node_shape [1, 40] needs at least 40
                // white correction values.
                int size = key.endsWith("after") ? entry.get("output_node_shape").getAsInt()
                        : entry.getAsJsonArray("input_node_shape").get(1).getAsInt();
                if (space.getCorrectionData("white") == null || space.getCorrectionData("white").size() < size) {
                    throw new IllegalArgumentException(where + ": white correction data shorter than " + size);
                }
            }
            JsonObject verification = space.getVerificationData();
            if (space.isSpectrum() && verification != null) {
                for (String key : verification.keySet()) {
                    // Gloss references are single values, so only the other references are checked
                    // against the spectrum length; a non-array reference fails getAsJsonArray.
                    if (!key.endsWith("_gloss") && verification.getAsJsonArray(key).size() != outputs) {
                        throw new IllegalArgumentException(where + ": reference '" + key + "' does not match the spectrum");
                    }
                }
            }
        }
    }
}
