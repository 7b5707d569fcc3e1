/*
 * Wraps an instrument's UV channel counts and copies the array on the way in and out, so the
 * stored counts cannot change. A null array stays null and prints as "UVMeasurementnull".
 */
package com.welnemex.color;

import java.util.Arrays;

/**
 * The raw counts of the instrument's UV channels for one scan (null when the instrument has no
 * UV sensor).
 */
public class UVMeasurement {
  private final int[] raw;

  public UVMeasurement(int[] raw) {
    this.raw = (raw == null) ? null : raw.clone();
  }

  public int[] toRaw() {
    return (raw == null) ? null : raw.clone();
  }

  @Override
  public String toString() {
    return "UVMeasurement" + Arrays.toString(raw);
  }
}
