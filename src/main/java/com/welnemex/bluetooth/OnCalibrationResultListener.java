/*
 * Callback that setCalibrationScans reports its outcome to, along with the instrument involved.
 */
package com.welnemex.bluetooth;

import com.welnemex.error.VariableException;

/** Result of setCalibrationScans: error is null on success. */
public interface OnCalibrationResultListener {
  void onCalibrationResult(ColorInstrument colorimeter, VariableException error);
}
