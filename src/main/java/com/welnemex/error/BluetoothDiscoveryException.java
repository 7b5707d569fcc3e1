/*
 * Turns a failed LE scan into an SDK error with code 8005, with the platform's error code appended
 * to the message.
 */
package com.welnemex.error;

/** The LE scanner refused a scan; errorCode is ScanCallback.onScanFailed's code. */
public class BluetoothDiscoveryException extends VariableException {
    public BluetoothDiscoveryException(int errorCode) {
        super(8005, "bluetooth-discovery-failed " + errorCode);
    }
}
