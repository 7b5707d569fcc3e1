/*
 * Common base for instrument implementations: the connection-side features plus the bookkeeping
 * for the single scan request that subclasses carry out. Blocking GATT reads and calibration
 * checks run on the shared WORKER pool and report back through ThreadMarshaller.dispatch;
 * keep-alive ticks run on a main-thread Handler. The instance subscribes to the EventBus at
 * construction and is retired once by cleanup, reached through dropped when a disconnect or
 * terminal state event for its address arrives; cleanup fails any pending request with 9900 and
 * cancels the tracked initialization future. pending, trackedFuture and disposed are guarded by
 * the instance's monitor, and every method that completes a request checks that it is still the
 * current one.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.welnemex.color.ColorScan;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.controllers.callbacks.SpectroGattCallback;
import com.welnemex.therma.events.ButtonPressEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.util.ThreadMarshaller;
import com.welnemex.util.VariableUtil;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Connection side of an instrument: device info, battery, listeners, keep-alive and teardown, plus
 * the single pending scan request that subclasses fill in. Created by ConnectionManager once the
 * GATT setup is ready; it is registered on the EventBus until it is disposed.
 */
public abstract class AbstractColorInstrument implements ColorInstrument, BatchableInstrument {
  /**
   * Limit for each blocking characteristic read.
   */
  static final int READ_TIMEOUT_MS = 5_000;
  static final long KEEP_ALIVE_INTERVAL_MS = 20_000;
  /** Blocking GATT reads and calibration checks never run on the main thread. */
  static final ExecutorService WORKER = Executors.newCachedThreadPool(r -> {
    Thread thread = new Thread(r, "Variable-SDK-instrument");
    thread.setDaemon(true);
    return thread;
  });

  protected final BluetoothLeService gattHelper;
  protected boolean exemptFlag;
  private final BluetoothDevice peripheral;
  private final String serial;
  private final String instrumentName;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final Runnable keepAlive = this::keepAliveTick;
  /**
   * Empty until readDeviceInfo succeeds; volatile because it is written on a worker thread and
   * read from others.
   */
  private volatile String firmware = "";
  private volatile String model = "";
  private volatile OnDisconnectListener disconnectListener;
  private volatile OnButtonPressListener buttonPressListener;
  private boolean disposed;
  /**
   * The one scan request in flight, or null; guarded by this.
   */
  private PendingRequest pending;
  private Future<?> trackedFuture;

  protected AbstractColorInstrument(BluetoothDevice peripheral, BluetoothLeService gattHelper) {
    this.peripheral = peripheral;
    this.gattHelper = gattHelper;
    // The serial is parsed from the peripheral here, so a device whose serial cannot be parsed
    // fails construction.
    this.serial = VariableUtil.parseSerial(peripheral);
    this.instrumentName = peripheral.getName();
    // Registered from construction; cleanup is the only place that unregisters, so an instance
    // never disposed keeps receiving events.
    EventBus.getDefault().register(this);
  }

  abstract void connectToDevice(String deviceId, DeviceConnectionListener listener, OnErrorListener errorListener);

  protected abstract <T extends ColorScan> void checkScans(Collection<T> colorScans) throws VariableException;

  protected abstract boolean isCalibrationExempt();

  /** Reads firmware and model once the link is set up. Blocking: call off the main thread. */
  void readDeviceInfo() {
    byte[] data = read(SpectroGattCallback.FIRMWARE);
    // A read that is skipped or returns nothing leaves the previous value, which starts empty.
    if (data != null) firmware = new String(data, StandardCharsets.UTF_8).trim();
    data = read(SpectroGattCallback.MODEL);
    if (data != null) model = new String(data, StandardCharsets.UTF_8).trim();
  }

  private byte[] read(String uuid) {
    // Returns null when the link is down or the device lacks the characteristic; readAsync turns
    // that into 9015.
    if (!isConnected() || !hasCharacteristicUuid(uuid)) return null;
    return gattHelper.requireBle(peripheral).get(uuid, READ_TIMEOUT_MS);
  }

