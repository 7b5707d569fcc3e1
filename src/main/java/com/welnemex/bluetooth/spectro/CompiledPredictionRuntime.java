/*
 * Validates prediction arguments on the caller's thread, then hands each prediction to one daemon
 * worker thread. As a result, the cache, its byte total and the lazily created LiteRT environment
 * are touched only from that thread. On the worker, runPrediction reuses or loads a model, evicts
 * least recently used entries to respect the entry and byte limits, checks tensor sizes against
 * the caller's contract, runs the model and returns a copied, finite output. LoadedModel and
 * ModelLoader keep the cache logic apart from LiteRT, whose implementation compiles each file for
 * the CPU accelerator with exactly one input and one output buffer.
 */
package com.welnemex.bluetooth.spectro;

import perf.PerfTrace;

import com.google.ai.edge.litert.Accelerator;
import com.google.ai.edge.litert.CompiledModel;
import com.google.ai.edge.litert.Environment;
import com.google.ai.edge.litert.LiteRtException;
import com.google.ai.edge.litert.TensorBuffer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Runs LiteRT predictions on a single worker thread and keeps compiled models
// in an LRU cache keyed by their canonical file path.
public final class CompiledPredictionRuntime {
    private static final int DEFAULT_MAX_MODELS = 64;
    /**
     * The byte limit is compared with model file lengths on disk, not with memory used by compiled
     * models; 32 MiB is 33,554,432 bytes.
     */
    private static final long DEFAULT_MAX_BYTES = 32L * 1024 * 1024;

    /**
     * cacheHit is true only when the model came from the cache without being loaded for this call.
     */
    public static final class Result {
        public final float[] output;
        public final boolean cacheHit;

        Result(float[] output, boolean cacheHit) {
            this.output = output;
            this.cacheHit = cacheHit;
        }
    }

    /**
     * Callers use writeInput, run, then read; the sizes are float element counts, and close
     * releases every native resource the model holds.
     */
    interface LoadedModel extends AutoCloseable {
        void writeInput(float[] values) throws IOException;

        void run() throws IOException;

        float[] read() throws IOException;

        int getInputSize();

        int getOutputSize();

        @Override
        void close();
    }

    interface ModelLoader {
        LoadedModel loadModel(File file) throws IOException;
    }

    /**
     * The holder class defers creating the shared instance, and its LiteRT loader, until shared()
     * is first called.
     */
    private static final class SharedHolder {
        static final CompiledPredictionRuntime INSTANCE =
                new CompiledPredictionRuntime(
                        new LiteRtModelLoader(), DEFAULT_MAX_MODELS, DEFAULT_MAX_BYTES);
    }

