/*
 * Callbacks through which requestColorScan and requestCalibration hand back a captured ColorScan
 * with its instrument.
 */
package com.welnemex.bluetooth;

import com.welnemex.color.ColorScan;

public interface OnColorCaptureListener {
  void onColorCapture(ColorInstrument colorimeter, ColorScan color);

  void onSpectrumCapture(ColorInstrument colorimeter, ColorScan color);
}
