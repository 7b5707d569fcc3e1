// Builds the calibration package the calibration server stand-in serves for a stand-in instrument:
// info_v2.json plus one model file per ann_structure entry, in the LiteRT stand-in's layout (one
// dense layer). The package has a native spectral space (400-700 nm, step 10, 31 values) and a
// searchable Lab space, self-test samples for each model, and verification data (white, green
// and blue reference curves and gloss) computed from the models on the tiles' sense values, so a
// tile scanned with those sense values passes the SDK's checks. The format is described in the
// README (from SpectroPredictor, CalibrationAssets and CorrectionFlags).
package stubs.calibration;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class CalibrationPackage {
    public static final int SENSE_COUNT = 8;
    public static final int BANDS = 31;

    /** A calibration tile as the stand-in instrument sees it. */
    public static final class Tile {
        public final String name;
        public final float[] sense;
        public final float[] ambient;
        /** The gloss sensor's 16-bit count; the SDK's gloss is count / 65535. */
        public final float glossCount;

        Tile(String name, float[] sense, float[] ambient, float glossCount) {
            this.name = name;
            this.sense = sense;
            this.ambient = ambient;
            this.glossCount = glossCount;
        }
    }

    public static final Tile WHITE = new Tile("white",
            new float[]{0.95f, 0.97f, 0.98f, 1.0f, 1.0f, 0.99f, 0.97f, 0.96f},
            new float[]{0.31f, 0.32f, 0.33f, 0.34f, 0.34f, 0.33f, 0.32f, 0.31f}, 58000f);
    public static final Tile GREEN = new Tile("green",
            new float[]{0.30f, 0.35f, 0.55f, 0.85f, 0.80f, 0.45f, 0.30f, 0.28f},
            new float[]{0.25f, 0.26f, 0.28f, 0.30f, 0.30f, 0.27f, 0.25f, 0.25f}, 30000f);
    public static final Tile BLUE = new Tile("blue",
            new float[]{0.75f, 0.80f, 0.60f, 0.35f, 0.28f, 0.25f, 0.24f, 0.26f},
            new float[]{0.28f, 0.29f, 0.27f, 0.25f, 0.24f, 0.24f, 0.24f, 0.24f}, 45000f);
    private static final Tile[] TILES = {WHITE, GREEN, BLUE};

    /** Sense channel j peaks at 410 + 40 j nm; reflectance at a band mixes nearby channels. */
    static final float[][] NATIVE_WEIGHTS = new float[BANDS][SENSE_COUNT];
    static final float[] NATIVE_BIASES = new float[BANDS];
    /**
     * A linear layer, so its "lab" output is not CIELAB derived from a spectrum under D65, as the
     * package labels it. For example, white's L is 11.9 × 7.82 ≈ 93.1.
     */
    static final float[][] LAB_WEIGHTS = {
            {11.9f, 11.9f, 11.9f, 11.9f, 11.9f, 11.9f, 11.9f, 11.9f},
            {-5f, -10f, -20f, -25f, 0f, 20f, 25f, 15f},
            {-25f, -20f, -10f, 0f, 10f, 15f, 15f, 15f}};
    static final float[] LAB_BIASES = {0f, 0f, 0f};

    static {
        for (int i = 0; i < BANDS; i++) {
            NATIVE_BIASES[i] = 0.02f;
            for (int j = 0; j < SENSE_COUNT; j++) {
                double d = (400 + 10 * i) - (410 + 40 * j);
                // Band 0 (400 nm) against channel 0 (410 nm) has d = −10, giving a weight of 0.31
                // × exp(−100/4050) ≈ 0.302. Against channel 1 (450 nm), d = −50 gives ≈ 0.167.
                NATIVE_WEIGHTS[i][j] = (float) (0.31 * Math.exp(-d * d / (2 * 45 * 45)));
            }
        }
    }

    private CalibrationPackage() {
    }

    /** info_v2.json and the model files of serial's package, by file name. */
    public static Map<String, byte[]> files(String serial) {
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("info_v2.json", info(serial).toString().getBytes(StandardCharsets.UTF_8));
        files.put("spectro_native.tflite", model(NATIVE_WEIGHTS, NATIVE_BIASES));
        files.put("lab_d65.tflite", model(LAB_WEIGHTS, LAB_BIASES));
        return files;
    }

    public static byte[] zip(String serial) {
        return zip(files(serial));
    }

    public static byte[] zip(Map<String, byte[]> files) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public static void writeTo(File dir, Map<String, byte[]> files) throws IOException {
        Files.createDirectories(dir.toPath());
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            Files.write(new File(dir, file.getKey()).toPath(), file.getValue());
        }
    }

    public static JsonObject info(String serial) {
        JsonObject info = new JsonObject();
        info.addProperty("serial", serial);
        info.addProperty("device_name", "Spectro One");
        JsonObject version = new JsonObject();
        version.addProperty("name", "spectro-dense");
        version.addProperty("version", "1.0.0");
        version.addProperty("description", "stand-in dense models " + serial);
        info.add("ann_version", version);

        JsonObject structure = new JsonObject();
        structure.add("spectro_native", modelEntry(serial, "reflectance", NATIVE_WEIGHTS, NATIVE_BIASES));
        structure.add("lab_d65", modelEntry(serial, "lab", LAB_WEIGHTS, LAB_BIASES));
        info.add("ann_structure", structure);

        JsonObject spectral = space("spectro", serial, true, 0, "spectro_native");
        spectral.addProperty("led_adjustment_after", "spectro_native");
        JsonObject format = new JsonObject();
        format.addProperty("form", "spectrum");
        format.addProperty("start", 400);
        format.addProperty("step", 10);
        spectral.add("output_format", format);
        spectral.addProperty("verification_data_description", "spectrum");
        JsonObject verification = new JsonObject();
        for (Tile tile : TILES) {
            float[] curve = dense(NATIVE_WEIGHTS, NATIVE_BIASES, tile.sense);
            verification.add(tile.name, array(curve));
            // White's count of 58000 gives 58000 / 65535 ≈ 0.885.
            verification.add(tile.name + "_gloss", array(new float[]{tile.glossCount / 65535f}));
        }
        spectral.add("verification_data", verification);

        JsonObject lab = space("lab", serial + "-lab", false, 1, "lab_d65");
        lab.addProperty("led_adjustment_before", "lab_d65");
        JsonObject labFormat = new JsonObject();
        labFormat.addProperty("form", "lab");
        labFormat.addProperty("illuminant", "D65");
        labFormat.addProperty("observer", "10");
        lab.add("output_format", labFormat);
        // The white's sense values: scans are scaled by white / calibration white before the model.
        lab.addProperty("correction_data_description", "sense");
        JsonObject correction = new JsonObject();
        correction.add("white", array(WHITE.sense));
        lab.add("correction_data", correction);

        JsonArray spaces = new JsonArray();
        spaces.add(spectral);
        spaces.add(lab);
        info.add("output_spaces", spaces);
        return info;
    }

    private static JsonObject space(String type, String batch, boolean isNative, int priority, String model) {
        JsonObject space = new JsonObject();
        space.addProperty("type", type);
        space.addProperty("batch", batch);
        space.addProperty("friendly_name", type + " " + batch);
        space.addProperty("is_native", isNative);
        space.addProperty("can_search", true);
        space.addProperty("priority", priority);
        JsonArray order = new JsonArray();
        order.add(model);
        space.add("ann_order", order);
        return space;
    }

    private static JsonObject modelEntry(String serial, String output, float[][] weights, float[] biases) {
        JsonObject entry = new JsonObject();
        entry.addProperty("input_node_name", "sense");
        entry.addProperty("output_node_name", output);
        JsonArray shape = new JsonArray();
        shape.add(1);
        shape.add(SENSE_COUNT);
        entry.add("input_node_shape", shape);
        entry.addProperty("output_node_shape", weights.length);
        entry.addProperty("target_serial", serial);
        entry.addProperty("input_serial", serial);
        JsonArray samples = new JsonArray();
        for (Tile tile : TILES) {
            JsonObject sample = new JsonObject();
            sample.add("input_value", array(tile.sense));
            sample.add("output_value", array(dense(weights, biases, tile.sense)));
            samples.add(sample);
        }
        entry.add("samples", samples);
        return entry;
    }

    /** A model file in the LiteRT stand-in's layout. */
    public static byte[] model(float[][] weights, float[] biases) {
        // Not a FlatBuffer model. Only the first 8 bytes follow a LiteRT file's layout (root
        // offset, then "TFL3"), and raw little-endian n, m, weights and biases follow, so LiteRT
        // itself could not load it. The native model takes 16 + 4 × (31 × 8 + 31) = 1132 bytes.
        int m = weights.length;
        int n = weights[0].length;
        ByteBuffer buffer = ByteBuffer.allocate(16 + 4 * (m * n + m)).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(0x1c).put("TFL3".getBytes(StandardCharsets.US_ASCII)).putInt(n).putInt(m);
        for (float[] row : weights) for (float w : row) buffer.putFloat(w);
        for (float b : biases) buffer.putFloat(b);
        return buffer.array();
    }

    /** W x + b, summed in the LiteRT stand-in's order so the results match it exactly. */
    public static float[] dense(float[][] weights, float[] biases, float[] x) {
        float[] y = new float[weights.length];
        for (int i = 0; i < y.length; i++) {
            float sum = biases[i];
            for (int j = 0; j < x.length; j++) sum += weights[i][j] * x[j];
            y[i] = sum;
        }
        return y;
    }

    private static JsonArray array(float[] values) {
        JsonArray array = new JsonArray();
        for (float value : values) array.add(value);
        return array;
    }
}
