/*
 * An immutable Lab-only result of an output space. It never has a curve, and conversion to another
 * illuminant is delegated to the stored LabColor.
 */
package com.welnemex.color;

/**
 * A Lab value produced by an output space.
 */
public class BatchedColorValue implements BatchedColor {
  private final String batch;
  private final String modelID;
  private final LabColor lab;

  public BatchedColorValue(String batch, String modelID, LabColor lab) {
    this.batch = batch;
    this.modelID = modelID;
    // A null Lab fails at construction, so getLabColor never returns null for this type.
    this.lab = java.util.Objects.requireNonNull(lab, "lab");
  }

  @Override
  public String getBatch() {
    return batch;
  }

  @Override
  public String getModelID() {
    return modelID;
  }

  @Override
  public SpectralCurve getSpectralCurve() {
    return null;
  }

  @Override
  public LabColor getLabColor() {
    return lab;
  }

  @Override
  public LabColor toLab(Illuminants illuminant) {
    return lab.toLab(illuminant);
  }
}