  /** Reads uuid on the worker thread; decode runs there too, delivery and failures go to the main thread. */
  private void readAsync(String uuid, Consumer<byte[]> decodeAndDeliver, OnErrorListener errorListener) {
    WORKER.execute(() -> {
      VariableException failure;
      try {
        // Fails with 9900 at once when the link is already down.
        check_if_connected();
        byte[] data = read(uuid);
        if (data != null) {
          // On success the error path is skipped; the consumer does its own dispatch to the main
          // thread.
          decodeAndDeliver.accept(data);
          return;
        }
        failure = new VariableException(9015, "could not read characteristic " + uuid);
      } catch (VariableException e) {
        failure = e;
      } catch (RuntimeException e) {
        // Other runtime failures are wrapped with code 9015 unless a VariableException is found
        // inside them.
        failure = toVariableException(e, 9015);
      }
      // Copied into an effectively final local so the lambda can capture it.
      VariableException error = failure;
      ThreadMarshaller.dispatch(() -> errorListener.onError(error));
    });
  }

  public void requestBattery(OnBatteryLevelCaptureListener listener, OnErrorListener errorListener) {
    readAsync(SpectroGattCallback.BATTERY, data -> {
      // Byte 0 is the level as an unsigned value; bytes 1 and 2 are a big-endian millivolt count,
      // for example 0x55, 0x0F, 0xA0 gives level 85 and 4000 / 1000 = 4.0 V.
      int level = data[0] & 0xFF;
      float voltage = (((data[1] & 0xFF) << 8) | (data[2] & 0xFF)) / 1000f;
      ThreadMarshaller.dispatch(() -> listener.onBatteryLevelCapture(this, level, voltage));
    }, errorListener);
  }

  @Override
  public void requestBattery(OnBatteryLevelCaptureListener listener) {
    // Throws IllegalStateException at once when not connected; later read failures are only
    // logged.
    requireConnected();
    requestBattery(listener, e -> Log.e("Variable-SDK", "battery request failed: " + e.getMessage()));
  }

  @Override
  public void requestChargingIndication(OnChargingIndicationListener listener) {
    requireConnected();
    readAsync(SpectroGattCallback.CHARGING, data -> {
      // Bit 0 means charging and bit 1 means charged, so 3 reports both and 1 reports charging
      // only.
      boolean charging = (data[0] & 1) != 0;
      boolean charged = (data[0] & 2) != 0;
      ThreadMarshaller.dispatch(() -> listener.onChargingIndication(this, charged, charging));
    }, e -> Log.e("Variable-SDK", "charging request failed: " + e.getMessage()));
  }

  private void requireConnected() {
    if (!isConnected()) throw new IllegalStateException("not connected: " + peripheral.getAddress());
  }

  @Override
  public String getFirmwareText(Context context) {
    return firmware;
  }

  @Override
  public String getModel() {
    return model;
  }

  @Override
  public String getSerial() {
    return serial;
  }

  String getInstrumentName() {
    return instrumentName;
  }

  @Override
  public BluetoothDevice getPeripheral() {
    return peripheral;
  }

  /** The batch of the first native space in this instrument's calibration package; null before it is stored. */
  @Override
  public String getBatch() {
    CalibrationData data = ColorScanUtility.load(serial);
    // Loads the stored calibration data on each call and takes the batch of the first native
    // space.
    return data == null ? null : SpectroInfo.getNativeSpaces(data.getInfo()).get(0).getBatch();
  }

  @Override
  public boolean isConnected() {
    // Disposed instruments report disconnected even if the GATT layer still lists the device.
    return !isDisposed() && gattHelper.isConnected(peripheral);
  }

  void check_if_connected() throws VariableException {
    if (!isConnected()) {
      throw new VariableException(9900, "device not connected addr: " + peripheral.getAddress());
    }
  }

