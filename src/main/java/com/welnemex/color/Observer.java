/*
 * Enumerates the two CIE observers, each holding its colour-matching table. It offers interpolated
 * lookup into that table and lenient parsing of observer names given as text.
 */
package com.welnemex.color;

import java.util.Locale;

/**
 * CIE standard colorimetric observers: TWO_DEGREE is the CIE 1931 2° observer, TEN_DEGREE the CIE
 * 1964 10° observer. Their colour-matching functions are in {@link CieData}.
 */
public enum Observer {
  TWO_DEGREE(CieData.CMF_1931_2),
  TEN_DEGREE(CieData.CMF_1964_10);

  private final double[][] cmf;

  Observer(double[][] cmf) {
    this.cmf = cmf;
  }

  /** x̄, ȳ, z̄ at a wavelength (nm): linear between table entries, 0 outside the table. */
  double[] colorMatching(double wavelength) {
    // A fresh array is built on each call, ordered x̄, ȳ, z̄ to follow the rows of cmf.
    return new double[]{CieData.at(cmf[0], wavelength), CieData.at(cmf[1], wavelength), CieData.at(cmf[2], wavelength)};
  }

  /** Accepts the constant names and the usual spellings: "2", "10°", "2deg", "CIE 1931", "1964"... */
  public static Observer fromString(String s) {
    // Upper-casing with Locale.ROOT keeps matching independent of the device locale. A null s
    // throws NullPointerException here.
    String v = s.trim().toUpperCase(Locale.ROOT);
    for (Observer observer : values()) {
      if (observer.name().equals(v)) return observer;
    }
    if (v.contains("1931")) return TWO_DEGREE;
    if (v.contains("1964")) return TEN_DEGREE;
    // The year tests run first; after them only the digits count. So "10°" and "10 deg" both give
    // "10", while "12", or "2 and 10" (digits "210"), fall through to the exception.
    String digits = v.replaceAll("[^0-9]", "");
    if (digits.equals("2") || v.startsWith("TWO")) return TWO_DEGREE;
    if (digits.equals("10") || v.startsWith("TEN")) return TEN_DEGREE;
    throw new IllegalArgumentException("unknown observer: " + s);
  }
}
