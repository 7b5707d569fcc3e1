/*
 * Extracts a spectro's serial from its Bluetooth device name.
 */
package com.welnemex.util;

import android.bluetooth.BluetoothDevice;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VariableUtil {
  /** Advertised local name of a spectro: "Spectro " followed by its serial. */
  private static final Pattern SPECTRO_NAME = Pattern.compile("^Spectro\\s+(\\S+)\\s*$");

  private VariableUtil() {
  }

  /**
   * Returns the serial from the device name, "Spectro SP100001" giving "SP100001". A missing or
   * differently formed name throws IllegalArgumentException.
   */
  public static String parseSerial(BluetoothDevice device) {
    String name = device.getName();
    // A null name is matched as the empty string, so it fails and reaches the exception. Extra
    // spaces are allowed: "Spectro  SP1 " gives "SP1", but "Spectro SP1 X" fails.
    Matcher matcher = SPECTRO_NAME.matcher(name == null ? "" : name);
    if (!matcher.matches()) {
      throw new IllegalArgumentException("cannot parse serial from device name: " + name);
    }
    return matcher.group(1);
  }
}
