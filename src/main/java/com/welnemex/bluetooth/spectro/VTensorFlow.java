/*
 * Downloads a device's model package into the app cache and runs its TensorFlow graphs as a chain
 * over spectral readings. OutputSpace reads one output-space JSON object, and getModels turns its
 * ann_order into ModelInfo entries using node details from the ANN structure object. The static
 * runInference passes each model's output to the next model. Each ModelInfo call opens its .pb
 * file from the per-serial directory, builds a fresh VTensorFlow, then feeds, runs, fetches and
 * closes it. Call flags decide whether the chain stops before or after LED correction at the one
 * model marked for it.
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
import com.welnemex.bluetooth.ChromaMinerService;
import com.welnemex.bluetooth.SpectroColorInstrument;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.util.ProgressListener;
import com.welnemex.util.json.JSONSerializer;
import com.welnemex.util.zip.ZipFileDownloadTask;
import com.welnemex.util.zip.ZipFileNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import java8.util.function.Consumer;

import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

/**
 * Adds only constructors to the TensorFlow interface. AutoCloseable lets ModelInfo close each
 * instance by try-with-resources after a single inference.
 */
public class VTensorFlow extends TensorFlowInferenceInterface implements AutoCloseable {

    /**
     * Creates the per-serial cache directory if needed and collects ZipFileNode entries for it. It
     * hands them, with the server call for this serial, to ZipFileDownloadTask. An IOException is
     * printed and rethrown unchanged.
     */
    public static void download(Context context, String spectroSerial,
                                final ProgressListener listener) throws IOException {
        try {
            final File modelsDir = getModelsDir(context, spectroSerial);
            if (!modelsDir.exists()) {
                // mkdirs also creates the shared spectro parent folder on first use.
                if (!modelsDir.mkdirs()) {
                    throw new IOException("failed to create ColorScan directory");
                }
            }

            List<ZipFileNode> fileNodes = ZipFileNode.all(modelsDir);
            new ZipFileDownloadTask(context, ChromaMinerService.getDownloadSpectroZipCall(spectroSerial),
                    fileNodes, listener).download();

        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns the same array, not a copy, when the length already matches. Otherwise it returns a
     * new array that is truncated or zero-padded: five values resized to 3 keep the first three,
     * and three values resized to 5 end with two zeros.
     */
    private static float[] resize(float[] input, int sizeX) {
        if (input.length == sizeX) {
            return input;
        }

        float[] result = new float[sizeX];
        System.arraycopy(input, 0, result, 0, Math.min(input.length, sizeX));
        return result;
    }

    /**
     * Chains the models in list order, each output becoming the next model's input. An empty list
     * ends in a NullPointerException from requireNonNull, and a model that fails to load throws.
     */
    public static float[] runInference(Context context, List<ModelInfo> models,
                                       float[] verificationData,
                                       Consumer<float[]> lineprofileCorrection, long flags) {

        float[] output = null;
        for (final ModelInfo model : models) {
            try {
                output = model.runInference(context, lineprofileCorrection,  verificationData, flags);
                // The chain stops at the LED-marked model when either exit flag is set, so later
                // models never run and output holds that model's result. Without those flags, the
                // output becomes the next model's input.
                if (((SpectroColorInstrument.FLAG_EXIT_TENSOR_FLOW_AFTER_CORRECTION & flags) == SpectroColorInstrument.FLAG_EXIT_TENSOR_FLOW_AFTER_CORRECTION ||
                        (SpectroColorInstrument.FLAG_EXIT_TENSOR_FLOW_BEFORE_CORRECTION & flags) == SpectroColorInstrument.FLAG_EXIT_TENSOR_FLOW_BEFORE_CORRECTION) && model.applyCorrectionFactorAfterPredict) {
                    break;
                }
                verificationData = output;

            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        return Objects.requireNonNull(output);
    }

    /**
     * Yields cacheDir/spectro/<serial>, the same path download fills and getModelFile reads.
     * Android may delete cache files when storage runs low.
     */
    public static File getModelsDir(Context context, final String serial) {
        File spectroDir = new File(context.getCacheDir(), "spectro");
        return new File(spectroDir, serial);
    }

    private static File getModelFile(Context context, String serial, String fileName) {
        File modelDir = getModelsDir(context, serial);
        if (!modelDir.exists()) {
            // Log.wtf only logs here. The path is still returned, and ModelInfo.runInference
            // checks whether the file exists.
            Log.wtf("Variable-SDK", "model file missing");

        }
        return new File(modelDir, fileName);
    }

    public VTensorFlow(AssetManager assetManager, String modelFilename) {
        super(assetManager, modelFilename);
    }

    /**
     * Used by ModelInfo to load downloaded model files, while the public constructor loads a graph
     * from app assets.
     */
    private VTensorFlow(InputStream modelStream) {
        super(modelStream);
    }

    /**
     * Reads keys only when an accessor is called. A required key that is absent therefore fails at
     * that call, usually as a NullPointerException from Gson returning null.
     */
    public final static class OutputSpace {
        public static final String GLOSS_V1_ALGO = "gloss";
        public static final String GLOSS_V2_ALGO = "gloss_v2";

        private final JsonObject outputSpace;
        private final JsonObject annStructure;
        private final String serial;

        public OutputSpace(String serial, JsonObject outputSpace, JsonObject annStructure) {
            this.outputSpace = outputSpace;
            this.annStructure = annStructure;
            this.serial = serial;
        }

        public List<ModelInfo> getModels() {
            final JsonArray annOrder = this.outputSpace.getAsJsonArray("ann_order");
            List<ModelInfo> models = new ArrayList<>();

            for (int i = 0; i < annOrder.size(); i++) {
                final String modelStructureAsKey = annOrder.get(i).getAsString();
                // LED correction is applied only after the model named by led_adjustment_after
                boolean applyLedCorrection = false;
                if (outputSpace.has("led_adjustment_after")) {
                    if (outputSpace.get("led_adjustment_after").getAsString().equals(modelStructureAsKey)) {
                        applyLedCorrection = true;
                    }
                }
                // The file name is the ann_order key plus ".pb", and testModelsOrThrow strips that
                // suffix to find the same annStructure entry. A key with no annStructure entry
                // makes the ModelInfo constructor throw.
                models.add(new ModelInfo(this.serial, String.format("%s.pb", modelStructureAsKey),
                        annStructure.getAsJsonObject(modelStructureAsKey),
                        applyLedCorrection));

            }

            return models;
        }

        /**
         * Returns null when verification_data or the entry is absent. This variant yields floats,
         * and parseVerification yields doubles.
         */
        public float[] parseVerificationF(String entry) {
            final JsonObject verificationObject = getVerificationTileData();
            if (verificationObject == null || !verificationObject.has(entry)) {
                return null;
            }
            final JsonArray json = verificationObject.getAsJsonArray(entry);
            return JSONSerializer.toFloatList(json);
        }

        public double[] parseVerification(String entry) {
            final JsonObject verificationObject = getVerificationTileData();
            if (verificationObject == null || !verificationObject.has(entry)) {
                return null;
            }
            final JsonArray json = verificationObject.getAsJsonArray(entry);
            return JSONSerializer.toDoubles(json);
        }

        public SpectralCurve parseVerificationCurve(String entry) {
            final double[] res = parseVerification(entry);
            if (res == null) {
                return null;
            }

            // The curve is built with start 400 and step 10 fixed here, not taken from
            // output_format as getSpectralDescriptors does.
            return new SpectralCurve(getBatch(), res, 400, 10);
        }

        public JsonObject getVerificationTileData() {
            return outputSpace.getAsJsonObject("verification_data");
        }

        public JsonObject requireVerificationData() {
            return Objects.requireNonNull(getVerificationTileData(), "verification data is missing in device package");
        }

        public boolean isNative() {
            return outputSpace.get("is_native").getAsBoolean();
        }

        public int getPriority() {
            return outputSpace.get("priority").getAsInt();
        }

        public String getCorrectionFormat() {
            return outputSpace.get("verification_data_description").getAsString();
        }

        public Pair<Illuminants, Observer> getLabSpace() {
            final JsonObject outputFormat = outputSpace.getAsJsonObject("output_format");
            return new Pair<>(Illuminants.fromString(outputFormat.get("illuminant").getAsString()),
                    Observer.fromString(outputFormat.get("observer").getAsString()));
        }

        /**
         * The output_format form is compared case-insensitively, so "LAB" also counts as Lab
         * output.
         */
        public boolean isLabOutput() {
            return getOutputFormatID().equalsIgnoreCase("lab");
        }

        public boolean isGlossOutput() {
            return getOutputFormatID().equalsIgnoreCase("gloss");
        }

        public double[] getGlossCoefficients() {
            return JSONSerializer.toDoubles(outputSpace.getAsJsonObject("output_format").getAsJsonArray("coefficients"));
        }

        private String getOutputFormatID() {
            return outputSpace.getAsJsonObject("output_format").get("form").getAsString();
        }

        public boolean isMatchableOutput() {
            // can_search is optional, and an output space without it is not matchable.
            if (outputSpace.has("can_search")) {
                return outputSpace.get("can_search").getAsBoolean();
            }
            return false;
        }

        public boolean isSpectralOutput() {
            return getOutputFormatID().equalsIgnoreCase("spectrum");
        }

        public String getBatchFriendlyName() {
            return outputSpace.get("friendly_name").getAsString();
        }

        public JsonObject getAdditionalInfo() {
            if (outputSpace.has("additional_info")) {
                return outputSpace.getAsJsonObject("additional_info");
            }
            return null;
        }

        public JsonObject requireAdditionalInfo() {
            return Objects.requireNonNull(getAdditionalInfo(), "info.json is missing attribute additional_info");
        }

        public String getBatch() {
            return outputSpace.get("batch").getAsString();
        }

        @Override
        public String toString() {
            return String.format("Batch: %s\t OutputFormatID: %s\t Native: %s ", getBatch(), getOutputFormatID(), isNative());
        }

        /**
         * Maps the gloss black point to 0 and the white point to 1. For example, bp 2, wp 92 and
         * gloss 47 give 45 / 90 = 0.5. A null gloss fails on unboxing, and equal bp and wp divide
         * by zero, giving infinity or NaN.
         */
        public float normalizeGloss(Float gloss) {
            final JsonObject additional = Objects.requireNonNull(outputSpace.getAsJsonObject("additional_info"),
                    "missing additional_info within info.json");
            float bpOffset = additional.getAsJsonObject("gen2_gloss_wp_bp").get("gloss_bp").getAsFloat();
            float wpOffset = additional.getAsJsonObject("gen2_gloss_wp_bp").get("gloss_wp").getAsFloat();

            return (gloss - bpOffset) / (wpOffset - bpOffset);
        }


        /**
         * Works on a copy of the input. With correctLed, it runs the whole chain with the
         * exit-before-correction flag, so the result is the LED-marked model's raw prediction, and
         * the null consumer is never called. If no model is marked, every model runs. Each factor
         * is white reference over value: white 0.8 over 0.4 gives 2.0. A white array shorter than
         * the values throws, and a zero value yields infinity.
         */
        public float[] buildCorrectionFactor(String serial, float[] inputVerification, boolean correctLed) {
            float[] copy = new float[inputVerification.length];
            System.arraycopy(inputVerification, 0, copy, 0, copy.length);

            if (correctLed) {
                final float[] prediction = VTensorFlow.runInference(Variable.instance().getConfiguration().getApplicationContext(),
                        this.getModels(), copy, null,SpectroColorInstrument.FLAG_EXIT_TENSOR_FLOW_BEFORE_CORRECTION);

                copy = prediction;
            }

            final JsonArray arr = this.requireVerificationData().getAsJsonArray("white");
            final float[] correctionFactor = new float[copy.length];
            for (int i = 0; i < correctionFactor.length; i++) {
                correctionFactor[i] = arr.get(i).getAsFloat() / copy[i];
            }

            return correctionFactor;
        }

        /**
         * Returns the output format's start and step, in that order, as read from output_format.
         */
        public Pair<Integer, Integer> getSpectralDescriptors() {
            final JsonObject outputFormat = this.outputSpace.getAsJsonObject("output_format");
            return new Pair<>(outputFormat.get("start").getAsInt(), outputFormat.get("step").getAsInt());
        }

        /**
         * Replays each model's stored samples with flags 0, so no correction runs, and throws when
         * a model cannot be read or any value differs by more than 1/65536 (about 1.5e-5).
         */
        public void testModelsOrThrow() {
            for (final ModelInfo model : this.getModels()) {
                try {
                    final String fileName = model.fileName.replace(".pb", "");
                    final JsonArray samples = this.annStructure.getAsJsonObject(fileName)
                            .getAsJsonArray("samples");

                    for (int i = 0; i < samples.size(); i++) {
                        final JsonObject obj = samples.get(i).getAsJsonObject();
                        final float[] input = JSONSerializer.toFloatList(obj.getAsJsonArray("input_value"));
                        final float[] actualValues = model.runInference(Variable.instance().getConnectionManager().getApplicationContext(), null, input, 0);
                        final float[] expectedValues = JSONSerializer.toFloatList(obj.getAsJsonArray("output_value"));
                        // Only the actual length is compared, so an expected array shorter than
                        // the output throws an index error. If the model file is missing, the
                        // input itself is compared with the expected output.
                        for (int j = 0; j < actualValues.length; j++) {
                            if (Math.abs(actualValues[j] - expectedValues[j]) > (1F / (1 << 16))) {
                                throw new RuntimeException("Runtime Test have failed");
                            }
                        }

                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
    }

    /**
     * Holds one graph's node names and shapes. The second input dimension sets how many values are
     * fed.
     */
    public final static class ModelInfo {

        public final String fileName;

        private final String outputNodeName;
        private final String inputNodeName;
        private final int outputNodeShape;
        private final long[] inputNodeShape;
        private final boolean applyCorrectionFactorAfterPredict;
        private final String serial;

        public ModelInfo(String serial, String fileName, JsonObject annProperties, boolean applyCorrectionFactorAfterPredict) {
            this.serial = serial;
            this.fileName = fileName;
            this.outputNodeName = annProperties.get("output_node_name").getAsString();
            this.inputNodeName = annProperties.get("input_node_name").getAsString();
            // output_node_shape is a single count: the length of the array fetched from the output
            // node.
            this.outputNodeShape = annProperties.get("output_node_shape").getAsInt();
            this.applyCorrectionFactorAfterPredict = applyCorrectionFactorAfterPredict;
            final JsonArray jsonNodeShape = annProperties.getAsJsonArray("input_node_shape");
            // For example, [1, 31] feeds a 1 by 31 tensor, so input is resized to 31 values.
            inputNodeShape = new long[jsonNodeShape.size()];
            int i = 0;
            for (JsonElement element : jsonNodeShape) {
                inputNodeShape[i++] = element.getAsLong();
            }
        }

        public float[] runInference(Context context, Consumer<float[]> ledCorrection,
                                    float[] input, final long flags) throws IOException {

            // Each call reopens the file and builds a new graph, and nothing is cached between
            // calls.
            File modelFile = getModelFile(context, this.serial, this.fileName);

            // A missing file passes the input through unchanged, so a chain continues with the
            // same data.
            if (!modelFile.exists()) {
                return input;
            }

            float[] outputScores = new float[this.outputNodeShape];
            float[] result = null;

            try (FileInputStream fis = new FileInputStream(modelFile)) {

                try (VTensorFlow vTensorFlow = new VTensorFlow(fis)) {

                    // The shape needs at least two entries. A 36-value input with shape [1, 31]
                    // keeps its first 31 values, and a 28-value input gets three trailing zeros.
                    if (input.length != this.inputNodeShape[1]) {
                        input = VTensorFlow.resize(input, (int) this.inputNodeShape[1]);
                    }

                    vTensorFlow.feed(this.inputNodeName, input, this.inputNodeShape);
                    vTensorFlow.run(new String[]{this.outputNodeName});
                    vTensorFlow.fetch(this.outputNodeName, outputScores);

                    // outputScores already has outputNodeShape entries, so resize returns that
                    // same array.
                    result = VTensorFlow.resize(outputScores, this.outputNodeShape);

                    // Only the LED-marked model reaches these checks. Exit-before returns the raw
                    // prediction before any correction runs.
                    if (applyCorrectionFactorAfterPredict) {

                        if ((SpectroColorInstrument.FLAG_EXIT_TENSOR_FLOW_BEFORE_CORRECTION & flags) == SpectroColorInstrument.FLAG_EXIT_TENSOR_FLOW_BEFORE_CORRECTION) {
                            return result;
                        }

                        if ((SpectroColorInstrument.FLAG_LED_CORRECTION & flags) == SpectroColorInstrument.FLAG_LED_CORRECTION) {
                            // The consumer receives the result array, and whatever it changes in
                            // place is what gets returned. Setting the LED flag without a consumer
                            // throws a NullPointerException.
                            Objects.requireNonNull(ledCorrection).accept(result);

                        }
                        // Returning here matches falling through. The static runInference stops
                        // the chain by checking the same flags itself.
                        if ((SpectroColorInstrument.FLAG_EXIT_TENSOR_FLOW_AFTER_CORRECTION & flags) == SpectroColorInstrument.FLAG_EXIT_TENSOR_FLOW_AFTER_CORRECTION) {
                            return result;
                        }
                    }

                }

            }

            return result;
        }

    }

}
