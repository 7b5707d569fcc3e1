/*
 * Corrects a Lab color using the reference samples closest to it by CIEDE2000 distance. convert
 * passes the Lab array to interpolate, which calls collectNearest; that method scans every sample
 * and keeps a sorted top five through insertNearest. A reading very close to a sample takes that
 * sample's correction outright. A reading with no sample within 10 passes through unchanged. Raw
 * conversion is not supported.
 */
package com.welnemex.bluetooth;

import com.welnemex.color.ColorDelta;
import com.welnemex.color.Lab;
import com.welnemex.color.Observer;

import java.util.List;

/**
 * Corrects Lab values by weighting the corrections of the five nearest reference samples
 * by their inverse color distance.
 */
@Deprecated
class NearestNeighbor implements ColorTransform{
    /**
     * Kept as passed; the indexes that collectNearest records are positions in this list.
     */
    private final List<ReferenceSample> samples;

    public NearestNeighbor(List<ReferenceSample> samples){
        this.samples =  samples;
    }

    //simplified version (only collects top 5 nearest)
    private static void collectNearest(double[] sample, double[] neighbors, int[] indexes, List<ReferenceSample> samples){
        // Starting every slot at 100 means a sample is kept only if its distance is below 100;
        // slots left unfilled keep distance 100 and index 0.
        double[] tempDistances = new double[]{100, 100, 100, 100, 100};
        int[] tempIndexes = new int[5];
        int index = 0;
        for(ReferenceSample samplePair : samples){
            insertNearest(
                    tempDistances,
                    tempIndexes,
                    index++,
                    ColorDelta.delta2000(sample[0], sample[1], sample[2],
                                         samplePair.sampleL, samplePair.sampleA, samplePair.sampleB));
        }
        // The caller's arrays must hold at least five entries.
        for(index = 0; index < 5; index++){
            neighbors[index] = tempDistances[index];
            indexes[index] = tempIndexes[index];
        }
    }

    //inverse-distance weighted interpolation over the five nearest samples
    private double[] interpolate(double[] sample){
        double correctedL;
        double correctedA;
        double correctedB;
        double[] neighbors = new double[5];
        int[] indexes = new int[5];
        collectNearest(sample, neighbors, indexes, samples);
        //sample is extremely close to a reference sample
        if(neighbors[0]<0.5){
            ReferenceSample nearest = samples.get(indexes[0]);
            correctedL = sample[0] - nearest.correctionX;
            correctedA = sample[1] - nearest.correctionY;
            correctedB = sample[2] - nearest.correctionZ;
            //no reference sample nearby
        } else if(neighbors[0]>10){
            correctedL = sample[0];
            correctedA = sample[1];
            correctedB = sample[2];
        } else {
            ReferenceSample sample0 = samples.get(indexes[0]);
            ReferenceSample sample1 = samples.get(indexes[1]);
            ReferenceSample sample2 = samples.get(indexes[2]);
            ReferenceSample sample3 = samples.get(indexes[3]);
            ReferenceSample sample4 = samples.get(indexes[4]);

            // Example: distances 1, 2, 4, 4, 4 give weights 1, 0.5, 0.25, 0.25, 0.25, summing to
            // 2.25, so the nearest sample supplies 1/2.25, about 44 percent, of the averaged
            // correction.
            double w0 = 1/neighbors[0];
            double w1 = 1/neighbors[1];
            double w2 = 1/neighbors[2];
            double w3 = 1/neighbors[3];
            double w4 = 1/neighbors[4];
            //sample.L (un-corrected sample)
            correctedL = sample[0] - ((sample0.correctionX*w0+
                    sample1.correctionX*w1+
                    sample2.correctionX*w2+
                    sample3.correctionX*w3+
                    sample4.correctionX*w4) /
                    (w0+w1+w2+w3+w4));
            //sample.A (un-corrected sample)
            correctedA = sample[1] - ((sample0.correctionY*w0+
                    sample1.correctionY*w1+
                    sample2.correctionY*w2+
                    sample3.correctionY*w3+
                    sample4.correctionY*w4) /
                    (w0+w1+w2+w3+w4));
            //sample.B (un-corrected sample)
            correctedB = sample[2] - ((w0*sample0.correctionZ+
                    w1*sample1.correctionZ+
                    w2*sample2.correctionZ+
                    w3*sample3.correctionZ+
                    w4*sample4.correctionZ) /
                    (w0+w1+w2+w3+w4));
        }
        return new double[]{correctedL, correctedA, correctedB};
    }

