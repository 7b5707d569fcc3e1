/*
 * Holds one scan's raw sense values, gloss, UV and per-output-space colours, and converts it to
 * and from the map form sent over the bridge. toMap writes sense_values, gloss, uv and
 * batched_colors. create parses the same keys from JSON, rebuilding a spectral curve where an
 * entry has one and a Lab value otherwise. getBatchedLabColors reduces the batched colours to one
 * Lab per output space under a chosen illuminant and observer. rawColor is cloned both on the way
 * in and on the way out.
 */
package com.welnemex.color;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A scan as the SDK hands it around: the raw sense values, the gloss and UV readings that came
 * with them, and the colours the calibration package's output spaces computed from them.
 * {@link #toMap()} holds only bridge-safe values; {@link #create(String)} reads that map back
 * after it has been through the bridge and Gson (numbers then arrive as double).
 */
public class ColorScan {
  private final double[] rawColor;
  protected GlossMeasurement gloss;
  private final UVMeasurement uv;
  private final List<BatchedColor> batched;

  public ColorScan(double[] rawColor, GlossMeasurement gloss, UVMeasurement uv, Collection<? extends BatchedColor> batched) {
    this.rawColor = Objects.requireNonNull(rawColor, "raw color").clone();
    this.gloss = gloss;
    this.uv = uv;
    // The collection is copied so later changes to the caller's list do not reach the scan; null
    // means no colours.
    this.batched = (batched == null) ? new ArrayList<>() : new ArrayList<>(batched);
  }

  /** Parses the JSON of a {@link #toMap()} map; "sense_values" is required. */
  public static ColorScan create(String json) {
    // Gson's untyped Map turns JSON numbers into Double and arrays into lists, hence the Number
    // casts below.
    Map<?, ?> map = new Gson().fromJson(json, Map.class);
    if (map == null || !(map.get("sense_values") instanceof List)) {
      throw new IllegalArgumentException("scan has no sense_values");
    }
    List<?> sense = (List<?>) map.get("sense_values");
    double[] raw = new double[sense.size()];
    for (int i = 0; i < raw.length; i++) {
      raw[i] = ((Number) sense.get(i)).doubleValue();
    }
    List<?> uvList = (List<?>) map.get("uv");
    UVMeasurement uv = null;
    if (uvList != null) {
      int[] counts = new int[uvList.size()];
      // UV counts arrive as doubles and intValue truncates them back to int.
      for (int i = 0; i < counts.length; i++) counts[i] = ((Number) uvList.get(i)).intValue();
      uv = new UVMeasurement(counts);
    }
    List<BatchedColor> batched = new ArrayList<>();
    Object colors = map.get("batched_colors");
    if (colors instanceof List) {
      for (Object entry : (List<?>) colors) {
        // Each element must be a map; any other element fails the cast.
        batched.add(batchedFromMap((Map<?, ?>) entry));
      }
    }
    // A missing gloss key gives null from fromMap, so the scan has no gloss.
    return new ColorScan(raw, GlossMeasurement.fromMap((Map<?, ?>) map.get("gloss")), uv, batched);
  }

  private static BatchedColor batchedFromMap(Map<?, ?> entry) {
    String batch = String.valueOf(entry.get("batch"));
    String model = String.valueOf(entry.get("model"));
    Map<?, ?> curve = (Map<?, ?>) entry.get("curve");
    // A curve takes precedence: the Lab that toMap also wrote for a curve entry is ignored, and
    // the curve recomputes it.
    if (curve != null) {
      List<?> values = (List<?>) curve.get("values");
      double[] data = new double[values.size()];
      for (int i = 0; i < data.length; i++) data[i] = ((Number) values.get(i)).doubleValue();
      // Start and step arrive as doubles and are truncated to int, so 400.0 becomes 400.
      return new SpectralCurve(batch, model, data, ((Number) curve.get("start")).intValue(), ((Number) curve.get("step")).intValue());
    }
    Map<?, ?> lab = Objects.requireNonNull((Map<?, ?>) entry.get("lab"), "batched colour without curve or lab");
    // A Lab that was not finite crossed the bridge as null.
    return new BatchedColorValue(batch, model, new Lab(number(lab.get("L")), number(lab.get("a")), number(lab.get("b")), Illuminants.fromString(String.valueOf(lab.get("illuminant"))),
        Observer.fromString(String.valueOf(lab.get("observer")))));
  }

  private static double number(Object value) {
    // A missing coordinate becomes NaN rather than failing the cast.
    return value == null ? Double.NaN : ((Number) value).doubleValue();
  }

  public Map<String, Object> toMap() {
    Map<String, Object> map = new LinkedHashMap<>();
    map.put("sense_values", toList(rawColor));
    if (gloss != null) map.put("gloss", gloss.toMap());
    // UV is written only when it has raw counts; create then finds no "uv" key and leaves it null.
    if (uv != null && uv.toRaw() != null) map.put("uv", toList(uv.toRaw()));
    List<Object> colors = new ArrayList<>();
    for (BatchedColor color : batched) {
      Map<String, Object> entry = new LinkedHashMap<>();
      entry.put("batch", color.getBatch());
      entry.put("model", color.getModelID());
      // A curve travels whole (create rebuilds it); its Lab is D65/10° for the JS side.
      if (color.getSpectralCurve() != null) entry.put("curve", color.getSpectralCurve().toMap());
      // getLabColor is called for every entry, curves included, so every BatchedColor here must
      // return a non-null Lab.
      entry.put("lab", color.getLabColor().toMap());
      colors.add(entry);
    }
    // Always present, and an empty list when the scan has no colours, so create always finds the
    // key.
    map.put("batched_colors", colors);
    return map;
  }

  /**
   * One colour per output space (batch and model) as Lab under the illuminant and observer asked
   * for: curves are integrated, Lab values of that observer are taken as they are or, when the
   * space has none under that illuminant, adapted to it. Lab values of the other observer are left
   * out.
   */
  public List<BatchedColor> getBatchedLabColors(Illuminants illuminant, Observer observer) {
    Map<String, BatchedColor> result = new LinkedHashMap<>();
    for (BatchedColor color : batched) {
      // Batch plus model identifies an output space, e.g. "spectro:m1".
      String key = color.getBatch() + ":" + color.getModelID();
      SpectralCurve curve = color.getSpectralCurve();
      LabColor lab = color.getLabColor();
      if (curve != null) {
        // Curves always win: put overwrites a Lab already taken for the key, while Lab values only
        // fill keys that are still empty.
        result.put(key, new BatchedColorValue(color.getBatch(), color.getModelID(), curve.toLab(illuminant, observer)));
      } else if (lab.getObserver() == observer && lab.getIlluminant() == illuminant) {
        // If several Lab values match exactly, the first one in batched is kept.
        result.putIfAbsent(key, color);
      }
    }
    // The second pass runs after all exact matches are in, so adaptation is used only for spaces
    // with neither a curve nor an exact Lab. For example, a space with Lab under D50 only, asked
    // for D65, gets the D50 value converted with toLab.
    for (BatchedColor color : batched) {
      LabColor lab = color.getLabColor();
      if (color.getSpectralCurve() == null && lab.getObserver() == observer) {
        result.putIfAbsent(color.getBatch() + ":" + color.getModelID(),
            new BatchedColorValue(color.getBatch(), color.getModelID(), lab.toLab(illuminant)));
      }
    }
    // The order follows the first appearance of each key in batched.
    return new ArrayList<>(result.values());
  }

  public GlossMeasurement getGloss() {
    return gloss;
  }

  public double[] getRawColor() {
    return rawColor.clone();
  }

  public UVMeasurement getUV() {
    return uv;
  }

  protected static List<Object> toList(double[] values) {
    List<Object> list = new ArrayList<>(values.length);
    for (double v : values) list.add(v);
    return list;
  }

  protected static List<Object> toList(float[] values) {
    List<Object> list = new ArrayList<>(values.length);
    // Floats are widened to double so every decimal in the map has the same type.
    for (float v : values) list.add((double) v);
    return list;
  }

  protected static List<Object> toList(int[] values) {
    List<Object> list = new ArrayList<>(values.length);
    for (int v : values) list.add(v);
    return list;
  }
}
