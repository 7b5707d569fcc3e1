package com.welnemex.bluetooth;

/** The instrument's lifetime scan count and the lifetime count at its last calibration. */
public class ScanCount {
  private int lifetimeScanCount;
  private int lastCalibrationScanCount;

  public ScanCount(long lifetimeScanCount, long lastCalibrationScanCount) {
    setScanCounts(lifetimeScanCount, lastCalibrationScanCount);
  }

  public synchronized int getLifetimeScanCount() {
    return lifetimeScanCount;
  }

  public synchronized int getLastCalibrationScanCount() {
    return lastCalibrationScanCount;
  }

  public synchronized void setScanCounts(long lifetimeScanCount, long lastCalibrationScanCount) {
    this.lifetimeScanCount = Math.toIntExact(lifetimeScanCount);
    this.lastCalibrationScanCount = Math.toIntExact(lastCalibrationScanCount);
  }

  public synchronized void incrementLifetimeScanCount() {
    lifetimeScanCount++;
  }
}
