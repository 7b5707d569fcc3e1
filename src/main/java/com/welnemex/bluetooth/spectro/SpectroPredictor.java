/*
 * Downloads, installs and runs a spectro device's calibration neural-network models, then chains
 * them to turn measurements into corrected values. Static helpers fetch the calibration zip into a
 * staging dir under files/spectro/<device>, validate its info.json and stamp each ann_structure
 * entry with a _local_file path; verifyInstalled later compares that metadata with what is on
 * disk. CalibrationInfo reads one calibration entry's info JSON and builds its AnnModel list in
 * ann_order. Each AnnModel.run opens a short-lived SpectroPredictor that calls
 * CompiledPredictionRuntime. CorrectionBuilder runs the models in sequence: it prepends gloss or
 * UV values, applies custom computations before and after each model, and feeds each output to the
 * next model.
 */
package com.welnemex.bluetooth.spectro;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.util.Pair;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.Variable;
import com.welnemex.bluetooth.CalibrationApi;
import com.welnemex.bluetooth.CalibrationData;
import com.welnemex.bluetooth.ColorScanUtility;
import com.welnemex.bluetooth.CorrectionFlags;
import com.welnemex.bluetooth.SpectroInfo;
import com.welnemex.color.GlossMeasurement;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.color.UVMeasurement;
import com.welnemex.util.ProgressListener;
import com.welnemex.util.zip.ZipFileDownloadTask;
import com.welnemex.util.zip.ZipFileNode;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletionException;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import perf.PerfTrace;
import jsonutil.JsonArrayConverter;

import okhttp3.ResponseBody;

import retrofit2.Call;

/**
 * Holds one model's input and output for a single inference. AnnModel.run creates one per call
 * inside try-with-resources and calls setInputs, then run, then getOutput, before close clears the
 * state.
 */
public class SpectroPredictor implements AutoCloseable {

    private final Map loadedModels = new HashMap();
    /**
     * Keyed by output node name; run stores exactly one entry per call, and getOutput reads it
     * back.
     */
    private final Map<String, float[]> outputs = new HashMap<>();
    /**
     * Copies set by setInputs and passed unchanged to the runtime by run.
     */
    private float[] inputValues;
    private long[] inputShape;
    private File modelDir;
    /**
     * Number of floats requested from the runtime; AnnModel passes its output_node_shape value
     * here.
     */
    private int outputCount;

    /**
     * AnnModel.run passes the .tflite file itself as modelDir, and that file is what
     * CompiledPredictionRuntime receives.
     */
    private SpectroPredictor(File modelDir, int outputCount) {
        this.modelDir = modelDir;
        this.outputCount = outputCount;
    }

    public SpectroPredictor(AssetManager assetManager, String modelPath) throws IOException {
        // Always throws, so an instance can only come from the private file-based constructor used
        // by AnnModel.run.
        throw new UnsupportedOperationException(
                "Asset-based models not supported in LiteRT migration. Use file-based constructor.");
    }

    /**
     * Blocks until the calibration package for the device is available,
     * rethrowing a failure of {@link ColorScanUtility}'s download as an
     * {@link IOException}.
     */
    public static void downloadPackage(Context context, String deviceName, ProgressListener listener) throws IOException {
        try {
            // join blocks the calling thread until the download future finishes; a
            // CompletionException is unwrapped so callers see an IOException carrying the original
            // cause.
            ColorScanUtility.downloadCalibration(context, deviceName, listener).join();
        } catch (CompletionException exception) {
            Throwable cause = exception.getCause();
            throw new IOException("Calibration package unavailable", cause);
        }
    }

