// Stand-in for LiteRT (com.google.ai.edge.litert), which the registries here do not serve and no
// served package runs on the JVM. The stand-in model file layout: any 4 bytes, "TFL3" at bytes 4-7
// (as CalibrationAssets checks), little-endian int32 input size N and output size M, then M*N
// float32 weights (row-major, one row per output) and M float32 biases: one dense layer W*x+b.
package com.google.ai.edge.litert;

/** A float tensor of fixed size. */
public class TensorBuffer implements AutoCloseable {
    private float[] data;

    TensorBuffer(int size) {
        this.data = new float[size];
    }

    public void writeFloat(float[] values) throws LiteRtException {
        float[] target = require();
        if (values.length != target.length) {
            throw new LiteRtException("Tensor size mismatch: " + values.length + " != " + target.length);
        }
        System.arraycopy(values, 0, target, 0, values.length);
    }

    public float[] readFloat() throws LiteRtException {
        return require().clone();
    }

    float[] require() throws LiteRtException {
        if (data == null) throw new LiteRtException("TensorBuffer is closed");
        return data;
    }

    @Override
    public void close() {
        data = null;
    }
}
