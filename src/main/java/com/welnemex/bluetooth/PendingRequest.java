/*
 * Pairs the capture listener with the error listener for one pending scan request, so that
 * whichever outcome arrives can reach its own callback.
 */
package com.welnemex.bluetooth;

import com.welnemex.error.OnErrorListener;

/** One scan request waiting for its result; see AbstractColorInstrument.beginRequest. */
public final class PendingRequest {
  final OnColorCaptureListener listener;
  final OnErrorListener errorListener;

  PendingRequest(OnColorCaptureListener listener, OnErrorListener errorListener) {
    this.listener = listener;
    this.errorListener = errorListener;
  }
}
