/*
 * Callback for requestChargingIndication that delivers both charger flags in one call.
 */
package com.welnemex.bluetooth;

/** Receives the charger state: fully charged, and currently charging. */
public interface OnChargingIndicationListener {
  void onChargingIndication(ColorInstrument instrument, boolean isCharged, boolean isCharging);
}