    /**
     * Keeps both arrays sorted by ascending distance. The new delta goes into the first slot whose
     * distance it beats, later entries shift down one, and the fifth drops off. Because the tests
     * are strict, a tie goes after the existing entry. Example: [1, 3, 100, 100, 100] with delta 2
     * becomes [1, 2, 3, 100, 100].
     */
    private static void insertNearest(double[] tempDistances,
                                      int[] tempIndexes,
                                      int index,
                                      double delta){
        if(delta < tempDistances[0]){
            tempDistances[4] = tempDistances[3];
            tempDistances[3] = tempDistances[2];
            tempDistances[2] = tempDistances[1];
            tempDistances[1] = tempDistances[0];
            tempDistances[0] = delta;

            tempIndexes[4] = tempIndexes[3];
            tempIndexes[3] = tempIndexes[2];
            tempIndexes[2] = tempIndexes[1];
            tempIndexes[1] = tempIndexes[0];
            tempIndexes[0] = index;
            return;
        }
        if(delta < tempDistances[1]){
            tempDistances[4] = tempDistances[3];
            tempDistances[3] = tempDistances[2];
            tempDistances[2] = tempDistances[1];
            tempDistances[1] = delta;

            tempIndexes[4] = tempIndexes[3];
            tempIndexes[3] = tempIndexes[2];
            tempIndexes[2] = tempIndexes[1];
            tempIndexes[1] = index;
            return;
        }
        if(delta < tempDistances[2]){
            tempDistances[4] = tempDistances[3];
            tempDistances[3] = tempDistances[2];
            tempDistances[2] = delta;

            tempIndexes[4] = tempIndexes[3];
            tempIndexes[3] = tempIndexes[2];
            tempIndexes[2] = index;
            return;
        }
        if(delta < tempDistances[3]){
            tempDistances[4] = tempDistances[3];
            tempDistances[3] = delta;

            tempIndexes[4] = tempIndexes[3];
            tempIndexes[3] = index;
            return;
        }
        if(delta < tempDistances[4]){
            tempDistances[4] = delta;

            tempIndexes[4] = index;
        }
    }

    @Override
    public Lab convert(final Lab lab, final Observer observer) {
        // The result keeps the input's illuminant but takes the given observer; the observer plays
        // no part in the correction itself.
        double[] correctedLab = interpolate(lab.toArray());
        return new Lab(correctedLab, lab.getIlluminant(), observer);
    }

    @Override
    public double[] convertRaw(double[] rawInput) {
        // Raw vectors are not supported; every call throws.
        throw new RuntimeException("Method not implemented for Nearest Neighbor. Dev Error???");
    }


    @Deprecated
    public static class ReferenceSample{
        private Float sampleL;
        private Float sampleA;
        private Float sampleB;
        private Float correctionX;
        private Float correctionY;
        private Float correctionZ;
        public ReferenceSample(){}
        public ReferenceSample(Float sampleL, Float sampleA, Float sampleB,
                               Float correctionX, Float correctionY, Float correctionZ){
            this.sampleL = sampleL;
            this.sampleA = sampleA;
            this.sampleB = sampleB;
            this.correctionX = correctionX;
            this.correctionY = correctionY;
            this.correctionZ = correctionZ;
        }
    }

}
