/*
 * Lists the CIE illuminants the colour code supports, each backed by a spectral power table, and
 * computes and caches each illuminant's reference white per observer. fromString normalises
 * free-form text, such as package metadata, before matching it against a constant name.
 */
package com.welnemex.color;

import java.util.Locale;

/**
 * CIE standard illuminants with their relative spectral power distributions (in {@link CieData}).
 */
public enum Illuminants {
  D65(CieData.D65),
  D50(CieData.D50),
  A(CieData.A),
  C(CieData.C),
  F2(CieData.F2),
  F7(CieData.F7),
  F11(CieData.F11);

  private final double[] spd;
  /**
   * One cache slot per Observer constant, filled lazily by getWhitePoint.
   */
  private final double[][] whitePoints = new double[Observer.values().length][];

  Illuminants(double[] spd) {
    this.spd = spd;
  }

  /** Relative spectral power at a wavelength (nm): linear between table entries, 0 outside. */
  double power(double wavelength) {
    return CieData.at(spd, wavelength);
  }

  /**
   * Xn, Yn, Zn of the perfect reflecting diffuser over the whole table, scaled to Yn = 100 (D65:
   * 95.047, 100, 108.883 for the 2° observer).
   */
  public synchronized double[] getWhitePoint(Observer observer) {
    // Synchronized so two threads cannot fill the same slot at once. The cached array is never
    // handed out, only clones of it.
    double[] white = whitePoints[observer.ordinal()];
    if (white == null) {
      white = new double[3];
      for (double wavelength = CieData.START; wavelength <= CieData.END; wavelength += CieData.STEP) {
        double[] cmf = observer.colorMatching(wavelength);
        for (int i = 0; i < 3; i++) {
          white[i] += power(wavelength) * cmf[i];
        }
      }
      // Scaling by 100/Y makes Yn exactly 100 whatever the table's absolute level.
      double scale = 100 / white[1];
      for (int i = 0; i < 3; i++) {
        white[i] *= scale;
      }
      whitePoints[observer.ordinal()] = white;
    }
    return white.clone();
  }

  /** Case and separators are ignored: "d65", "CIE D65", "F-11" and "F11" all parse. */
  public static Illuminants fromString(String s) {
    // " cie f-11 " becomes "CIE F-11", then " F-11", then "F11", which matches F11.
    String v = s.trim().toUpperCase(Locale.ROOT).replaceFirst("^CIE", "").replaceAll("[\\s_\\-]", "");
    for (Illuminants illuminant : values()) {
      if (illuminant.name().equals(v)) return illuminant;
    }
    throw new IllegalArgumentException("unknown illuminant: " + s);
  }
}
