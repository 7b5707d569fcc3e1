/*
 * Checks an unpacked calibration package before it is used. createStagingDir makes a uniquely
 * named directory under the calibration root. loadMetadata reads info_v2.json from a package
 * directory and checks the serial, every model entry's file (through resolveModel) and tensor
 * shapes, the output spaces and the model names they reference, and then returns the parsed JSON.
 * Any RuntimeException raised while parsing or checking becomes an IOException. deleteRecursively
 * removes a directory tree.
 */
package com.welnemex.bluetooth.spectro;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnemex.bluetooth.SpectroInfo;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.UUID;

public final class CalibrationAssets {
    /**
     * The canonical-path prefix check, with its trailing separator, rejects names that resolve
     * outside dir. For example, dir "/a/pkg" with model "../x" resolves to "/a/x", which lacks the
     * "/a/pkg/" prefix. Files shorter than 8 bytes are rejected so that the read at offset 4
     * always has four bytes. The returned file is the uncanonicalized one.
     */
    public static File resolveModel(File dir, String model) throws IOException {
        File file = new File(dir, model);
        if (!file.getCanonicalPath()
                        .startsWith(dir.getCanonicalPath() + File.separator)
                || !file.isFile()
                || file.length() < 8) {
            throw new IOException("Missing calibration model");
        }
        try (RandomAccessFile raw = new RandomAccessFile(file, "r")) {
            raw.seek(4L);
            // readInt reads bytes 4 to 7 in big-endian order, and they must equal this fixed
            // constant.
            if (raw.readInt() != 0x54464c33) {
                throw new IOException("Invalid TFLite model header");
            }
        }
        return file;
    }

    public static File createStagingDir(File calibrationRoot) throws IOException {
        // A random UUID keeps concurrent stagings apart; mkdirs returns false if the directory
        // exists or cannot be created.
        File dir = new File(calibrationRoot, "package-" + UUID.randomUUID());
        if (!dir.mkdirs()) throw new IOException("Cannot stage calibration package");
        return dir;
    }

    public static JsonObject loadMetadata(File dir, String serial) throws IOException {
        try (FileReader reader = new FileReader(new File(dir, "info_v2.json"))) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            // A missing "serial" key makes get return null, and the resulting NullPointerException
            // is turned into "Invalid calibration metadata" by the catch below.
            if (!serial.equals(json.get("serial").getAsString())) {
                throw new IOException("Calibration serial mismatch");
            }
            JsonObject structure = json.getAsJsonObject("ann_structure");
            if (structure == null || structure.size() == 0) {
                throw new IOException("Missing calibration models");
            }
            for (String modelName : structure.keySet()) {
                // The model file must lie inside the package directory and carry a TFLite header.
                resolveModel(dir, modelName + ".tflite");
                new SpectroPredictor.AnnModel(
                        serial, modelName, structure.getAsJsonObject(modelName),
                        false, false, null);
                // Each model needs a positive output size and an input shape of at least two
                // dimensions, each of them positive; for example, [1, 0] fails in the loop below.
                if (structure
                                        .getAsJsonObject(modelName)
                                        .get("output_node_shape")
                                        .getAsInt()
                                <= 0
                        || structure.getAsJsonObject(modelName)
                                        .getAsJsonArray("input_node_shape")
                                        .size()
                                < 2) {
                    throw new IOException("Invalid calibration tensor shape");
                }
                for (JsonElement dimension : structure.getAsJsonObject(modelName).getAsJsonArray(
                        "input_node_shape")) {
                    if (dimension.getAsLong() <= 0) {
                        throw new IOException("Invalid calibration tensor shape");
                    }
                }
            }
            if (!json.has("output_spaces") || json.getAsJsonArray("output_spaces").size() == 0) {
                throw new IOException("Missing calibration output spaces");
            }
            // Every name in each space's ann_order must be a key of ann_structure, so later
            // lookups by name resolve.
            for (JsonElement spaceElement : json.getAsJsonArray("output_spaces")) {
                for (JsonElement modelElement : spaceElement.getAsJsonObject()
                        .getAsJsonArray("ann_order")) {
                    if (!structure.has(modelElement.getAsString())) {
                        throw new IOException("Unresolved calibration model");
                    }
                }
            }
            List<SpectroPredictor.CalibrationInfo> spaces = SpectroInfo.parseCalibrationInfos(json);
            if (SpectroInfo.findNativeOutputSpace(json).isEmpty()) {
                throw new IOException("Missing native output space");
            }
            for (SpectroPredictor.CalibrationInfo space : spaces) {
                if (space.getAnnModels().isEmpty()) {
                    throw new IOException("Empty calibration model order");
                }
                space.getPriority();
                space.isSpectrum();
            }
            return json;
        } catch (RuntimeException error) {
            throw new IOException("Invalid calibration metadata", error);
        }
    }

    /**
     * Children are deleted before their parent so that directories are empty when deleted;
     * listFiles returns null for a plain file, which ends the recursion there.
     */
    public static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
        file.delete();
    }
}
