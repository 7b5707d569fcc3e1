/*
 * Single-accessor interface that instruments implement to report their calibration batch.
 */
package com.welnemex.bluetooth;

/** An instrument whose calibration names the batch its colours are reported in. */
public interface BatchableInstrument {
  String getBatch();
}
