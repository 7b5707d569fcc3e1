/*
 * Applies a feed-forward network, described by fields marked @Expose for Gson, to correct a Lab
 * color or a raw vector. convert scales L, a and b into the 0 to 1 range. predict picks the
 * observer's sub-network, forwardPass pushes the vector through each layer, and convert scales the
 * outputs back. Layer sizes, activation names, weights and biases are parallel lists indexed by
 * layer.
 */
package com.welnemex.bluetooth;

import com.google.gson.annotations.Expose;
import com.welnemex.color.Lab;
import com.welnemex.color.Observer;

import java.util.ArrayList;
import java.util.List;

public class NeuralNetwork implements ColorTransform{
    /**
     * Per-observer sub-networks; a selected one runs with its own layer lists in place of this
     * object's.
     */
    @Expose
    public NeuralNetwork degree_order_10;
    @Expose
    public NeuralNetwork degree_order_2;
    @Expose
    public List<List<Double>> biasWeights = new ArrayList<>();
    @Expose
    public List<Integer> shape = new ArrayList<>();
    @Expose
    public List<String> layerTypes = new ArrayList<>();
    /**
     * weights.get(i) holds one row per neuron of layer i+1, each row as long as the previous
     * layer's output; biasWeights is indexed the same way.
     */
    @Expose
    public List<List<double[]>> weights = new ArrayList<>();

    //low level vector multiplication implementation
    private static double[] forwardPass(NeuralNetwork network, double[] sample){
        double[] result = null;
        for(int layerIndex = 1; layerIndex < network.layerTypes.size(); layerIndex++){
            List<Double> bias = network.biasWeights.get(layerIndex-1);
            final List<double[]> weightMatrix = network.weights.get(layerIndex-1);
            final int layerSize = network.shape.get(layerIndex);
            final String layerName = network.layerTypes.get(layerIndex);
            result = new double[layerSize];
            //for each position in layer
            for(int j = 0; j < layerSize; j++){
                final double[] weights = weightMatrix.get(j);
                result[j] = network.activate(layerName, ColorMath.MatrixMath.dot(weights, sample) + bias.get(j));
            }
            sample = result;
        }
        return result;
    }

    //predict and interpolation
    private double[] predict(double[] sample, Observer observer) {
        // Without the observer's sub-network this network itself answers.
        switch(observer) {
            case TEN_DEGREE:
                if(degree_order_10 == null){
                    return forwardPass(this, sample);
                }
                return forwardPass(degree_order_10, sample);
            default:
                if(degree_order_2 == null){
                    return forwardPass(this, sample);
                }
                return forwardPass(degree_order_2, sample);
        }
    }

    /**
     * Type names other than the four listed, LinearLayer included, return the sum unchanged;
     * GaussianLayer gives exp(-x²), which is 1 at zero.
     */
    private double activate(String type, double weightedLayerSum){
        switch(type) {
            case "SigmoidLayer":
                return 1 / (1 + Math.exp(-weightedLayerSum));
            case "ReluLayer":
                return Math.max(weightedLayerSum, 0);
            case "TanhLayer":
                return Math.tanh(weightedLayerSum);
            case "GaussianLayer":
                return Math.exp(-weightedLayerSum * weightedLayerSum);
            case "LinearLayer":
            default:
                return weightedLayerSum;
        }
    }

    @Override
    public Lab convert(final Lab lab, final Observer observer) {
        final double[] sample = lab.toArray();
        // L in 0..100 maps to 0..1, and a and b in -128..128 map to 0..1. For example a = -64
        // becomes 0.25, and an output of 0.25 maps back to -64.
        sample[0] = sample[0] / 100d;
        sample[1] = (sample[1] + 128d) / 256d;
        sample[2] = (sample[2] + 128d) / 256d;
        double[] scaledPredictions = predict(sample, observer);
        // Outputs are scaled the same way, so they are mapped back to L, a and b.
        scaledPredictions[0] = scaledPredictions[0] * 100d;
        scaledPredictions[1] = scaledPredictions[1] * 256d - 128d;
        scaledPredictions[2] = scaledPredictions[2] * 256d - 128d;
        return new Lab(scaledPredictions, lab.getIlluminant(), observer);
    }

    @Override
    public double[] convertRaw(double[] rawInput) {
        // Runs this network's own layers directly, with no scaling and no observer choice.
        return forwardPass(this, rawInput);
    }

}
