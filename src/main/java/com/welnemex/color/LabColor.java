/*
 * Common view of a CIELAB colour: its L, a and b values with the illuminant and observer they
 * belong to, adaptation to another illuminant, a difference measure delegated to ColorDelta, and a
 * map form for serialisation.
 */
package com.welnemex.color;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A CIELAB colour tied to the illuminant and observer it was computed under.
 */
public interface LabColor {
  double getL();

  double getA();

  double getB();

  Illuminants getIlluminant();

  Observer getObserver();

  /** The same colour seen under another illuminant (Bradford adaptation, same observer). */
  LabColor toLab(Illuminants illuminant);

  default double compare(ColorDelta.Types type, LabColor other) {
    // this is passed as the first colour and other as the second.
    return ColorDelta.compute(type, this, other);
  }

  default Map<String, Object> toMap() {
    // LinkedHashMap keeps the keys in the order L, a, b, illuminant, observer. The observer is
    // written as its constant name, which Observer.fromString matches exactly.
    Map<String, Object> map = new LinkedHashMap<>();
    // Gson (the way back through recompute) refuses NaN, so a non-finite value travels as null.
    map.put("L", Double.isFinite(getL()) ? getL() : null);
    map.put("a", Double.isFinite(getA()) ? getA() : null);
    map.put("b", Double.isFinite(getB()) ? getB() : null);
    map.put("illuminant", getIlluminant().name());
    map.put("observer", getObserver().name());
    return map;
  }
}
