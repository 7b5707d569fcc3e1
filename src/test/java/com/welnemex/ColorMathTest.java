/*
 * Checks the colour maths against reference numbers, and each test builds its own inputs, so no
 * state is shared. CIEDE2000 is tested on published pairs in both argument orders. Spectral
 * integration is tested against CIE white points and two flat reflectances under every illuminant
 * and observer. A full scan is turned into a bridge map, serialised to JSON and parsed back into a
 * ColorScan. Its raw sense values, gloss, UV and batched Lab colours must come back unchanged.
 */
package com.welnemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.welnemex.bluetooth.ScanResult;
import com.welnemex.color.BatchedColor;
import com.welnemex.color.BatchedColorValue;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.ColorScan;
import com.welnemex.color.GlossMeasurement;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Lab;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.color.UVMeasurement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ColorMathTest {
  // Sharma, Wu and Dalal (2005), Table 1: L1, a1, b1, L2, a2, b2, ΔE00 (as the npm package
  // delta-e 0.0.8 carries them in tests/main.js).
  private static final double[][] SHARMA = {
      {50.0000, 2.6772, -79.7751, 50.0000, 0.0000, -82.7485, 2.0425},
      {50.0000, 3.1571, -77.2803, 50.0000, 0.0000, -82.7485, 2.8615},
      {50.0000, 2.8361, -74.0200, 50.0000, 0.0000, -82.7485, 3.4412},
      {50.0000, -1.3802, -84.2814, 50.0000, 0.0000, -82.7485, 1.0000},
      {50.0000, -1.1848, -84.8006, 50.0000, 0.0000, -82.7485, 1.0000},
      {50.0000, -0.9009, -85.5211, 50.0000, 0.0000, -82.7485, 1.0000},
      {50.0000, 0.0000, 0.0000, 50.0000, -1.0000, 2.0000, 2.3669},
      {50.0000, -1.0000, 2.0000, 50.0000, 0.0000, 0.0000, 2.3669},
      {50.0000, 2.4900, -0.0010, 50.0000, -2.4900, 0.0009, 7.1792},
      {50.0000, 2.4900, -0.0010, 50.0000, -2.4900, 0.0010, 7.1792},
      {50.0000, 2.4900, -0.0010, 50.0000, -2.4900, 0.0011, 7.2195},
      {50.0000, 2.4900, -0.0010, 50.0000, -2.4900, 0.0012, 7.2195},
      {50.0000, -0.0010, 2.4900, 50.0000, 0.0009, -2.4900, 4.8045},
      {50.0000, -0.0010, 2.4900, 50.0000, 0.0010, -2.4900, 4.8045},
      {50.0000, -0.0010, 2.4900, 50.0000, 0.0011, -2.4900, 4.7461},
      {50.0000, 2.5000, 0.0000, 50.0000, 0.0000, -2.5000, 4.3065},
      {50.0000, 2.5000, 0.0000, 73.0000, 25.0000, -18.0000, 27.1492},
      {50.0000, 2.5000, 0.0000, 61.0000, -5.0000, 29.0000, 22.8977},
      {50.0000, 2.5000, 0.0000, 56.0000, -27.0000, -3.0000, 31.9030},
      {50.0000, 2.5000, 0.0000, 58.0000, 24.0000, 15.0000, 19.4535},
      {50.0000, 2.5000, 0.0000, 50.0000, 3.1736, 0.5854, 1.0000},
      {50.0000, 2.5000, 0.0000, 50.0000, 3.2972, 0.0000, 1.0000},
      {50.0000, 2.5000, 0.0000, 50.0000, 1.8634, 0.5757, 1.0000},
      {50.0000, 2.5000, 0.0000, 50.0000, 3.2592, 0.3350, 1.0000},
      {60.2574, -34.0099, 36.2677, 60.4626, -34.1751, 39.4387, 1.2644},
      {63.0109, -31.0961, -5.8663, 62.8187, -29.7946, -4.0864, 1.2630},
      {61.2901, 3.7196, -5.3901, 61.4292, 2.2480, -4.9620, 1.8731},
      {35.0831, -44.1164, 3.7933, 35.0232, -40.0716, 1.5901, 1.8645},
      {22.7233, 20.0904, -46.6940, 23.0331, 14.9730, -42.5619, 2.0373},
      {36.4612, 47.8580, 18.3852, 36.2715, 50.5065, 21.2231, 1.4146},
      {90.8027, -2.0831, 1.4410, 91.1528, -1.6435, 0.0447, 1.4441},
      {90.9257, -0.5406, -0.9208, 88.6381, -0.8985, -0.7239, 1.5381},
      {6.7747, -0.2908, -2.4247, 5.8714, -0.0985, -2.2286, 0.6377},
      {2.0776, 0.0795, -1.1350, 0.9033, -0.0636, -0.5514, 0.9082}
  };

  @Test
  public void deltaE2000MatchesThePublishedPairsBothWays() {
    // The tolerance of 5e-5 fits the table's four decimal places. Checking second against first as
    // well proves the result is symmetric. The pairs whose a* values straddle zero sit on the hue
    // wraparound, where a change of 0.0001 in b* moves the result from 7.1792 to 7.2195.
    for (double[] p : SHARMA) {
      Lab first = new Lab(p[0], p[1], p[2], Illuminants.D65, Observer.TWO_DEGREE);
      Lab second = new Lab(p[3], p[4], p[5], Illuminants.D65, Observer.TWO_DEGREE);
      assertEquals(Arrays.toString(p), p[6], first.compare(ColorDelta.Types.DeltaE2000, second), 5e-5);
      assertEquals(Arrays.toString(p), p[6], second.compare(ColorDelta.Types.DeltaE2000, first), 5e-5);
    }
  }

  @Test
  public void spectralCurveIntegratesAgainstTheCieTables() {
    // D65 white points for the 2° and 10° observers with Y scaled to 100, to within 0.03.
    assertArrayEquals(new double[]{95.047, 100, 108.883}, Illuminants.D65.getWhitePoint(Observer.TWO_DEGREE), 0.03);
    assertArrayEquals(new double[]{94.811, 100, 107.304}, Illuminants.D65.getWhitePoint(Observer.TEN_DEGREE), 0.03);
    // 31 samples from 400 nm in 10 nm steps span 400 to 700 nm; the grey curve covers the same
    // range with 61 samples in 5 nm steps.
    double[] white = new double[31];
    Arrays.fill(white, 1);
    double[] grey = new double[61];
    Arrays.fill(grey, 0.5);
    for (Illuminants illuminant : Illuminants.values()) {
      for (Observer observer : Observer.values()) {
        LabColor lab = new SpectralCurve("b", "m", white, 400, 10).toLab(illuminant, observer);
        // A perfect reflector integrates to the illuminant's own white, so every illuminant and
        // observer pairing must give exactly 100, 0, 0.
        assertArrayEquals(illuminant + "/" + observer, new double[]{100, 0, 0}, new double[]{lab.getL(), lab.getA(), lab.getB()}, 1e-9);
        // Y = 0.5 gives L* = 116 * 0.5^(1/3) - 16 whatever the sampling (here 5 nm from 400).
        lab = new SpectralCurve("b", "m", grey, 400, 5).toLab(illuminant, observer);
        // 116 × 0.7937 − 16 ≈ 76.07; only L* is checked for the grey.
        assertEquals(116 * Math.cbrt(0.5) - 16, lab.getL(), 1e-9);
      }
    }
  }

  @Test
  public void scanMapComesBackThroughTheBridgeAsTheSameScan() {
    // Values with many significant digits check that the float readings survive a pass through
    // doubles without rounding.
    float[] sense = {0.7123457f, 0.3333333f, 1.1999f, 0.2000001f};
    double[] reflectance = new double[31];
    // A ramp from 0.2 at 400 nm to 0.8 at 700 nm, rising 0.02 per sample.
    for (int i = 0; i < reflectance.length; i++) reflectance[i] = 0.2 + 0.6 * i / 30.0;
    SpectralCurve curve = new SpectralCurve("NATIVE", "spectrum", reflectance, 400, 10);
    // A Lab-only space under D50/2°: asked for D65/2° it is adapted, asked for 10° it is left out.
    BatchedColor labSpace = new BatchedColorValue("LAB", "lab", new Lab(100, 0, 0, Illuminants.D50, Observer.TWO_DEGREE));
    ScanResult scan = new ScanResult(ScanResult.DeviceKind.SPECTRO, "SP100001", "Spectro One", "NATIVE", "Spectro",
        sense, new double[]{0.5, 0.6, 0.7, 0.8}, reflectance, curve, 1201, null, List.of(curve, labSpace),
        new int[]{300, 301}, new UVMeasurement(new int[]{290, 291}));
    scan.setGloss(new GlossMeasurement("scan", new float[]{0.31f, 0.41f, 0.51f, 0.61f}, 812f, null, 0));
    scan.setDeltaE(0.42);

    Gson gson = new Gson();
    // The path under test: toMap, JSONUtility.convert into a bridge map, back to plain Java
    // collections, Gson to JSON text, and ColorScan.create parsing that text.
    ColorScan back = ColorScan.create(gson.toJson(JSONUtility.recursivelyDeconstructReadableMap(JSONUtility.convert(scan.toMap()))));

    double[] raw = back.getRawColor();
    float[] senseBack = new float[raw.length];
    // getRawColor returns doubles; casting each back to float must reproduce the original exactly,
    // hence the tolerance of 0.
    for (int i = 0; i < raw.length; i++) senseBack[i] = (float) raw[i];
    assertArrayEquals(sense, senseBack, 0f);
    assertArrayEquals(scan.getGloss().toRaw(), back.getGloss().toRaw(), 0f);
    assertEquals(scan.getGloss().getGloss(), back.getGloss().getGloss(), 0f);
    // The ambient gloss of 812 given to the GlossMeasurement constructor must come back unchanged.
    assertEquals(812f, back.getGloss().getAmbientGloss(), 0f);
    assertArrayEquals(new int[]{300, 301}, back.getUV().toRaw());
    for (Observer observer : Observer.values()) {
      List<BatchedColor> before = scan.getBatchedLabColors(Illuminants.D65, observer);
      List<BatchedColor> after = back.getBatchedLabColors(Illuminants.D65, observer);
      // The counts follow from the Lab-only space being built for the 2° observer, while the
      // spectral curve serves both observers.
      assertEquals(observer == Observer.TWO_DEGREE ? 2 : 1, after.size());
      for (int i = 0; i < before.size(); i++) {
        assertEquals(before.get(i).getBatch(), after.get(i).getBatch());
        // Each colour, in order, must keep its batch name and land at a CIEDE2000 difference of 0
        // (within 1e-9) after the round trip.
        assertEquals(0, before.get(i).toLab(Illuminants.D65).compare(ColorDelta.Types.DeltaE2000, after.get(i).toLab(Illuminants.D65)), 1e-9);
      }
    }
    // Index 1 is the Lab-only space; D50 white (100, 0, 0) adapted to D65 must stay neutral white
    // to within 1e-4.
    LabColor adapted = back.getBatchedLabColors(Illuminants.D65, Observer.TWO_DEGREE).get(1).toLab(Illuminants.D65);
    assertArrayEquals(new double[]{100, 0, 0}, new double[]{adapted.getL(), adapted.getA(), adapted.getB()}, 1e-4);
  }
}
