/*
 * Extends ColorScan with the instrument's identity and the calibration context of one live scan,
 * and writes all of it into one map for the bridge. The constructor converts the float sense
 * values to doubles and wraps the UV counts for the superclass. Gloss starts null and is filled in
 * later through setGloss, and deltaE stays at -1 until setDeltaE is called. toMap starts from the
 * superclass map, so the scan's own keys come first and the instrument and calibration keys
 * follow.
 */
package com.welnemex.bluetooth;

import com.welnemex.color.BatchedColor;
import com.welnemex.color.ColorScan;
import com.welnemex.color.GlossMeasurement;
import com.welnemex.color.SpectralCurve;
import com.welnemex.color.UVMeasurement;

import java.util.List;
import java.util.Map;

/**
 * A scan the instrument has just made, with what it was computed against: the calibration's
 * sense values, gloss and UV, the package's reference white and the native spectral curve.
 */
public class ScanResult extends ColorScan {
  public enum DeviceKind { SPECTRO }

  private final DeviceKind kind;
  private final String deviceId;
  private final String deviceName;
  private final String model;
  private final String instrumentName;
  private final double[] calibrationSenseValues;
  private final double[] referenceWhite;
  private final SpectralCurve spectralCurve;
  private final long scanCount;
  private final GlossMeasurement calibrationGloss;
  private final UVMeasurement calibrationUv;
  /**
   * -1 means not computed. It is finite, so toMap sends it as -1 rather than null.
   */
  private double deltaE = -1;

  public ScanResult(DeviceKind kind, String deviceId, String deviceName, String model, String instrumentName,
                    float[] senseValues, double[] calibrationSenseValues, double[] referenceWhite,
                    SpectralCurve spectralCurve, long scanCount, GlossMeasurement calibrationGloss,
                    List<BatchedColor> batched, int[] uvSenseValues, UVMeasurement calibrationUv) {
    // Gloss is passed as null here; the field is protected in ColorScan so that setGloss can fill
    // it in afterwards.
    super(SdkUtils.MatrixMath.toDoubles(senseValues), null, uvSenseValues == null ? null : new UVMeasurement(uvSenseValues), batched);
    this.kind = kind;
    this.deviceId = deviceId;
    this.deviceName = deviceName;
    this.model = model;
    this.instrumentName = instrumentName;
    this.calibrationSenseValues = calibrationSenseValues;
    this.referenceWhite = referenceWhite;
    this.spectralCurve = spectralCurve;
    this.scanCount = scanCount;
    this.calibrationGloss = calibrationGloss;
    this.calibrationUv = calibrationUv;
  }

  public void setGloss(GlossMeasurement gloss) {
    this.gloss = gloss;
  }

  /** ΔE2000 between the stored calibration white and this scan; -1 without a field calibration. */
  public void setDeltaE(double deltaE) {
    this.deltaE = deltaE;
  }

  @Override
  public Map<String, Object> toMap() {
    Map<String, Object> map = super.toMap();
    map.put("kind", kind.name());
    map.put("device_id", deviceId);
    map.put("device_name", deviceName);
    map.put("model", model);
    map.put("instrument_name", instrumentName);
    map.put("scan_count", scanCount);
    if (calibrationSenseValues != null) map.put("calibration_sense_values", toList(calibrationSenseValues));
    if (referenceWhite != null) map.put("reference_white", toList(referenceWhite));
    // Unlike the calibration fields, spectralCurve is not null-checked, so toMap needs a
    // ScanResult built with a curve.
    Map<String, Object> curve = spectralCurve.toMap();
    // The curve's Lab is nested inside the curve's own map, under the illuminant and observer that
    // the curve's getLabColor uses.
    curve.put("lab", spectralCurve.getLabColor().toMap());
    map.put("spectral_curve", curve);
    if (calibrationGloss != null) map.put("calibration_gloss", calibrationGloss.toMap());
    // Calibration UV is written only when it has raw counts, the same rule ColorScan.toMap applies
    // to the scan's own UV.
    if (calibrationUv != null && calibrationUv.toRaw() != null) map.put("calibration_uv", toList(calibrationUv.toRaw()));
    // Gson refuses NaN, and the map goes through Gson on its way back (recompute).
    map.put("deltaE", Double.isFinite(deltaE) ? deltaE : null);
    return map;
  }
}
