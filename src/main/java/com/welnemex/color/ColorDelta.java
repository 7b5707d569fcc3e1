/*
 * Computes colour differences between two LabColor values. compute dispatches on the type, and
 * deltaE2000 evaluates the formula from the six coordinates, with hueDegrees supplying hue angles
 * in 0..360.
 */
package com.welnemex.color;

/**
 * Colour difference formulas. CIEDE2000 follows CIE 142-2001 in the form published by Sharma, Wu
 * and Dalal (2005), with kL = kC = kH = 1.
 */
public final class ColorDelta {
  public enum Types { DeltaE2000 }

  private ColorDelta() {
  }

  public static double compute(Types type, LabColor first, LabColor second) {
    switch (type) {
      case DeltaE2000:
        return deltaE2000(first.getL(), first.getA(), first.getB(), second.getL(), second.getA(), second.getB());
      default:
        throw new IllegalArgumentException("unsupported colour difference: " + type);
    }
  }

  static double deltaE2000(double l1, double a1, double b1, double l2, double a2, double b2) {
    double c7 = Math.pow((Math.hypot(a1, b1) + Math.hypot(a2, b2)) / 2, 7);
    // G depends on the mean chroma of the unmodified a*, b*. Near zero chroma the square root is
    // 0, so G is 0.5 and a* is stretched by 1.5; at high chroma G tends to 0 and a* is left almost
    // unchanged.
    double g = 0.5 * (1 - Math.sqrt(c7 / (c7 + Math.pow(25, 7))));
    double ap1 = (1 + g) * a1, ap2 = (1 + g) * a2;
    double cp1 = Math.hypot(ap1, b1), cp2 = Math.hypot(ap2, b2);
    double hp1 = hueDegrees(b1, ap1), hp2 = hueDegrees(b2, ap2);

    double dL = l2 - l1, dC = cp2 - cp1, dh = 0;
    // The hue difference is zero when either chroma is zero; otherwise it is taken the short way
    // round the hue circle.
    if (cp1 * cp2 != 0) {
      dh = hp2 - hp1;
      if (dh > 180) dh -= 360;
      else if (dh < -180) dh += 360;
    }
    // The hue difference is a chord weighted by both chromas. For example, cp1 = cp2 = 10 and dh =
    // 60 give 2·10·sin 30° = 10.
    double dH = 2 * Math.sqrt(cp1 * cp2) * Math.sin(Math.toRadians(dh / 2));

    // hMean starts as the sum of the hues. When either chroma is 0, that sum is used unchanged.
    double lMean = (l1 + l2) / 2, cMean = (cp1 + cp2) / 2, hMean = hp1 + hp2;
    if (cp1 * cp2 != 0) {
      // Hues 10 and 20 give 15. Hues 350 and 10 differ by more than 180, and their sum of 360 is
      // not below 360, so the mean is (360 − 360)/2 = 0, the mean taken the short way round.
      if (Math.abs(hp1 - hp2) <= 180) hMean /= 2;
      else hMean = (hMean < 360) ? (hMean + 360) / 2 : (hMean - 360) / 2;
    }
    double t = 1 - 0.17 * Math.cos(Math.toRadians(hMean - 30)) + 0.24 * Math.cos(Math.toRadians(2 * hMean))
        + 0.32 * Math.cos(Math.toRadians(3 * hMean + 6)) - 0.20 * Math.cos(Math.toRadians(4 * hMean - 63));
    double dTheta = 30 * Math.exp(-Math.pow((hMean - 275) / 25, 2));
    double cMean7 = Math.pow(cMean, 7);
    double rc = 2 * Math.sqrt(cMean7 / (cMean7 + Math.pow(25, 7)));
    double l50 = (lMean - 50) * (lMean - 50);
    double sl = 1 + 0.015 * l50 / Math.sqrt(20 + l50);
    double sc = 1 + 0.045 * cMean;
    double sh = 1 + 0.015 * cMean * t;
    double rt = -Math.sin(Math.toRadians(2 * dTheta)) * rc;
    double tl = dL / sl, tc = dC / sc, th = dH / sh;
    // The rt·tc·th term couples the chroma and hue differences. dTheta, and so rt, is largest when
    // hMean is near 275.
    return Math.sqrt(tl * tl + tc * tc + th * th + rt * tc * th);
  }

  private static double hueDegrees(double b, double a) {
    // An achromatic colour gets hue 0 explicitly.
    if (a == 0 && b == 0) return 0;
    double h = Math.toDegrees(Math.atan2(b, a));
    // atan2 returns −180..180; negative results are shifted by 360 so that hues lie in 0..360.
    return h < 0 ? h + 360 : h;
  }
}
