/*
 * Holds one reflectance curve with its batch, model type and uniform wavelength grid, and turns it
 * into CIELAB. Each sample is weighted by the illuminant's power and the observer's
 * colour-matching functions, and the sums go to Lab.fromXYZ. average builds the point-wise mean of
 * curves on the same grid, and toMap gives a serialisable form. The values array is copied on the
 * way in and out, so an instance never changes after construction.
 */
package com.welnemex.color;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A reflectance curve (0..1) sampled from {@code start} nm every {@code step} nm, as produced by a
 * spectral output space.
 */
public class SpectralCurve implements BatchedColor {
  private final String batch;
  private final String type;
  private final double[] values;
  private final int start;
  private final int step;

  public SpectralCurve(String batch, String type, double[] values, int start, int step) {
    // Rejected up front so that every curve's samples rise strictly in wavelength.
    if (step <= 0) {
      throw new IllegalArgumentException("spectral step must be positive: " + step);
    }
    this.batch = batch;
    this.type = type;
    this.values = values.clone();
    this.start = start;
    this.step = step;
  }

  /**
   * The point-wise mean of curves sampled alike (batch and type of the first); null for none.
   */
  public static SpectralCurve average(List<SpectralCurve> curves) {
    if (curves == null || curves.isEmpty()) {
      return null;
    }
    SpectralCurve first = curves.get(0);
    double[] sum = new double[first.values.length];
    for (SpectralCurve curve : curves) {
      // Every curve must share start, step and length with the first, since mixing grids would add
      // values from different wavelengths. Example: [0.2, 0.4] and [0.4, 0.6] average to [0.3,
      // 0.5].
      if (curve.start != first.start || curve.step != first.step || curve.values.length != sum.length) {
        throw new IllegalArgumentException("cannot average curves sampled differently");
      }
      for (int i = 0; i < sum.length; i++) {
        sum[i] += curve.values[i];
      }
    }
    for (int i = 0; i < sum.length; i++) {
      sum[i] /= curves.size();
    }
    return new SpectralCurve(first.batch, first.type, sum, first.start, first.step);
  }

  /**
   * CIELAB by summing reflectance x illuminant power x colour-matching function at the curve's own
   * wavelengths (CIE 15). The reference white is summed over the same wavelengths, so a perfect
   * reflector gives L = 100, a = b = 0 whatever the range.
   */
  public LabColor toLab(Illuminants illuminant, Observer observer) {
    double[] xyz = new double[3];
    double[] white = new double[3];
    for (int i = 0; i < values.length; i++) {
      // The multiplication is done in double, so start + i·step cannot overflow int for long
      // curves.
      double wavelength = start + (double) i * step;
      double power = illuminant.power(wavelength);
      double[] cmf = observer.colorMatching(wavelength);
      for (int c = 0; c < 3; c++) {
        // No wavelength-interval factor is applied. It would cancel anyway, because fromXYZ
        // divides xyz by white, and white is summed over the same grid.
        white[c] += power * cmf[c];
        xyz[c] += values[i] * power * cmf[c];
      }
    }
    // A white Y of zero means no sample had both illuminant power and a non-zero ȳ. Dividing by it
    // in fromXYZ would give infinities.
    if (white[1] == 0) {
      throw new IllegalStateException("curve " + start + " nm + " + values.length + " x " + step + " nm lies outside the CIE tables");
    }
    return Lab.fromXYZ(xyz, white, illuminant, observer);
  }

  /** Lab under the 10° observer, the SDK's default. */
  @Override
  public LabColor toLab(Illuminants illuminant) {
    return toLab(illuminant, Observer.TEN_DEGREE);
  }

  @Override
  public LabColor getLabColor() {
    // Computed afresh on each call; nothing is cached.
    return toLab(Illuminants.D65, Observer.TEN_DEGREE);
  }

  @Override
  public SpectralCurve getSpectralCurve() {
    return this;
  }

  @Override
  public String getBatch() {
    return batch;
  }

  @Override
  public String getModelID() {
    return type;
  }

  public double[] getRawData() {
    // Returns a copy, so callers cannot alter the stored samples.
    return values.clone();
  }

  public Map<String, Object> toMap() {
    Map<String, Object> map = new LinkedHashMap<>();
    map.put("batch", batch);
    map.put("model", type);
    map.put("start", start);
    map.put("step", step);
    map.put("values", ColorScan.toList(values));
    return map;
  }
}
