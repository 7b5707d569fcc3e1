/*
 * Carries the result of one verification tile check (name, scan, reference curve, pass flag and
 * colour difference) and converts it into a map for the bridge. It computes neither passed nor
 * delta: both come from the caller as given.
 */
package com.welnemex.bluetooth;

import com.welnemex.color.ColorDelta;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The outcome of checking one verification tile scan against the package's reference curve.
 */
public class VerificationCheckResult<T extends ColorScan> {
  private final String name;
  private final T scan;
  private final SpectralCurve reference;
  private final boolean passed;
  private final double delta;

  public VerificationCheckResult(String name, T scan, SpectralCurve reference, boolean passed, double delta) {
    this.name = name;
    this.scan = scan;
    this.reference = reference;
    this.passed = passed;
    this.delta = delta;
  }

  /** name, passed, delta (ΔE2000, D65/10°) and the reference curve with its Lab. */
  public Map<String, Object> toMap() {
    Map<String, Object> map = new LinkedHashMap<>();
    map.put("name", name);
    map.put("passed", passed);
    // NaN or infinite deltas become null so the map stays serializable.
    map.put("delta", Double.isFinite(delta) ? delta : null);
    map.put("delta_type", ColorDelta.Types.DeltaE2000.name());
    if (reference != null) {
      Map<String, Object> curve = reference.toMap();
      // The reference Lab is computed under D65 and the 10° observer, the same conditions the
      // documented delta uses.
      curve.put("lab", reference.toLab(Illuminants.D65, Observer.TEN_DEGREE).toMap());
      map.put("reference", curve);
    }
    if (scan != null) map.put("scan", scan.toMap());
    return map;
  }
}