  boolean hasCharacteristicUuid(String uuid) {
    return gattHelper.hasCharacteristic(peripheral, uuid);
  }

  @Override
  public void setDisconnectListener(OnDisconnectListener listener) {
    disconnectListener = listener;
  }

  @Override
  public void setButtonPressListener(OnButtonPressListener listener) {
    buttonPressListener = listener;
  }

  @Override
  public void disconnect() {
    if (isDisposed()) return;
    // When the GATT layer has no link, dropped is posted to the main thread instead, so the
    // disconnect listener still hears of it, asynchronously.
    if (gattHelper.isConnected(peripheral)) {
      // The terminal ConnectionStateChangedEvent that follows disposes and notifies.
      gattHelper.disconnectDevice(peripheral);
    } else {
      mainHandler.post(this::dropped);
    }
  }

  /** While enabled, the signal strength is read every 20 s so the link never goes idle. */
  @Override
  public void setKeepAlive(boolean enabled) {
    // Removing first means repeated calls never leave more than one tick scheduled.
    mainHandler.removeCallbacks(keepAlive);
    // The first tick comes 20 s after enabling.
    if (enabled && !isDisposed()) mainHandler.postDelayed(keepAlive, KEEP_ALIVE_INTERVAL_MS);
  }

  private void keepAliveTick() {
    // Stops rescheduling once the link is down, so keep-alive ends by itself.
    if (!isConnected()) return;
    // Reading the signal strength is the traffic that keeps the link busy.
    gattHelper.requireBle(peripheral).requestRSSI();
    mainHandler.postDelayed(keepAlive, KEEP_ALIVE_INTERVAL_MS);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(ButtonPressEvent event) {
    OnButtonPressListener listener = buttonPressListener;
    // Only presses from this device's address reach the listener, and none once disposed.
    if (listener != null && !isDisposed() && isPeripheral(event.getBluetoothDevice())) {
      listener.onButtonPress(this);
    }
  }

  /** A terminal state (-1) or STATE_DISCONNECTED for this device retires the instrument. */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(ConnectionStateChangedEvent event) {
    if (!isPeripheral(event.getBluetoothDevice())) return;
    // -1 is treated as terminal just like STATE_DISCONNECTED; other states are ignored here.
    if (event.getNewState() == -1 || event.getNewState() == BluetoothProfile.STATE_DISCONNECTED) {
      dropped();
    }
  }

  private void dropped() {
    // Only the first drop cleans up and notifies; later events for the same device do nothing.
    if (isDisposed()) return;
    Log.d("Variable-SDK", "instrument disconnected: " + peripheral.getAddress());
    cleanup();
    OnDisconnectListener listener = disconnectListener;
    if (listener != null) listener.onDisconnect(peripheral);
  }

  boolean isPeripheral(BluetoothDevice device) {
    // Devices are matched by address string, so different BluetoothDevice objects for one address
    // count as the same.
    return device != null && device.getAddress().equals(peripheral.getAddress());
  }

  /** Retires the instrument: no more events, keep-alive or initialization; a pending request fails with 9900. */
  void cleanup() {
    PendingRequest request;
    Future<?> future;
    // The state is swapped under the lock and the side effects run after it, so the callbacks
    // below run outside the monitor.
    synchronized (this) {
      if (disposed) return;
      disposed = true;
      request = pending;
      pending = null;
      future = trackedFuture;
      trackedFuture = null;
    }
    mainHandler.removeCallbacks(keepAlive);
    // Cancelling with interruption stops an initialization still running on the worker.
    if (future != null) future.cancel(true);
    if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
    // The pending request is failed with 9900 so its caller always gets an answer.
    if (request != null) deliver(request, null, new VariableException(9900, "scan canceled: device disconnected"));
  }

  synchronized boolean isDisposed() {
    return disposed;
  }

  /** The initialization future is cancelled when the instrument is disposed. */
  void trackFuture(Future<?> future) {
    synchronized (this) {
      // A future registered after disposal is cancelled at once instead of being kept.
      if (!disposed) {
        trackedFuture = future;
        return;
      }
    }
    future.cancel(true);
  }

  /** An error the instrument reports on its own fails the pending scan request, if any. */
  void reportError(VariableException error) {
    Log.e("Variable-SDK", "instrument error " + error.getCode() + ": " + error.getMessage());
    // With no pending request, finishRequest drops the error and only the log line remains.
    finishRequest(currentRequest(), null, error);
  }

  VariableException toVariableException(Throwable throwable, int code) {
    Throwable cause = throwable;
    // Unwraps nested CompletionException and ExecutionException layers; for example an
    // ExecutionException around a CompletionException around a 9016 VariableException returns that
    // 9016 exception unchanged.
    while ((cause instanceof CompletionException || cause instanceof ExecutionException) && cause.getCause() != null) {
      cause = cause.getCause();
    }
    if (cause instanceof VariableException) return (VariableException) cause;
    // Otherwise the innermost cause is wrapped with the given code, using its class's simple name
    // when it has no message.
    String message = cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName();
    return new VariableException(code, message, cause);
  }

  /**
   * Starts the one scan request an instrument may have. While another is pending, or once the
   * instrument is disposed, the error listener gets the refusal and null is returned.
   */
  PendingRequest beginRequest(OnColorCaptureListener listener, OnErrorListener errorListener) {
    VariableException refusal;
    synchronized (this) {
      if (disposed) {
        // Disposal is checked before a pending request, so a retired instrument always answers
        // 9900.
        refusal = new VariableException(9900, "device not connected addr: " + peripheral.getAddress());
      } else if (pending != null) {
        refusal = new VariableException(9016, "a scan request is already pending");
      } else {
        pending = new PendingRequest(listener, errorListener);
        return pending;
      }
    }
    // The refusal is delivered through a throwaway request outside the lock, and the existing
    // pending request is left untouched.
    deliver(new PendingRequest(listener, errorListener), null, refusal);
    return null;
  }

  synchronized PendingRequest currentRequest() {
    return pending;
  }

  synchronized boolean isRequestValid(PendingRequest request) {
    // True only while this exact request is still the pending one and the instrument is live.
    return request != null && request == pending && !disposed;
  }

  /** Releases the request and delivers its result or error on the main thread; stale requests are dropped. */
  void finishRequest(PendingRequest request, ColorScan result, VariableException error) {
    synchronized (this) {
      // A request that is no longer pending, because it finished, was failed by cleanup or was
      // never begun, is ignored, so each request is answered at most once.
      if (request == null || request != pending) return;
      pending = null;
    }
    deliver(request, result, error);
  }

  private void deliver(PendingRequest request, ColorScan result, VariableException error) {
    ThreadMarshaller.dispatch(() -> {
      // The success listener runs only with a result and no error; anything else goes to the error
      // listener.
      if (error == null && result != null) {
        if (request.listener != null) request.listener.onColorCapture(this, result);
      } else if (request.errorListener != null) {
        // A finish with neither error nor result is reported as code -1 "scan produced no result".
        request.errorListener.onError(error != null ? error : new VariableException(-1, "scan produced no result"));
      }
    });
  }

  /** Runs checkScans off the main thread and answers on it: null on success, the failure otherwise. */
  @Override
  public void setCalibrationScans(List<ColorScan> scans, OnCalibrationResultListener listener) {
    WORKER.execute(() -> {
      VariableException error = null;
      try {
        checkScans(scans);
      } catch (Exception e) {
        // Any failure of checkScans reaches the listener as a VariableException, wrapped with code
        // 9009 unless one is found inside it.
        error = toVariableException(e, 9009);
      }
      VariableException result = error;
      // The listener always runs on the main thread and always gets exactly one answer.
      ThreadMarshaller.dispatch(() -> listener.onCalibrationResult(this, result));
    });
  }
}
