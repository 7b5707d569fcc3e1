/*
 * Callback registered through setButtonPressListener to hear the instrument's button presses.
 */
package com.welnemex.bluetooth;

public interface OnButtonPressListener {
  void onButtonPress(ColorInstrument colorimeter);
}
