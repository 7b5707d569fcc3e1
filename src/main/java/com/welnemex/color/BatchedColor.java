/*
 * A common view over an output space's result, so callers can read batch, model and Lab without
 * caring whether a spectral curve stands behind them.
 */
package com.welnemex.color;

/**
 * A colour produced by one output space ("batch") of the calibration package: either a spectral
 * curve or a Lab value.
 */
public interface BatchedColor {
  String getBatch();

  String getModelID();

  /** The curve, or null for a Lab-only colour. */
  SpectralCurve getSpectralCurve();

  LabColor getLabColor();

  LabColor toLab(Illuminants illuminant);
}
