// Stand-in for LiteRT (com.google.ai.edge.litert), which the registries here do not serve and no
// served package runs on the JVM. The stand-in model file layout: any 4 bytes, "TFL3" at bytes 4-7
// (as CalibrationAssets checks), little-endian int32 input size N and output size M, then M*N
// float32 weights (row-major, one row per output) and M float32 biases: one dense layer W*x+b.
package com.google.ai.edge.litert;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class CompiledModel implements AutoCloseable {
    private final int inputSize;
    private final int outputSize;
    private final float[] weights;
    private final float[] biases;
    private boolean closed;

    private CompiledModel(int inputSize, int outputSize, float[] weights, float[] biases) {
        this.inputSize = inputSize;
        this.outputSize = outputSize;
        this.weights = weights;
        this.biases = biases;
    }

    public static CompiledModel create(String filePath, Options options, Environment env) throws LiteRtException {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(Paths.get(filePath));
        } catch (IOException e) {
            throw new LiteRtException("Cannot read model " + filePath, e);
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (bytes.length < 16 || bytes[4] != 'T' || bytes[5] != 'F' || bytes[6] != 'L' || bytes[7] != '3') {
            throw new LiteRtException("Not a model file: " + filePath);
        }
        int n = buffer.getInt(8);
        int m = buffer.getInt(12);
        if (n < 1 || m < 1 || bytes.length != 16 + 4L * ((long) m * n + m)) {
            throw new LiteRtException("Malformed model " + filePath + " (" + n + " -> " + m + ")");
        }
        buffer.position(16);
        float[] weights = new float[m * n];
        float[] biases = new float[m];
        buffer.asFloatBuffer().get(weights).get(biases);
        return new CompiledModel(n, m, weights, biases);
    }

    public List<TensorBuffer> createInputBuffers() throws LiteRtException {
        check();
        return List.of(new TensorBuffer(inputSize));
    }

    public List<TensorBuffer> createOutputBuffers() throws LiteRtException {
        check();
        return List.of(new TensorBuffer(outputSize));
    }

    /** Computes outputs[0] = W * inputs[0] + b. */
    public void run(List<TensorBuffer> inputs, List<TensorBuffer> outputs) throws LiteRtException {
        check();
        if (inputs.size() != 1 || outputs.size() != 1) throw new LiteRtException("Expected one input and one output");
        float[] x = inputs.get(0).require();
        float[] y = outputs.get(0).require();
        if (x.length != inputSize || y.length != outputSize) throw new LiteRtException("Buffer shape mismatch");
        for (int i = 0; i < outputSize; i++) {
            float sum = biases[i];
            for (int j = 0; j < inputSize; j++) sum += weights[i * inputSize + j] * x[j];
            y[i] = sum;
        }
    }

    private void check() throws LiteRtException {
        if (closed) throw new LiteRtException("CompiledModel is closed");
    }

    @Override
    public void close() {
        closed = true;
    }

    /** Compile options; the stand-in runs on the CPU, on the calling thread, whatever they say. */
    public static class Options {
        public Options(Accelerator... accelerators) {
        }

        public Options setCpuOptions(CpuOptions cpuOptions) {
            return this;
        }
    }

    public static class CpuOptions {
        public CpuOptions(Integer numThreads, Integer xnnPackFlags, String xnnPackWeightCachePath) {
        }
    }
}