    /**
     * Moves model files left in the legacy {@code cache/spectro/<profile>/}
     * directory into the {@code files/spectro/<profile>/} location. Does
     * nothing if the legacy dir is missing or the target already exists.
     */
    public static void migrateLegacyCache(Context context, String deviceName) {
        // The legacy location is <cacheDir>/spectro/<device>, and the new one is
        // <filesDir>/spectro/<device>.
        File legacy = new File(new File(context.getCacheDir(), "spectro"), deviceName);
        File target = getModelDir(context, deviceName);
        // An existing target is never overwritten, and a missing legacy dir leaves nothing to
        // move.
        if (!legacy.exists() || target.exists()) {
            return;
        }
        File parent = target.getParentFile();
        // Creates files/spectro first so renameTo has an existing parent directory to move into.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        if (legacy.renameTo(target)) {
            Log.i("Variable-SDK", "Migrated model files from cache to files dir for " + deviceName);
        } else {
            // On a failed rename the legacy dir stays where it is, and the target is still absent
            // for the next download.
            Log.w("Variable-SDK", "Failed to migrate model files for " + deviceName + " - will re-download");
        }
    }

    /**
     * Creates a staging dir under the package's model-files dir, asks
     * {@link ZipFileDownloadTask} to fetch the calibration zip into it,
     * validates {@code info.json}, and returns the metadata object with
     * each model entry's {@code _local_file} pointing at where the .tflite
     * now lives.
     *
     * @throws IOException if the download, the cancellation check or the
     *         validation fails; the staging dir is deleted before the
     *         exception propagates.
     */
    public static JsonObject fetchCalibration(
            Context context,
            String deviceName,
            ProgressListener callback,
            Consumer<Call<?>> registry,
            BooleanSupplier isCanceled
    ) throws IOException {
        // Download into a fresh staging dir under the package dir.
        File packageDir = getModelDir(context, deviceName);
        // The download goes into a staging dir inside the package dir rather than into the package
        // dir itself, so a failed attempt can be removed as a whole.
        File staging = CalibrationAssets.createStagingDir(packageDir);

        // Stays false on every exit except the final return, so the finally block deletes staging
        // after any exception, including runtime ones from the registry or the download task.
        boolean succeeded = false;
        ZipFileDownloadTask task = null;
        try {
            Call<ResponseBody> call = CalibrationApi.getCalibrationPackage(deviceName);
            // The Call is handed to the registry before the blocking download, so the caller can
            // cancel it while download() is still running.
            registry.accept(call);
            task = new ZipFileDownloadTask(
                    context,
                    call,
                    ZipFileNode.all(staging),
                    callback,
                    60L
            );
            task.download();

            // Cancellation is checked only after download() returns; a canceled run throws here
            // and the staging dir is removed.
            if (isCanceled.getAsBoolean()) throw new IOException("Calibration download canceled");

            // Reads info.json from the freshly extracted staging dir, not from the package dir.
            JsonObject metadata = CalibrationAssets.loadMetadata(staging, deviceName);
            try {
                SpectroInfo.validate(metadata);
            } catch (RuntimeException e) {
                // Validation failures surface as RuntimeException and are rewrapped, so
                // IOException stays the method's only declared failure type.
                throw new IOException("Invalid calibration processing metadata", e);
            }
            // Record each model's path relative to the package dir so
            // AnnModel.run can locate the tflite file.
            for (String key : metadata.getAsJsonObject("ann_structure").keySet()) {
                JsonObject entry = metadata.getAsJsonObject("ann_structure").getAsJsonObject(key);
                // The stored path is relative to the package dir, for example staging "stage1" and
                // key "ann_a" give "stage1/ann_a.tflite". AnnModel.run resolves it through
                // getModelFile against files/spectro/<device>. The entry is changed in place in
                // the returned metadata.
                String fileName = staging.getName() + "/" + key + ".tflite";
                entry.addProperty("_local_file", fileName);
            }
            succeeded = true;
            return metadata;
        } finally {
            if (!succeeded) CalibrationAssets.deleteRecursively(staging);
        }
    }

    /**
     * Single place that defines files/spectro/<deviceName>; migration, download, verification and
     * model lookup all use it, so changing it moves every path together.
     */
    public static File getModelDir(Context context, String deviceName) {
        File spectroRoot = new File(context.getFilesDir(), "spectro");
        return new File(spectroRoot, deviceName);
    }

    /**
     * Returns true if the metadata stored next to the installed models
     * validates and equals the expected metadata, ignoring the injected
     * {@code _local_file} entries.
     */
    public static boolean verifyInstalled(Context context, String deviceName, CalibrationData data) {
        try {
            File dir = getModelDir(context, deviceName);
            JsonObject expectedMetadata = data.getCalibrationMetadata();
            JsonObject expectedAnnStructure = expectedMetadata.getAsJsonObject("ann_structure");
            // A missing or empty ann_structure counts as not installed.
            if (expectedAnnStructure == null || expectedAnnStructure.size() == 0) return false;

            // Find the directory holding the models, as recorded by _local_file.
            File modelDir = dir;
            // Each entry that has _local_file overwrites modelDir with the parent of its resolved
            // file, so the last such key wins. Entries without _local_file leave modelDir at the
            // package dir. For example, "stage1/ann_a.tflite" yields <package>/stage1.
            for (String key : expectedAnnStructure.keySet()) {
                JsonObject entry = expectedAnnStructure.getAsJsonObject(key);
                String fileName = entry.has("_local_file")
                        ? entry.get("_local_file").getAsString()
                        : key + ".tflite";
                File modelFile = CalibrationAssets.resolveModel(dir, fileName);
                if (entry.has("_local_file")) {
                    modelDir = modelFile.getParentFile();
                }
            }

            // Reload metadata from the resolved location and verify.
            JsonObject localMetadata = CalibrationAssets.loadMetadata(modelDir, deviceName);
            SpectroInfo.validate(localMetadata);

            // The expected metadata carries the injected _local_file
            // entries; strip them before comparing with the metadata on disk.
            JsonObject expected = expectedMetadata.deepCopy();
            for (String key : expected.getAsJsonObject("ann_structure").keySet()) {
                expected.getAsJsonObject("ann_structure").getAsJsonObject(key).remove("_local_file");
            }
            // Gson JsonObject equality compares members structurally, so any differing value or
            // extra key on either side gives false.
            return expected.equals(localMetadata);
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Resolves fileName, which may include a staging subdir, against the package dir. A missing
     * dir is only logged, and AnnModel.run then throws when the file does not exist.
     */
    private static File getModelFile(Context context, String deviceName, String fileName) {
        File modelDir = getModelDir(context, deviceName);
        if (!modelDir.exists()) {
            Log.wtf("Variable-SDK", "model directory missing: " + modelDir.getAbsolutePath());
        }
        return new File(modelDir, fileName);
    }

    /**
     * Copies data and shape so later changes to the caller's arrays do not reach run; a second
     * call replaces the first input.
     */
    public void setInputs(String name, float[] data, long[] shape) {
        this.inputValues = data.clone();
        this.inputShape = shape.clone();
    }

    public void run(String[] outputNodeNames) {
        // Exactly one output name is accepted, and the runtime's single result array is stored
        // under that name.
        if (outputNodeNames.length != 1) {
            throw new IllegalArgumentException("One output is required");
        }
        try {
            CompiledPredictionRuntime.Result result = CompiledPredictionRuntime.shared().predict(
                    modelDir,
                    inputValues,
                    inputShape,
                    outputCount
            );
            outputs.put(outputNodeNames[0], result.output);
        } catch (IOException exception) {
            // Runtime IO failures become unchecked here, and AnnModel.run lets them propagate
            // through its try-with-resources block.
            throw new RuntimeException("Compiled prediction failed", exception);
        }
    }

    public void getOutput(String outputNodeName, float[] buffer) {
        // Fails if run has not stored this name or if the lengths differ; the buffer must be
        // exactly outputCount long.
        float[] data = outputs.get(outputNodeName);
        if (data == null || data.length != buffer.length) {
            throw new IllegalArgumentException("Prediction output contract mismatch");
        }
        System.arraycopy(data, 0, buffer, 0, buffer.length);
    }

    /**
     * Pads with zeros or truncates an array to the given size.
     */
    private static float[] resizeArray(float[] array, int size) {
        // Returns the same array, not a copy, when the size already matches. For example, [1,2,3]
        // to size 5 gives [1,2,3,0,0], and to size 2 gives [1,2].
        if (array.length == size) {
            return array;
        }
        float[] result = new float[size];
        System.arraycopy(array, 0, result, 0, Math.min(array.length, size));
        return result;
    }

    @Override
    public void close() {
        inputValues = null;
        inputShape = null;
        loadedModels.clear();
        outputs.clear();
    }

    /**
     * Values matched against a custom computation's algorithm_name in
     * CorrectionBuilder.applyEvaluations.
     */
    public static final class AlgorithmNames {
        public static final String ADDITIVE_UV_NORM_ALGORITHM = "additive_uv_norm_v1";
        public static final String UV_NORMALIZED_ALGORITHM = "uv_normalized_v1";
    }

    /**
     * Read-only view over one calibration entry's info object plus the package's ann_structure.
     * Getters read the JSON on each call, so a missing required key fails when its getter is
     * called, not at construction.
     */
    public static final class CalibrationInfo {

        public static final String GLOSS = "gloss";
        public static final String GLOSS_V2 = "gloss_v2";
        public static final String GLOSS_V3 = "gloss_v3";
        public static final String GLOSS_V4 = "gloss_v4";
        public static final String GLOSS_V5 = "gloss_v5";
        private final JsonObject info;
        private final JsonObject annStructure;
        private final String packageName;
        private final String type;

        public CalibrationInfo(String packageName, String type, JsonObject info, JsonObject annStructure) {
            this.info = info;
            this.annStructure = annStructure;
            this.packageName = packageName;
            this.type = type;
        }

        /**
         * The output_format.form string that isGloss, isLab and isSpectrum compare
         * case-insensitively.
         */
        private String getOutputForm() {
            return this.info.getAsJsonObject("output_format").get("form").getAsString();
        }

        /**
         * Returns null both when verification_data is absent and when it lacks the item.
         */
        public double[] getVerificationValues(String itemName) {
            JsonObject verificationData = getVerificationData();
            if (verificationData == null) {
                return null;
            }
            return verificationData.has(itemName)
                    ? JsonArrayConverter.toDoubleArray(verificationData.getAsJsonArray(itemName))
                    : null;
        }

        /**
         * Returns null when the item is missing; otherwise it wraps the values with this entry's
         * batch and type.
         */
        public SpectralCurve getSpectralCurve(String itemName) {
            double[] values = getVerificationValues(itemName);
            if (values == null) {
                return null;
            }
            return new SpectralCurve(getBatch(), getType(), values, 400, 10);
        }

        public float[] getVerificationFloats(String itemName) {
            JsonObject verificationData = getVerificationData();
            if (verificationData == null) {
                return null;
            }
            return verificationData.has(itemName)
                    ? JsonArrayConverter.toFloatArray(verificationData.getAsJsonArray(itemName))
                    : null;
        }

        /**
         * correction_data takes priority whenever the object exists, even if it lacks the item, in
         * which case Gson returns null. verification_data is used only when correction_data is
         * absent, and requireVerificationData then fails with a message if that is missing too.
         */
        public JsonArray getCorrectionData(String itemName) {
            JsonObject correctionData = this.info.getAsJsonObject("correction_data");

            if (correctionData != null) return correctionData.getAsJsonArray(itemName);

            return requireVerificationData().getAsJsonArray(itemName);
        }

        public String getFocus() {
            return this.info.get("focus").getAsString();
        }

        public double[] getCoefficients() {
            return JsonArrayConverter.toDoubleArray(
                    this.info.getAsJsonObject("output_format").getAsJsonArray("coefficients")
            );
        }

        /**
         * The first ann_order entry; buildCorrectionFactor uses it only as a label in logs and
         * error messages.
         */
        public String getFirstOutputName() {
            return this.info.getAsJsonArray("ann_order").get(0).getAsString();
        }

        public Pair<Illuminants, Observer> getIlluminantObserver() {
            JsonObject outputFormat = this.info.getAsJsonObject("output_format");
            return new Pair<>(
                    Illuminants.fromString(outputFormat.get("illuminant").getAsString()),
                    Observer.fromString(outputFormat.get("observer").getAsString())
            );
        }

        public String getType() {
            return type;
        }

        /**
         * Builds one AnnModel per ann_order entry in that order, which is the chain order
         * CorrectionBuilder follows. ledAfter and ledBefore are true only for the model whose name
         * equals led_adjustment_after or led_adjustment_before. additional_info is passed so each
         * model can pick its own custom computations.
         */
        public List<AnnModel> getAnnModels() {
            JsonArray annOrder = this.info.getAsJsonArray("ann_order");
            List<AnnModel> models = new ArrayList<>();
            for (int i = 0; i < annOrder.size(); i++) {
                String fileName = annOrder.get(i).getAsString();
                models.add(
                        new AnnModel(
                                this.packageName,
                                fileName,
                                this.annStructure.getAsJsonObject(fileName),
                                this.info.has("led_adjustment_after") &&
                                        this.info.get("led_adjustment_after").getAsString().equals(fileName),
                                this.info.has("led_adjustment_before") &&
                                        this.info.get("led_adjustment_before").getAsString().equals(fileName),
                                this.info.has("additional_info") ? this.info.getAsJsonObject("additional_info") : null)
                );
            }
            return models;
        }

        /**
         * priority must exist and be numeric, otherwise the call throws.
         */
        public int getPriority() {
            return this.info.get("priority").getAsInt();
        }

        /**
         * Reads start and step from output_format; both must be present.
         */
        public Pair<Integer, Integer> getStartStep() {
            JsonObject outputFormat = this.info.getAsJsonObject("output_format");
            return new Pair<>(
                    outputFormat.get("start").getAsInt(),
                    outputFormat.get("step").getAsInt()
            );
        }

        public JsonObject getVerificationData() {
            return this.info.getAsJsonObject("verification_data");
        }

        /**
         * Gloss output is never corrected. A missing description means correction is required;
         * otherwise only "normalized" or "spectrum", in any case, requires it.
         */
        boolean requiresCorrection() {
            if (isGloss()) return false;

            if (!this.info.has("correction_data_description")) return true;

            String correctionDesc = this.info.get("correction_data_description").getAsString();
            return correctionDesc.equalsIgnoreCase("normalized")
                    || correctionDesc.equalsIgnoreCase("spectrum");
        }

        public boolean isGloss() {
            return getOutputForm().equalsIgnoreCase("gloss");
        }

        public boolean isLab() {
            return getOutputForm().equalsIgnoreCase("lab");
        }

        /**
         * A missing can_search reads as false, whereas isNative requires is_native to be present.
         */
        public boolean canSearch() {
            return this.info.has("can_search")
                    && this.info.get("can_search").getAsBoolean();
        }

        public boolean isNative() {
            return this.info.get("is_native").getAsBoolean();
        }

        public boolean isSpectrum() {
            return getOutputForm().equalsIgnoreCase("spectrum");
        }

        @Override
        public String toString() {
            return String.format(
                    "Batch: %s\t OutputFormatID: %s\t Native: %s ",
                    getBatch(),
                    getOutputForm(),
                    isNative()
            );
        }

        public JsonObject requireAdditionalInfo() {
            // Fails with a NullPointerException carrying the message instead of returning null.
            return Objects.requireNonNull(
                    this.getAdditionalInfo(),
                    "info.json is missing attribute additional_info"
            );
        }

        public JsonObject requireVerificationData() {
            // Same as requireAdditionalInfo for verification_data; getCorrectionData relies on it
            // as its fallback.
            return Objects.requireNonNull(
                    this.getVerificationData(),
                    "verification data is missing in device package"
            );
        }

        /**
         * Run sample input from the package and compare output with sample output to ensure runtime is running correctly
         */
        public void runSelfTest() {
            // For every model and every stored sample, runs the model with no scale callback and
            // compute setting 0, so neither white-correction step runs. The first element outside
            // tolerance logs the full vectors and aborts the whole test.
            for (AnnModel model : getAnnModels()) {
                PerfTrace.mark();
                try {
                    // AnnModel.fileName carries the ".tflite" suffix; stripping it recovers the
                    // ann_structure key that holds the samples.
                    String fileName = model.fileName.replace(".tflite", "");
                    JsonArray samples = this.annStructure.getAsJsonObject(fileName).getAsJsonArray("samples");
                    // Models whose name contains "_99_" or "_95_" get the larger of the two
                    // tolerances.
                    float delta = fileName.contains("_99_") || fileName.contains("_95_") ? 3.0518044e-05F : 1.5259022e-05F;
                    for (int i = 0; i < samples.size(); i++) {
                        JsonObject sample = samples.get(i).getAsJsonObject();
                        float[] input = JsonArrayConverter.toFloatArray(sample.getAsJsonArray("input_value"));
                        Context context = Variable.instance().getConnectionManager().getApplicationContext();
                        float[] actual = model.run(context, null, input,0);
                        float[] output = JsonArrayConverter.toFloatArray(sample.getAsJsonArray("output_value"));
                        // Compares element by element over the model's actual output length, using
                        // the absolute difference against delta.
                        for (int j = 0; j < actual.length; j++) {
                            float actualDiff = Math.abs(actual[j] - output[j]);
                            if (actualDiff > delta) {
                                Log.wtf("Variable-SDK", "Runtime Test Failed for " + fileName + " actual_diff: " + actualDiff + " actual: " + Arrays.toString(actual) + " output: " + Arrays.toString(output) + " input: " + Arrays.toString(input));
                                throw new RuntimeException("Runtime Test have failed");
                            }
                        }
                    }
                } catch (IOException exception) {
                    // Model IO failures, such as a missing model file, abort the self-test
                    // unchecked.
                    throw new UncheckedIOException(exception);
                }
            }
        }

        public JsonObject getAdditionalInfo() {
            return this.info.has("additional_info")
                    ? this.info.getAsJsonObject("additional_info")
                    : null;
        }

        public String getBatch() {
            // Keeps only the text before the first "$$". For example, "B7$$extra" gives "B7", and
            // a batch without the separator is returned whole.
            String batch = this.info.get("batch").getAsString();
            int separatorIdx = batch.indexOf("$$");
            return separatorIdx != -1 ? batch.substring(0, separatorIdx) : batch;
        }

        public String getFriendlyName() {
            return this.info.get("friendly_name").getAsString();
        }

        public String getVerificationDescription() {
            return this.info.get("verification_data_description").getAsString();
        }

        /**
         * Linear map where bp goes to 0 and wp goes to 1. For example, bp=2, wp=92 and gloss 47
         * give 45/90 = 0.5. A null glossValue fails on unboxing, and equal wp and bp give an
         * infinite or NaN float.
         */
        public float normalizeGloss(Float glossValue) {
            JsonObject additionalInfo = Objects.requireNonNull(
                    this.info.getAsJsonObject("additional_info"),
                    "missing additional_info within info.json"
            );
            float bp = additionalInfo.getAsJsonObject("gen2_gloss_wp_bp").get("gloss_bp").getAsFloat();
            float wp = additionalInfo.getAsJsonObject("gen2_gloss_wp_bp").get("gloss_wp").getAsFloat();
            return (glossValue - bp) / (wp - bp);
        }

        /**
         * Build correction factor
         *
         * @param outputSpace        Package output space (not used)
         * @param predicted          Values to map
         * @param rawGlossMeasurement Gloss measurement
         * @param rawUvMeasurement    UV measurement
         * @return Correction factor which should be used for compute to calculate values for device
         */
        public float[] buildCorrectionFactor(String outputSpace, float[] predicted, GlossMeasurement rawGlossMeasurement, UVMeasurement rawUvMeasurement) {
            // Works on a copy so the caller's predicted array is never changed.
            float[] input = new float[predicted.length];
            System.arraycopy(predicted, 0, input, 0, predicted.length);
            if (isNative()) {
                Log.d("Variable-SDK", "[ " + getFirstOutputName() + "] buildCorrectionFactor.input: " + Arrays.toString(input));
                if (rawUvMeasurement != null) {
                    Log.d("Variable-SDK", "[ " + getFirstOutputName() + "] buildCorrectionFactor.uv: " + Arrays.toString(rawUvMeasurement.toRaw()));
                }
                if (rawGlossMeasurement != null) {
                    Log.d("Variable-SDK", "[ " + getFirstOutputName() + "] buildCorrectionFactor.raw_gloss: " + rawGlossMeasurement.getAmbientGloss());
                }
            }
            // When correction applies, the values pass through every model with the gloss flag
            // set. applyCorrections then stops after the model marked ledAfter and returns that
            // model's output as input.
            if (requiresCorrection()) {
                Context context = Variable.instance().getConfiguration().getApplicationContext();
                input = new CorrectionBuilder(context, getAnnModels(), input)
                        .setUv(rawUvMeasurement)
                        .setGloss(rawGlossMeasurement)
                        .setFlags(CorrectionFlags.GLOSS_CORRECTION_FLAG)
                        .setEnabled(isNative())
                        .compute();
            }
            if (isNative()) {
                Log.d("Variable-SDK", "[ " + getFirstOutputName() + "] buildCorrectionFactor.predicted: " + Arrays.toString(input));
            }
            // Fails with NullPointerException if the white entry is missing. An input longer than
            // the white data throws below; a shorter input uses only the first input.length white
            // values.
            JsonArray manufacturerData = getCorrectionData("white");
            if (input.length > manufacturerData.size()) {
                throw new IllegalStateException(
                        "Correction factor size mismatch: input=" + input.length
                                + " manufacturerData=" + manufacturerData.size()
                                + " outputSpace=" + getFirstOutputName()
                                + ". Model files may be missing from disk."
                );
            }
            float[] correctionFactor = new float[input.length];
            // Each factor is white[i] / input[i]; for example, white 0.8 over input 0.4 gives 2.0,
            // and a zero input yields infinity.
            for (int i = 0; i < input.length; i++) {
                correctionFactor[i] = manufacturerData.get(i).getAsFloat() / input[i];
            }
            if (isNative()) {
                Log.d("Variable-SDK", "[ " + getFirstOutputName() + "] buildCorrectionFactor.manufacturer: " + Arrays.toString(JsonArrayConverter.toDoubleArray(manufacturerData)));
                Log.d("Variable-SDK", "[ " + getFirstOutputName() + "] buildCorrectionFactor.factor: " + Arrays.toString(correctionFactor));
            }
            return correctionFactor;
        }
    }

    /**
     * One model from ann_structure. Every required key is read in the constructor, so a malformed
     * entry fails when CalibrationInfo.getAnnModels builds the list.
     */
    public static final class AnnModel {

        public final String fileName;
        private final String packageId;
        private final String localFile;
        private final String outputNodeName;
        private final String inputNodeName;
        private final int outputSize;
        private final boolean ledAfter;
        private final boolean ledBefore;
        private final String targetSerial;
        private final String inputSerial;
        private final PrependMode prependMode;
        private final long[] inputShape;
        private final JsonArray customComputations;

        public AnnModel(
                String packageId,
                String fileName,
                JsonObject data,
                boolean ledAfter,
                boolean ledBefore,
                JsonObject additionalInfo
        ) {
            this.packageId = packageId;
            // fileName always carries the .tflite suffix. localFile falls back to that name when
            // fetchCalibration did not record a staging path.
            this.fileName = String.format("%s.tflite", fileName);
            this.localFile = data.has("_local_file") ? data.get("_local_file").getAsString() : this.fileName;
            this.outputNodeName = data.get("output_node_name").getAsString();
            this.inputNodeName = data.get("input_node_name").getAsString();
            // output_node_shape is a single integer, the output length used for the runtime
            // request and the output buffer.
            this.outputSize = data.get("output_node_shape").getAsInt();
            this.ledAfter = ledAfter;
            this.ledBefore = ledBefore;
            this.targetSerial = data.get("target_serial").getAsString();
            this.inputSerial = data.get("input_serial").getAsString();
            this.prependMode = parsePrependMode(data.get("prepend_data_value"));
            // Copied element by element into long[]; run treats index 1 as the expected input
            // length, for example [1, 31] means 31 floats.
            JsonArray inputShapeArray = data.getAsJsonArray("input_node_shape");
            inputShape = new long[inputShapeArray.size()];
            int i = 0;
            for (JsonElement element : inputShapeArray) {
                inputShape[i++] = element.getAsLong();
            }
            // Keeps only computations whose ann_order_name equals this model's key without the
            // suffix. A custom_computations value that is not an array is ignored.
            this.customComputations = new JsonArray();
            if (additionalInfo != null
                    && additionalInfo.has("custom_computations")
                    && additionalInfo.get("custom_computations").isJsonArray()) {
                for (JsonElement element : additionalInfo.getAsJsonArray("custom_computations")) {
                    JsonObject computation = element.getAsJsonObject();
                    if (computation.get("ann_order_name").getAsString().equals(fileName)) {
                        this.customComputations.add(element);
                    }
                }
            }
        }

        /**
         * A null, JSON null or unrecognized value maps to NONE; the three known strings map as
         * listed below.
         */
        public static PrependMode parsePrependMode(JsonElement element) {
            if (element == null || element.isJsonNull()) {
                return PrependMode.NONE;
            }
            String value = element.getAsString();
            switch (value) {
                case "normalized_corrected_gloss_value":
                    return PrependMode.RAW_GLOSS_VALUE;
                case "predicted_gloss_value":
                    return PrependMode.PREDICTED_GLOSS_VALUE;
                case "predicted_gloss_value_plus_uv_normalized":
                    return PrependMode.PREDICTED_GU_AND_RAW_UV;
                default:
                    return PrependMode.NONE;
            }
        }

        /**
         * Steps: resolve the model file under the package dir, optionally scale the input, pad or
         * trim it to the model's input width, run inference, then optionally scale the output.
         * Both scale steps need ledBefore or ledAfter and the white-correction bit in
         * computeSetting.
         */
        public float[] run(Context context, BiConsumer<float[], AnnModel> scaleFactor, float[] inputData, long computeSetting) throws IOException {
            PerfTrace.mark();
            // localFile comes from ann_structure[*]._local_file (set during
            // fetchCalibration) or defaults to the model's file name.
            File modelFile = getModelFile(context, this.packageId, this.localFile);
            // Checked before any scaling, so a missing file leaves inputData untouched.
            if (!modelFile.exists()) {
                throw new IOException("Calibration model missing: " + this.fileName);
            }
            if (this.ledBefore && (computeSetting & CorrectionFlags.WHITE_CORRECTION_FLAG) == CorrectionFlags.WHITE_CORRECTION_FLAG) {
                // Scales the caller's inputData in place; a null callback throws when this step is
                // reached.
                Objects.requireNonNull(scaleFactor).accept(inputData, this);
            }

            float[] outputData = new float[outputSize];
            try (SpectroPredictor predictor = new SpectroPredictor(modelFile, outputSize)) {
                float[] inputToUse = inputData;
                // The input is resized to inputShape[1]; for example, 29 values with shape [1, 31]
                // get two trailing zeros.
                if (inputData.length != inputShape[1]) {
                    inputToUse = resizeArray(inputData, (int) inputShape[1]);
                }
                predictor.setInputs(this.inputNodeName, inputToUse, this.inputShape);
                predictor.run(new String[]{this.outputNodeName});
                predictor.getOutput(this.outputNodeName, outputData);
                PerfTrace.mark();
                // outputData already has outputSize entries, so this returns the same array.
                float[] resized = resizeArray(outputData, this.outputSize);
                if (this.ledAfter && (computeSetting & CorrectionFlags.WHITE_CORRECTION_FLAG) == CorrectionFlags.WHITE_CORRECTION_FLAG) {
                    // Scales the output in place before returning it to the chain.
                    Objects.requireNonNull(scaleFactor).accept(resized, this);
                }
                return resized;
            }
        }

        public enum PrependMode {
            PREDICTED_GLOSS_VALUE,
            RAW_GLOSS_VALUE,
            PREDICTED_GU_AND_RAW_UV,
            NONE
        }
    }


    /**
     * Configure with the setters, then call compute once. The constructor copies values, and
     * compute replaces this.values with each model's output as the chain advances.
     */
    public static class CorrectionBuilder {
        private final Context context;
        private final List<AnnModel> models;
        private BiConsumer<float[], AnnModel> scale;
        private boolean enabled;
        private long flags;
        private GlossMeasurement gloss;
        private UVMeasurement uv;
        private float[] values;

        public CorrectionBuilder(Context context, List<AnnModel> models, float[] values) {
            this.context = context;
            this.models = models;
            this.values = new float[values.length];
            System.arraycopy(values, 0, this.values, 0, values.length);
        }

        private float[] applyUvNormalized(
                AnnModel currentModel,
                float[] data,
                JsonObject supportingData
        ) {
            // uv_bp and uv_wp must have at least eight entries each.
            JsonArray uvBpData = supportingData.getAsJsonArray("uv_bp");
            JsonArray uvWpData = supportingData.getAsJsonArray("uv_wp");
            float[] transformedValues = new float[data.length];
            System.arraycopy(data, 0, transformedValues, 0, data.length);
            // Only positions 1 to 8 change, as (x - bp[i-1]) / wp[i-1], so slot 0 keeps a
            // prepended gloss value. For example, 120 with bp 20 and wp 50 becomes 2.0. data needs
            // at least 9 entries.
            for (int i = 1; i < 9; i++) {
                float rawValue = data[i];
                transformedValues[i] = (rawValue - uvBpData.get(i - 1).getAsFloat()) / uvWpData.get(i - 1).getAsFloat();
            }
            return transformedValues;
        }

        public CorrectionBuilder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public CorrectionBuilder setGloss(GlossMeasurement gloss) {
            this.gloss = gloss;
            return this;
        }

        public CorrectionBuilder setUv(UVMeasurement uv) {
            this.uv = uv;
            return this;
        }

        public CorrectionBuilder setScale(float[] correctionFactor) {
            // The callback multiplies the given array in place element by element; a null factor
            // turns it into a no-op. The factor must be at least as long as the array.
            this.scale = (transmittance, model) -> {
                if (correctionFactor == null) return;

                for (int i = 0; i < transmittance.length; i++) {
                    transmittance[i] *= correctionFactor[i];
                }
            };
            return this;
        }

        public CorrectionBuilder setFlags(long flags) {
            this.flags = flags;
            return this;
        }

        private float[] applyAdditiveUv(
                AnnModel model,
                float[] values,
                JsonObject supportingData
        ) {
            // The wp, bp and scale arrays are indexed in step with the raw UV readings, so each
            // needs at least as many entries.
            float[] uvWp = JsonArrayConverter.toFloatArray(supportingData.getAsJsonArray("uv_wp"));
            float[] uvBp = JsonArrayConverter.toFloatArray(supportingData.getAsJsonArray("uv_bp"));
            float[] uvNormalizationScaleFactor = JsonArrayConverter.toFloatArray(
                    supportingData.getAsJsonArray("uv_norm_scale_factor")
            );
            int[] uvData = Objects.requireNonNull(
                    this.uv,
                    "uv is missing for a computation that expects UV"
            ).toRaw();
            float[] uvCorrection = new float[uvData.length];
            for (int i = 0; i < uvData.length; i++) {
                // For example, raw 300 with bp 100, wp 400 and scale 2 gives (300-100)/400*2 =
                // 1.0.
                uvCorrection[i] = (uvData[i] - uvBp[i]) / uvWp[i] * uvNormalizationScaleFactor[i];
            }
            float[] correctedValues = new float[values.length];
            for (int i = 0; i < values.length; i++) {
                // Offsets repeat every 8 positions, so an offset lands on values[0], values[8] and
                // so on. Values longer than 8 need at least 8 UV readings.
                correctedValues[i] = values[i] + uvCorrection[i % 8];
            }
            return correctedValues;
        }

        /**
         * For each model in order: prepare the input, apply the "first" computations, run the
         * model, then apply the "last" computations. The result becomes the next model's input. An
         * empty model list ends in a NullPointerException.
         */
        private float[] applyCorrections() {
            float[] correctedValues = null;
            for (AnnModel model : this.models) {
                PerfTrace.mark();
                try {
                    this.values = prepareInput(model, this.values);
                    correctedValues = applyEvaluations(model, this.values, "first");
                    correctedValues = model.run(this.context, this.scale, correctedValues, this.flags);
                    PerfTrace.mark();
                    correctedValues = applyEvaluations(model, correctedValues, "last");
                    // Under the gloss flag the chain ends at the ledAfter model, and that model's
                    // output is returned without being stored in this.values.
                    if ((this.flags & CorrectionFlags.GLOSS_CORRECTION_FLAG) == CorrectionFlags.GLOSS_CORRECTION_FLAG
                            && model.ledAfter) {
                        break;
                    }
                    this.values = correctedValues;
                } catch (IOException exception) {
                    // A model that cannot run fails the whole chain; no intermediate values are
                    // returned as the result.
                    throw new UncheckedIOException(exception);
                }
            }
            return Objects.requireNonNull(correctedValues);
        }

        /**
         * Runs matching computations in their stored order, each on the previous one's result.
         * Unknown algorithm names leave the values unchanged.
         */
        public float[] applyEvaluations(
                AnnModel model,
                float[] values,
                String evaluationPoint
        ) {
            for (JsonElement element : model.customComputations) {
                JsonObject computation = element.getAsJsonObject();
                boolean matchesPoint = computation.get("relative_evaluation").getAsString().equals(evaluationPoint);
                if (!matchesPoint) {
                    continue;
                }
                boolean runOnCorrection = computation.get("run_on_correction").getAsBoolean();
                // Under the gloss flag, on the ledAfter model, only computations marked
                // run_on_correction apply.
                if ((this.flags & CorrectionFlags.GLOSS_CORRECTION_FLAG) == CorrectionFlags.GLOSS_CORRECTION_FLAG
                        && model.ledAfter
                        && !runOnCorrection) {
                    continue;
                }
                if (computation.get("algorithm_name").getAsString().equals(AlgorithmNames.ADDITIVE_UV_NORM_ALGORITHM)) {
                    values = applyAdditiveUv(model, values, computation.getAsJsonObject("supporting_data"));
                }
                if (computation.get("algorithm_name").getAsString().equals(AlgorithmNames.UV_NORMALIZED_ALGORITHM)) {
                    values = applyUvNormalized(model, values, computation.getAsJsonObject("supporting_data"));
                }
            }
            return values;
        }

        /**
         * NONE returns the same array. Otherwise a new array is built with a prefix. For example,
         * PREDICTED_GU_AND_RAW_UV with 8 raw UV values and 31 inputs gives 40 floats: gloss, then
         * the UV readings, then the inputs.
         */
        private float[] prepareInput(AnnModel model, float[] input) {
            if (model.prependMode == AnnModel.PrependMode.NONE) {
                return input;
            }
            if (this.gloss == null) {
                Log.wtf("Variable-SDK", "gloss measurement is missing for pathway requiring a data format");
            }
            float[] correctedData = null;
            switch (model.prependMode) {
                case PREDICTED_GLOSS_VALUE:
                    correctedData = new float[input.length + 1];
                    correctedData[0] = this.gloss.getGloss();
                    System.arraycopy(input, 0, correctedData, 1, input.length);
                    break;
                case RAW_GLOSS_VALUE:
                    correctedData = new float[input.length + 1];
                    // The ambient reading is boxed; a null value fails with the given message
                    // instead of on unboxing.
                    correctedData[0] = Objects.requireNonNull(
                            this.gloss.getAmbientGloss(),
                            "ambient gloss value is missing"
                    ).floatValue();
                    System.arraycopy(input, 0, correctedData, 1, input.length);
                    break;
                case PREDICTED_GU_AND_RAW_UV:
                    if (this.uv == null) {
                        Log.wtf("Variable-SDK", "rawUV is missing for pathway for data format PREDICTED_GU_AND_UV");
                    }
                    int[] rawUvValues = this.uv.toRaw();
                    correctedData = new float[input.length + 1 + rawUvValues.length];
                    correctedData[0] = this.gloss.getGloss();
                    for (int i = 0; i < rawUvValues.length; i++) {
                        correctedData[i + 1] = rawUvValues[i];
                    }
                    // The inputs start after the gloss slot and every UV slot.
                    System.arraycopy(input, 0, correctedData, rawUvValues.length + 1, input.length);
                    break;
            }
            return Objects.requireNonNull(correctedData);
        }

        /**
         * Single entry point; each call runs the whole model chain starting from the current
         * values.
         */
        public float[] compute() {
            PerfTrace.mark();
            return applyCorrections();
        }
    }

}