    private final int maxEntries;
    private final long maxBytes;
    private final ModelLoader loader;
    /**
     * Access order (true) makes get and put move an entry to the end, so iteration starts at the
     * least recently used entry, which evictOldest relies on.
     */
    private final LinkedHashMap<String, CacheEntry> cache = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * The factory records its thread in workerThread so runOnWorker can tell when it is already
     * running on the worker; daemon status keeps the thread from holding the JVM open.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "variable-litert-cpu");
        thread.setDaemon(true);
        workerThread = thread;
        return thread;
    });
    /**
     * Sum of sizeBytes over the entries currently in cache; it is changed only on the worker.
     */
    private long cachedBytes;
    private volatile Thread workerThread;

    CompiledPredictionRuntime(ModelLoader loader, int maxEntries, long maxBytes) {
        // Both limits must be at least 1.
        if (maxEntries < 1 || maxBytes < 1) throw new IllegalArgumentException("Invalid cache limits");
        this.loader = loader;
        this.maxEntries = maxEntries;
        this.maxBytes = maxBytes;
    }

    public static CompiledPredictionRuntime shared() {
        return SharedHolder.INSTANCE;
    }

    public void clear() throws IOException {
        // Every cached model is closed even if some close calls throw; the first failure is
        // rethrown only after the cache and byte count are reset.
        runOnWorker(() -> {
            RuntimeException failure = null;
            for (CacheEntry entry : new ArrayList<>(cache.values())) {
                try {
                    entry.model.close();
                } catch (RuntimeException error) {
                    if (failure == null) failure = error;
                }
            }
            cache.clear();
            cachedBytes = 0;
            if (failure != null) throw failure;
            return null;
        });
    }

    public Result predict(
            File model, float[] input, long[] shape, int expectedOutputSize) throws IOException {
        PerfTrace.Trace trace = PerfTrace.start();
        trace.checkpoint();
        if (model == null
                || input == null
                || shape == null
                || shape.length == 0
                || expectedOutputSize < 1) {
            throw new IllegalArgumentException("Invalid prediction arguments");
        }
        // The product of the dimensions must equal the number of input values; for example, shape
        // {1, 4} gives 4, so input needs exactly 4 floats.
        long declared = 1;
        for (long dimension : shape) {
            // Dividing before multiplying keeps the product within int range. For example,
            // declared 1,048,576 with dimension 4,096 fails, because Integer.MAX_VALUE / 4096 is
            // 524,287.
            if (dimension < 1 || declared > Integer.MAX_VALUE / dimension) {
                throw new IllegalArgumentException("Invalid input shape");
            }
            declared *= dimension;
        }
        if (declared != input.length) throw new IllegalArgumentException("Input shape does not match values");
        for (float value : input) {
            if (!Float.isFinite(value)) throw new IllegalArgumentException("Non-finite input");
        }
        // The worker uses this copy of the validated values, so writes to the caller's array from
        // another thread cannot reach the model.
        final float[] inputSnapshot = input.clone();
        trace.checkpoint();
        return runOnWorker(
                        () -> {
                            try (PerfTrace.Scope ignored = PerfTrace.enter(trace)) {
                                return runPrediction(model, inputSnapshot, expectedOutputSize, trace);
                            }
                        });
    }

    /**
     * Returns without waiting. The submitted task calls clear on the worker, where runOnWorker
     * runs it inline, and since the Future is dropped, a close failure is not reported.
     */
    public void requestClear() {
        executor.submit(() -> {
            clear();
            return null;
        });
    }

    private Result runPrediction(
            File model, float[] input, int expectedOutputSize, PerfTrace.Trace trace)
            throws IOException {
        trace.checkpoint();
        // Keying by canonical path lets different paths to the same file share one entry.
        File canonical = model.getCanonicalFile();
        if (!canonical.isFile() || canonical.length() == 0) {
            throw new IOException("Prediction model is missing or empty");
        }
        String key = canonical.getPath();
        CacheEntry entry = cache.get(key);
        // A cached entry counts as stale when the file's length or modification time differs from
        // what was recorded when the entry was made.
        if (entry != null
                && (entry.sizeBytes != canonical.length()
                        || entry.lastModified != canonical.lastModified())) {
            // The file changed since it was cached; drop the stale model.
            cache.remove(key);
            cachedBytes -= entry.sizeBytes;
            entry.model.close();
            entry = null;
        }
        boolean hit = entry != null;
        // True while the cache owns the entry and is responsible for closing it.
        boolean ownershipTransferred = hit;
        if (!hit) {
            long expectedBytes = canonical.length();
            long expectedModified = canonical.lastModified();
            trace.checkpoint();
            // Evicts least recently used entries until one more entry and its bytes fit. The loop
            // stops once the cache is empty, so an oversized model still loads. For example, with
            // 30 MiB cached and a 4 MiB model, eviction continues until at most 28 MiB remain.
            while (!cache.isEmpty()
                    && (cache.size() >= maxEntries || cachedBytes + expectedBytes > maxBytes)) {
                evictOldest();
            }
            trace.checkpoint();
            LoadedModel loaded = loader.loadModel(canonical);
            // The file is checked again after loading, because a write during loading would leave
            // the compiled model out of step with the recorded length and time.
            if (expectedBytes != canonical.length() || expectedModified != canonical.lastModified()) {
                loaded.close();
                throw new IOException("Prediction model changed while loading");
            }
            entry = new CacheEntry(canonical, loaded);
            // A model larger than maxBytes is used for this call only; ownershipTransferred stays
            // false, so the finally block closes it afterwards.
            if (expectedBytes <= maxBytes) {
                cache.put(key, entry);
                cachedBytes += entry.sizeBytes;
                ownershipTransferred = true;
            }
        }
        try {
            trace.checkpoint();
            if (entry.model.getInputSize() != input.length
                    || entry.model.getOutputSize() != expectedOutputSize) {
                throw new IOException("Model tensor size does not match prediction contract");
            }
            trace.checkpoint();
            entry.model.writeInput(input);
            trace.checkpoint();
            entry.model.run();
            trace.checkpoint();
            float[] output = entry.model.read();
            trace.checkpoint();
            if (output == null || output.length != expectedOutputSize) {
                throw new IOException("Invalid prediction output size");
            }
            for (float value : output) {
                if (!Float.isFinite(value)) {
                    throw new IOException("Non-finite prediction output");
                }
            }
            // The copy gives the caller an array of its own.
            return new Result(output.clone(), hit);
        } catch (PerfTrace.TraceException error) {
            throw error;
        } catch (IOException | RuntimeException | LinkageError error) {
            if (ownershipTransferred) {
                cache.remove(key);
                cachedBytes -= entry.sizeBytes;
            }
            ownershipTransferred = false;
            try {
                entry.model.close();
            } catch (RuntimeException closeError) {
                error.addSuppressed(closeError);
            }
            // Never close this entry again from the outer cleanup path.
            entry = null;
            throw error;
        } finally {
            // Closes an uncached model after a successful run.
            if (!ownershipTransferred && entry != null) entry.model.close();
        }
    }

    /**
     * The cache must not be empty; with access order, the first entry is the least recently used
     * one.
     */
    private void evictOldest() {
        Map.Entry<String, CacheEntry> eldest = cache.entrySet().iterator().next();
        cache.remove(eldest.getKey());
        cachedBytes -= eldest.getValue().sizeBytes;
        eldest.getValue().model.close();
    }

    /**
     * Runs inline when already on the worker, because submitting from the single worker thread and
     * then waiting would block it on its own queued task. Otherwise it submits and waits,
     * unwrapping ExecutionException so the original IOException, RuntimeException or Error is
     * rethrown, and wrapping other causes.
     */
    private <T> T runOnWorker(Callable<T> task) throws IOException {
        if (Thread.currentThread() == workerThread) {
            try {
                return task.call();
            } catch (IOException | RuntimeException exception) {
                throw exception;
            } catch (Exception exception) {
                throw new IOException("Prediction worker failed", exception);
            }
        }
        try {
            return executor.submit(task).get();
        } catch (InterruptedException exception) {
            // Restores the interrupt flag that get cleared before reporting the failure.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted waiting for prediction", exception);
        } catch (ExecutionException exception) {
            Throwable cause = exception.getCause();
            if (cause instanceof IOException) throw (IOException) cause;
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IOException("Prediction worker failed", cause);
        }
    }

    /**
     * Closes every buffer even if some throw, then rethrows the first failure; a null list is
     * accepted because the loader may fail before creating its buffers.
     */
    private static void closeAll(List<TensorBuffer> buffers) {
        if (buffers == null) return;
        RuntimeException first = null;
        for (TensorBuffer buffer : buffers) {
            try {
                buffer.close();
            } catch (RuntimeException error) {
                if (first == null) first = error;
            }
        }
        if (first != null) throw first;
    }

    private static final class CacheEntry {
        final LoadedModel model;
        final long lastModified;
        final long sizeBytes;

        /**
         * Length and modification time are read when the entry is built and then drive both
         * staleness checks and byte accounting.
         */
        CacheEntry(File model, LoadedModel loaded) {
            this.lastModified = model.lastModified();
            this.sizeBytes = model.length();
            this.model = loaded;
        }
    }

    private static final class LiteRtModel implements LoadedModel {
        private final CompiledModel model;
        private final List<TensorBuffer> inputs;
        private final List<TensorBuffer> outputs;
        private final int inputSize;
        private final int outputSize;

        LiteRtModel(
                CompiledModel model,
                List<TensorBuffer> inputs,
                List<TensorBuffer> outputs,
                int inputSize,
                int outputSize) {
            this.model = model;
            this.inputs = inputs;
            this.outputs = outputs;
            this.inputSize = inputSize;
            this.outputSize = outputSize;
        }

        @Override
        public void writeInput(float[] values) throws IOException {
            try {
                // Index 0 is the only buffer, because the loader accepts only models with exactly
                // one input and one output.
                inputs.get(0).writeFloat(values);
            } catch (LiteRtException exception) {
                throw new IOException("LiteRT input write failed", exception);
            }
        }

        @Override
        public void run() throws IOException {
            try {
                model.run(inputs, outputs);
            } catch (LiteRtException exception) {
                throw new IOException("LiteRT execution failed", exception);
            }
        }

        @Override
        public float[] read() throws IOException {
            try {
                return outputs.get(0).readFloat();
            } catch (LiteRtException exception) {
                throw new IOException("LiteRT output read failed", exception);
            }
        }

        @Override
        public int getInputSize() {
            return inputSize;
        }

        @Override
        public int getOutputSize() {
            return outputSize;
        }

        @Override
        public void close() {
            try {
                closeAll(inputs);
            } finally {
                try {
                    closeAll(outputs);
                } finally {
                    model.close();
                }
            }
        }
    }

    private static final class LiteRtModelLoader implements ModelLoader {
        /**
         * Created on the first load and reused for every later model; loadModel runs only on the
         * worker thread.
         */
        private Environment environment;

        @Override
        public LoadedModel loadModel(File model) throws IOException {
            try {
                if (environment == null) {
                    environment = Environment.create();
                }
                CompiledModel.Options options = new CompiledModel.Options(Accelerator.CPU);
                options.setCpuOptions(new CompiledModel.CpuOptions(1, null, null));
                CompiledModel compiled = CompiledModel.create(model.getPath(), options, environment);
                List<TensorBuffer> inputs = null;
                List<TensorBuffer> outputs = null;
                try {
                    inputs = compiled.createInputBuffers();
                    outputs = compiled.createOutputBuffers();
                    if (inputs.size() != 1 || outputs.size() != 1) {
                        throw new IOException("Expected one float input and output");
                    }
                    // Sizes come from the lengths of the float arrays read from the freshly
                    // created buffers.
                    int inputSize = inputs.get(0).readFloat().length;
                    int outputSize = outputs.get(0).readFloat().length;
                    return new LiteRtModel(compiled, inputs, outputs, inputSize, outputSize);
                } catch (IOException | LiteRtException | RuntimeException | LinkageError error) {
                    // Releases whatever was created, in the same nested order as
                    // LiteRtModel.close, before rethrowing.
                    try {
                        closeAll(inputs);
                    } finally {
                        try {
                            closeAll(outputs);
                        } finally {
                            compiled.close();
                        }
                    }
                    throw error;
                }
            } catch (LiteRtException exception) {
                throw new IOException("LiteRT model initialization failed", exception);
            }
        }
    }
}
