/*
 * Holds an instrument's two scan counters behind the object's monitor. setScanCounts replaces both
 * counters inside one lock, and incrementLifetimeScanCount leaves the calibration count unchanged.
 */
package com.welnemex.bluetooth;

/** The instrument's lifetime scan count and the lifetime count at its last calibration. */
public class ScanCount {
  private int lifetimeScanCount;
  private int lastCalibrationScanCount;

  public ScanCount(int lifetimeScanCount, int lastCalibrationScanCount) {
    setScanCounts(lifetimeScanCount, lastCalibrationScanCount);
  }

  public synchronized int getLifetimeScanCount() {
    return lifetimeScanCount;
  }

  public synchronized int getLastCalibrationScanCount() {
    return lastCalibrationScanCount;
  }

  public synchronized void setScanCounts(int lifetimeScanCount, int lastCalibrationScanCount) {
    this.lifetimeScanCount = lifetimeScanCount;
    this.lastCalibrationScanCount = lastCalibrationScanCount;
  }

  /**
   * The ++ is a read-modify-write, so synchronized stops concurrent increments from being lost.
   */
  public synchronized void incrementLifetimeScanCount() {
    lifetimeScanCount++;
  }
}
