// Stand-in for LiteRT (com.google.ai.edge.litert), which the registries here do not serve and no
// served package runs on the JVM. The stand-in model file layout: any 4 bytes, "TFL3" at bytes 4-7
// (as CalibrationAssets checks), little-endian int32 input size N and output size M, then M*N
// float32 weights (row-major, one row per output) and M float32 biases: one dense layer W*x+b.
package com.google.ai.edge.litert;

/** The runtime environment models are compiled in; the stand-in needs no state for it. */
public class Environment {
    private Environment() {
    }

    public static Environment create() throws LiteRtException {
        return new Environment();
    }
}
