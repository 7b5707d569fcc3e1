/*
 * Rebuilds a scan's gloss reading from a SpectralScanEvent, derives the normalised gloss from the
 * count, and round-trips through the bridge map. create takes the event's ambient channel and
 * count; fromMap reads back the keys toMap writes, including raw_gloss, which create never sets.
 * getGloss depends only on getAmbientGloss, so the "gloss" written into the map is recomputed from
 * the counts each time.
 */
package com.welnemex.color;

import com.welnemex.bluetooth.CalibrationData;
import com.welnemex.therma.events.bluetooth.SpectralScanEvent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the instrument's gloss sensor reported for one scan: the gloss channel's sense values
 * (ambient sense, same encoding as the colour sense values, which is how writeGloss uploads them)
 * and its 16-bit gloss count. A live scan carries the count as the ambient gloss; the calibration
 * read back from the device carries it as the raw gloss (it was uploaded from the ambient gloss),
 * so either one serves. The gloss value is the count over the sensor's full scale (0..1), a pure
 * function of the raw values, so a measurement rebuilt from stored values gives the same gloss.
 */
public class GlossMeasurement {
  /**
   * The largest 16-bit unsigned value: a count of 13107 gives a gloss of 0.2, and 65535 gives 1.0.
   */
  static final float FULL_SCALE = 65535f;

  private final String name;
  private final float[] ambientSense;
  private final Float ambientGloss;
  private final Float rawGloss;
  private final int index;

  public GlossMeasurement(String name, float[] ambientSenseValues, Float ambientGloss, Float rawGloss, int index) {
    this.name = name;
    // Cloned so the caller's array and this measurement do not share state; getAmbientSense and
    // toRaw clone again on the way out.
    this.ambientSense = (ambientSenseValues == null) ? null : ambientSenseValues.clone();
    this.ambientGloss = ambientGloss;
    this.rawGloss = rawGloss;
    this.index = index;
  }

  /**
   * The gloss of a scan, rebuilt from the event's raw values; null when the event carries no gloss
   * readings (an instrument without a gloss sensor). The gloss channel must have as many values as
   * the white's sense values: the device keeps both in one characteristic, split in halves.
   */
  public static GlossMeasurement create(SpectralScanEvent event, CalibrationData data, float[] whiteOrCalibrationSenseValues) {
    float[] ambient = event.getAmbientSense();
    Float gloss = event.getAmbientGloss();
    // Only when both are missing is there no gloss; either one alone still builds a measurement.
    if (ambient == null && gloss == null) {
      return null;
    }
    // The length check is skipped when either array is null. Eight gloss channels against eight
    // sense values pass; eight against six throw.
    if (ambient != null && whiteOrCalibrationSenseValues != null && ambient.length != whiteOrCalibrationSenseValues.length) {
      throw new IllegalArgumentException("gloss sense channels " + ambient.length
          + " do not match the " + whiteOrCalibrationSenseValues.length + " sense values");
    }
    // Without a record the name is "-". rawGloss is null and index is 0, so getAmbientGloss
    // returns the event's count.
    return new GlossMeasurement((data == null) ? "-" : data.getDeviceId(), ambient, gloss, null, 0);
  }

  public float[] getAmbientSense() {
    return (ambientSense == null) ? null : ambientSense.clone();
  }

  /** The gloss count: the ambient gloss, or else the raw gloss; null without either. */
  public Float getAmbientGloss() {
    return (ambientGloss != null) ? ambientGloss : rawGloss;
  }

  /** The count read back from the device's stored calibration (ctor's 4th argument). */
  public Float getRawGloss() {
    return rawGloss;
  }

  /** The gloss count over the full scale; NaN without a count, which fails every tolerance. */
  public float getGloss() {
    Float count = getAmbientGloss();
    // Count 13107 gives 0.2. NaN compares false with every bound.
    return (count == null) ? Float.NaN : count / FULL_SCALE;
  }

  /** The gloss channel's sense values, as uploaded after the colour sense values. */
  public float[] toRaw() {
    // Returns an empty array rather than null, so the gloss values can be appended after the
    // colour values without a null check.
    return (ambientSense == null) ? new float[0] : ambientSense.clone();
  }

  public Map<String, Object> toMap() {
    Map<String, Object> map = new LinkedHashMap<>();
    map.put("name", name);
    map.put("index", index);
    if (ambientSense != null) map.put("ambient_sense", ColorScan.toList(ambientSense));
    // Widened to double to match the other numbers in the map.
    if (ambientGloss != null) map.put("ambient_gloss", (double) ambientGloss);
    if (rawGloss != null) map.put("raw_gloss", (double) rawGloss);
    // This gloss value is derived, so fromMap ignores it and getGloss recomputes it from the
    // counts.
    if (getAmbientGloss() != null) map.put("gloss", (double) getGloss());
    return map;
  }

  static GlossMeasurement fromMap(Map<?, ?> map) {
    if (map == null) return null;
    List<?> ambient = (List<?>) map.get("ambient_sense");
    float[] sense = null;
    if (ambient != null) {
      sense = new float[ambient.size()];
      for (int i = 0; i < sense.length; i++) sense[i] = ((Number) ambient.get(i)).floatValue();
    }
    // A missing name and index default to "-" and 0, the same values create uses.
    return new GlossMeasurement(map.get("name") == null ? "-" : map.get("name").toString(), sense,
        toFloat(map.get("ambient_gloss")), toFloat(map.get("raw_gloss")),
        map.get("index") == null ? 0 : ((Number) map.get("index")).intValue());
  }

  private static Float toFloat(Object value) {
    return (value == null) ? null : ((Number) value).floatValue();
  }

  @Override
  public String toString() {
    return "GlossMeasurement(" + name + ", gloss=" + getGloss() + ")";
  }
}
