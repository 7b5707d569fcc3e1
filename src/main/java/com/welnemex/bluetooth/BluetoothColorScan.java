/*
 * Holds one Bluetooth color reading and offers a correction pipeline for such readings. The
 * reading part is the raw three-channel vector, the battery level, the batch, model and serial
 * copied from calibration data, and the two- and ten-degree adjusted Labs and batched Labs, which
 * callers read back through the ColorScan accessors and toMap. In the pipeline, correctBatchMatrix
 * takes the white reference from row 18, stores it in whitePoint and applies a quadratic channel
 * correction to each reference row. correctRawColor applies the same normalization and correction
 * to a raw reading, then maps it through a matrix. correctMatrix fits such a matrix by least
 * squares. Row count, column count and default white point come from overridable hooks that return
 * zeros here.
 */
package com.welnemex.bluetooth;

import com.welnemex.color.BatchedColor;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.ColorScan;
import com.welnemex.color.GlossMeasurement;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.color.UVMeasurement;
import com.welnemex.color.XYZ;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class BluetoothColorScan implements ColorScan {
    private final float battery;
    protected final String batch;
    protected final String model;
    protected final String serial;
    private final double[] rawColor;
    /**
     * Starts as zeros and is replaced by correctBatchMatrix; correctRawColor divides by each
     * component, so that call has to come first.
     */
    protected double[] whitePoint = new double[3];
    /**
     * Filtered by illuminant and observer in getBatchedLabColors and flattened in toMap;
     * getBatchedColors hands out this same list, so changes made through it show up in both.
     */
    protected final LinkedList<BatchedLabColor> batchedLabs;

    /**
     * Neither adjusted Lab is assigned in this class, yet getAdjustedLabColor, toColor, toHex and
     * toMap dereference them, so they must be set before any of those calls.
     */
    protected LabColor adjustedLabTwoDegree;
    protected LabColor adjustedLabTenDegree;


    /**
     * Keeps the passed raw array reference itself and reads batch, model and serial from the
     * calibration data once; batchedLabs starts empty.
     */
    BluetoothColorScan(final double[] rawColor,
                       final float battery,
                       final CalibrationData calibrationData) {
        this.battery = battery;
        this.rawColor = rawColor;
        this.batch = calibrationData.getBatch();
        this.model = calibrationData.getModel();
        this.serial = calibrationData.getSerial();

        this.batchedLabs = new LinkedList<>();
    }

    @Override
    public LabColor getAdjustedLabColor(Illuminants targetIlluminant, Observer observerAngle){
        // Only TEN_DEGREE selects the ten-degree Lab; every other observer value falls back to the
        // two-degree Lab before conversion to the target illuminant.
        switch (observerAngle){
            case TEN_DEGREE:
                return this.adjustedLabTenDegree.toLab(targetIlluminant);
            default:
                return this.adjustedLabTwoDegree.toLab(targetIlluminant);
        }
    }

    public String getBatch() {
        return batch;
    }

    @Override
    public <K extends BatchedColor> Collection<K> getBatchedColors() {
        // The cast is unchecked, so element reads only succeed when K is a supertype of
        // BatchedLabColor; the collection returned is the internal list, not a copy.
        return (Collection<K>) this.batchedLabs;
    }

    @Override
    public List<BatchedLabColor> getBatchedLabColors(Illuminants targetIlluminant, Observer observerAngle) {
        // Ten-degree requests get a fresh empty list without the batched Labs being examined.
        if(observerAngle == Observer.TEN_DEGREE){
            return new ArrayList<>();
        }
        // Objects.equals lets a null illuminant or observer match a null on the stored color; the
        // collected result is a new list, so changing it leaves batchedLabs untouched.
        return this.batchedLabs.stream()
                .filter(
                        color -> (
                                Objects.equals(color.getIlluminant(), targetIlluminant)
                                    &&
                                Objects.equals(color.getObserverAngle(), observerAngle)
                         )
                )
                .collect(Collectors.toList());
    }

    @Override
    public String getModel() {
        return model;
    }

    @Override
    public String getNativeBatch() {
        return this.batch;
    }

    @Override
    public String getNativeModel() {
        return this.model;
    }

    @Override
    public double[] getRawColor() {
        return rawColor;
    }

    @Override
    public GlossMeasurement getGloss() {
        return null;
    }

    @Override
    public UVMeasurement getUV() {
        return null;
    }

    @Override
    public LabColor getAdjustedLabColor(){
        return this.adjustedLabTwoDegree;
    }

    @Override
    public int toColor(){
        return this.adjustedLabTwoDegree.toColor();
    }

    @Override
    public String toHex(){
        return this.adjustedLabTwoDegree.toHex();
    }

    @Override
    public SpectralCurve getSpectralCurve(){
        return null;
    }

    @Override
    public SpectralCurve getSpectralCurve(String targetIlluminant){
        return null;
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> result = new HashMap<>();

        result.put("model", model);
        result.put("batch", batch);
        result.put("serial", serial);
        // The array is stored by reference, so later changes to rawColor appear in the map.
        result.put("raw_color", rawColor);
        result.put("adjusted_lab_10_degree", adjustedLabTenDegree.toMap());
        result.put("adjusted_lab", adjustedLabTwoDegree.toMap());

        // -1 marks an unknown battery level; the key is then left out rather than stored as -1.
        if (battery != -1){
            result.put("battery", battery);
        }

        List<Map<String, Object>> batchedLabs = new ArrayList<>();
        for(BatchedLabColor batchedLab: this.batchedLabs){
            Map<String, Object> batchedMap = new HashMap<>();
            batchedMap.put("batch", batchedLab.getBatch());
            batchedMap.put("model", batchedLab.getModelID());
            // Each batched Lab is converted to its own illuminant, so entries with different
            // illuminants keep their native values.
            batchedMap.put("lab", batchedLab.toLab(batchedLab.getIlluminant()).toMap());
            batchedLabs.add(batchedMap);
        }

        result.put("batched_labs", batchedLabs);

        return result;
    }

    /**
     * Normalizes each channel to a percentage of whitePoint and applies a quadratic cross-channel
     * correction to the first and third channels, while the second passes through. It then maps
     * the result through the given matrix. Example: x=50, y=40 gives 50 - 0.0015·2500 +
     * 0.0007·50·40 = 47.65 for the first channel.
     */
    protected double[] correctRawColor(double[] rawColor, double[][] inverse){

        double[] preparedXYZ = new double[]{
                100 * rawColor[0]/whitePoint[0],
                100 * rawColor[1]/whitePoint[1],
                100 * rawColor[2]/whitePoint[2]
        };

        double x = preparedXYZ[0];
        double y = preparedXYZ[1];
        double z = preparedXYZ[2];

        // The same coefficients appear as literals in correctBatchMatrix; raw readings and
        // reference rows must be corrected alike, so a change here needs the matching change
        // there.
        double Yscale = -0.0007;
        double Yadd = -0.0012;
        double polySlope = 0.0015;

        return ColorMath.MatrixMath.multiplyVector(
                inverse,
                new double[]{
                        x - polySlope*x*x - Yscale*x*y,
                        y,
                        z - 0.0016*z*z - (Yadd)*y*x
                }
        );
    }

    /**
     * Serves as the source white in chromaticAdaptation and as the white point handed to the
     * illuminant conversion in toCustomIlluminant.
     */
    protected double[] getDefaultWhitePoint(){
        return new double[]{0,0,0};
    }

    /**
     * Both counts default to 0, which makes correctBatchMatrix return an empty matrix and passes a
     * column count of 0 to the illuminant conversion.
     */
    protected int getRowCount(){ return 0; }

    protected int getColumnCount(){
        return 0;
    }

    /**
     * Only the first three values of each row are used, and inverse needs at least 19 rows because
     * row 18 is read before the loops. As a side effect whitePoint is overwritten, and later
     * correctRawColor calls divide by it. Example: white row (80, 90, 70) and row (40, 45, 35)
     * normalize to (50, 50, 50), giving x = 50 - 3.75 + 1.75 = 48 and z = 50 - 4 + 3 = 49.
     */
    protected double[][] correctBatchMatrix(double[][] inverse, double[][] batch){
        // The row count comes from getRowCount, not from inverse.length, so rows beyond that count
        // are ignored.
        double[][] normalized =
                new double[getRowCount()][3];
        double[][] correctedMatrix =
                new double[getRowCount()][3];

        // row 18 holds the white reference
        final double[] white = inverse[18];
        this.whitePoint = new double[]{
            white[0],
            white[1],
            white[2]
        };
        for(int i = 0; i < getRowCount(); i++) {
            normalized[i][0] = 100 * inverse[i][0] / this.whitePoint[0];
            normalized[i][1] = 100 * inverse[i][1] / this.whitePoint[1];
            normalized[i][2] = 100 * inverse[i][2] / this.whitePoint[2];
        }
        for(int i = 0; i < getRowCount(); i++) {
            double x = normalized[i][0];
            double y = normalized[i][1];
            correctedMatrix[i][0] = x - (0.0015*x*x) - ((-0.0007)*x*y);
            correctedMatrix[i][1] = y;
            correctedMatrix[i][2] = normalized[i][2]- (0.0016*normalized[i][2]*normalized[i][2]) - (-0.0012 * normalized[i][1]*normalized[i][0]);
        }
        return correctedMatrix;
    }

    /**
     * Converts the samples to the custom illuminant, then uses multiplyByInverse to solve by least
     * squares for the matrix that carries the transposed target onto the transposed converted
     * samples.
     */
    double[][] correctMatrix(
                                    double[][] target, double[][] sample){
        double[][] inverse = ColorMath.MatrixMath.transpose(target);
        final double[][] xyzThermaRaw = toCustomIlluminant(sample);
        return multiplyByInverse(
                ColorMath.MatrixMath.transpose(xyzThermaRaw),
                inverse
        );
    }


    protected double[] chromaticAdaptation(double x, double y, double z, boolean toTwoDegree){
        // The two targets are the D65 white when toTwoDegree is true, and the D50 white otherwise,
        // each with Y scaled to 1.
        double[] target = toTwoDegree ? new double[]{0.95047, 1.0, 1.08883} : new double[]{0.96422, 1.0, 0.82521};
        // The diagonal below divides by the cone responses of this white, so it has to give
        // nonzero responses for a finite result.
        double[] source = getDefaultWhitePoint();
        //Bradford matrix
        double[][] bradford = new double[][]{
            {0.8951, 0.2664, -0.1614},
            {-0.7502, 1.7135, 0.0367},
            {0.0389, -0.0685, 1.0296}
        };
        //inverse Bradford matrix
        double[][] iBradford = new double[][]{
            {0.9869929, -0.1470543, 0.1599627},
            {0.4323053, 0.5183603, 0.0492912},
            {-0.0085287, 0.0400428, 0.9684867}
        };
        //source "cone response domain"
        double[] srcLMS = ColorMath.MatrixMath.multiplyVector(bradford, source);
        //target "cone response domain"
        double[] dstLMS = ColorMath.MatrixMath.multiplyVector(bradford, target);
        //matrix with target cone response domain on diagonal
        double[][] diag = new double[][]{
                {dstLMS[0] / srcLMS[0], 0d, 0d},
                {0d, dstLMS[1] / srcLMS[1], 0d},
                {0d, 0d, dstLMS[2] / srcLMS[2]}
        };
        //collapsed to a single transformation matrix
        double[][] transform = ColorMath.MatrixMath.multiply(
        	    ColorMath.MatrixMath.multiply(iBradford, diag),
                bradford
        );
        //adapted rgb or sample
        return ColorMath.MatrixMath.multiplyVector(
                transform,
                new double[]{x,y,z}
        );
    }

    /**
     * Computes A·Bᵀ·(B·Bᵀ)⁻¹, the least-squares X for X·B ≈ A. B·Bᵀ must be invertible, so a
     * three-row B needs at least three independent columns.
     */
    static double[][] multiplyByInverse(
            double[][] aMatrix, double[][] bMatrix
    ) {
        double[][] bTransposed = ColorMath.MatrixMath.transpose(bMatrix);

        double[][] lhs = ColorMath.MatrixMath.multiply(aMatrix, bTransposed);
        double[][] rhs = ColorMath.MatrixMath.multiply(bMatrix, bTransposed);

        // The return value is ignored and rhs is used afterwards as the inverse, so this step
        // relies on invert working on rhs in place.
        ColorMath.MatrixMath.invert(rhs);

        return ColorMath.MatrixMath.multiply(lhs, rhs);
    }

    /**
     * Takes the overridable column count and default white point, which are both zero with the
     * defaults in this class.
     */
    double[][] toCustomIlluminant(double[][] input){
        double[] defaultWhitePoint = getDefaultWhitePoint();
        return XYZ.d50XYZ2CustomIlluminant(
                input, getColumnCount(), defaultWhitePoint
        );
    }

}
