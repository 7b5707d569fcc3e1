/*
 * Holds a CIELAB triple with the illuminant and observer it belongs to, and converts between it
 * and XYZ through the CIE piecewise cube-root function f and its inverse. toLab adapts a colour in
 * four steps: it goes from XYZ into Bradford cone space, scales each cone response by the ratio of
 * destination white to source white, comes back through the inverse matrix and re-encodes against
 * the destination white. average first brings every input to the first value's illuminant and then
 * takes the arithmetic mean. Instances are immutable, and illuminant and observer are never null.
 */
package com.welnemex.color;

import java.util.List;
import java.util.Objects;

/**
 * A CIELAB value (CIE 15) under a given illuminant and observer.
 */
public class Lab implements LabColor {
  /**
   * EPSILON and KAPPA are chosen so that f is continuous. At t = EPSILON the cube root gives 6/29,
   * and the linear branch gives (KAPPA·EPSILON + 16) / 116 = (8 + 16) / 116 = 6/29.
   */
  private static final double EPSILON = 216.0 / 24389.0;
  private static final double KAPPA = 24389.0 / 27.0;
  // Bradford cone response matrix and its inverse.
  private static final double[][] BRADFORD = {
      {0.8951, 0.2664, -0.1614}, {-0.7502, 1.7135, 0.0367}, {0.0389, -0.0685, 1.0296}};
  private static final double[][] BRADFORD_INVERSE = {
      {0.9869929, -0.1470543, 0.1599627}, {0.4323053, 0.5183603, 0.0492912}, {-0.0085287, 0.0400428, 0.9684867}};

  private final double l;
  private final double a;
  private final double b;
  private final Illuminants illuminant;
  private final Observer observer;

  public Lab(double l, double a, double b, Illuminants illuminant, Observer observer) {
    this.l = l;
    this.a = a;
    this.b = b;
    this.illuminant = Objects.requireNonNull(illuminant, "illuminant");
    this.observer = Objects.requireNonNull(observer, "observer");
  }

  /** Lab from tristimulus values relative to the reference white (both on the same scale). */
  static Lab fromXYZ(double[] xyz, double[] white, Illuminants illuminant, Observer observer) {
    // Each channel is divided by its own white component first, so xyz and white only need a
    // common scale. If xyz equals white, f is 1 in every channel, which gives L = 100 and a = b =
    // 0.
    double fx = f(xyz[0] / white[0]), fy = f(xyz[1] / white[1]), fz = f(xyz[2] / white[2]);
    return new Lab(116 * fy - 16, 500 * (fx - fy), 200 * (fy - fz), illuminant, observer);
  }

  private static double f(double t) {
    return t > EPSILON ? Math.cbrt(t) : (KAPPA * t + 16) / 116;
  }

  /**
   * The branch is chosen by the cube, mirroring f's test on t. For L = 100, fy is 1 and the result
   * is 1, so Y comes out equal to the white's Y.
   */
  private static double fInverse(double f) {
    double cube = f * f * f;
    return cube > EPSILON ? cube : (116 * f - 16) / KAPPA;
  }

  /** Tristimulus values on the scale of the illuminant's white point (Yn = 100). */
  double[] toXYZ() {
    double[] white = illuminant.getWhitePoint(observer);
    double fy = (l + 16) / 116;
    // Lightness alone fixes fy, and a and b shift it for X and Z. Each channel is then scaled back
    // by its white component, which undoes the division in fromXYZ.
    return new double[]{white[0] * fInverse(fy + a / 500), white[1] * fInverse(fy), white[2] * fInverse(fy - b / 200)};
  }

  /**
   * The average of L, a and b. Colours under another illuminant are adapted to the first one's;
   * mixing observers is an error.
   */
  public static LabColor average(List<LabColor> labs) {
    // Null or empty input throws here instead of dividing by zero below.
    if (labs == null || labs.isEmpty()) {
      throw new IllegalArgumentException("no Lab values to average");
    }
    LabColor first = labs.get(0);
    double l = 0, a = 0, b = 0;
    for (LabColor lab : labs) {
      // toLab changes only the illuminant and keeps the observer, so values under a different
      // observer cannot be brought to a common basis here and are rejected. Observers are compared
      // by identity.
      if (lab.getObserver() != first.getObserver()) {
        throw new IllegalArgumentException("cannot average Lab values of different observers");
      }
      // The first value comes back unchanged, because toLab returns this for its own illuminant.
      // Example: L 40 and L 60 under one illuminant average to L 50.
      LabColor adapted = lab.toLab(first.getIlluminant());
      l += adapted.getL();
      a += adapted.getA();
      b += adapted.getB();
    }
    int n = labs.size();
    // The result is always a Lab, whatever LabColor implementations came in.
    return new Lab(l / n, a / n, b / n, first.getIlluminant(), first.getObserver());
  }

  @Override
  public LabColor toLab(Illuminants target) {
    // The same illuminant short-cuts to this, which avoids a round trip through the rounded
    // Bradford matrices.
    if (target == illuminant) {
      return this;
    }
    double[] source = illuminant.getWhitePoint(observer), destination = target.getWhitePoint(observer);
    double[] sourceCone = multiply(BRADFORD, source), destinationCone = multiply(BRADFORD, destination);
    double[] cone = multiply(BRADFORD, toXYZ());
    for (int i = 0; i < 3; i++) {
      // This is a von Kries scaling per cone: the source white's cone response becomes exactly the
      // destination white's. A colour equal to the source white therefore lands, up to the
      // rounding in the inverse matrix, on the destination white with L = 100 and a = b = 0.
      cone[i] *= destinationCone[i] / sourceCone[i];
    }
    return fromXYZ(multiply(BRADFORD_INVERSE, cone), destination, target, observer);
  }

  /**
   * Plain 3×3 matrix times vector; only the first three entries of v are read.
   */
  private static double[] multiply(double[][] m, double[] v) {
    double[] r = new double[3];
    for (int i = 0; i < 3; i++) {
      r[i] = m[i][0] * v[0] + m[i][1] * v[1] + m[i][2] * v[2];
    }
    return r;
  }

  @Override
  public double getL() {
    return l;
  }

  @Override
  public double getA() {
    return a;
  }

  @Override
  public double getB() {
    return b;
  }

  @Override
  public Illuminants getIlluminant() {
    return illuminant;
  }

  @Override
  public Observer getObserver() {
    return observer;
  }

  @Override
  public String toString() {
    // Locale.ROOT keeps the decimal separator a dot whatever the device's default locale.
    return String.format(java.util.Locale.ROOT, "Lab(%.3f, %.3f, %.3f %s/%s)", l, a, b, illuminant, observer);
  }
}
