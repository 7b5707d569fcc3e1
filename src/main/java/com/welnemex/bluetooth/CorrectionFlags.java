/*
 * Runs a spectro colour instrument over Bluetooth LE, from connection setup through scans, field
 * calibration and colour prediction. On connect it downloads calibration data, then reads the
 * device's scan counts and, when needed, its stored calibration sense values, before the listener
 * is told the device is ready. A scan request first reads the battery and then writes a trigger
 * characteristic; the reading returns later as a SpectralScanEvent on the event bus and becomes a
 * ScanResult for the pending request. Calibration checks a field white scan and up to two
 * verification tiles against stored reference values, then uploads the white scan and refreshes
 * the counts. The shared state is `scanCounts` plus the pending request from
 * `beginRequest`/`finishRequest`, and `isCalibrated` gates colour scans on those counts.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.gson.JsonObject;
import com.welnemex.RealmManager;
import com.welnemex.Variable;
import com.welnemex.bluetooth.spectro.SpectroPredictor;
import com.welnemex.color.BatchedColor;
import com.welnemex.color.BatchedColorValue;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.ColorScan;
import com.welnemex.color.GlossMeasurement;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Lab;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.color.UVMeasurement;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.controllers.callbacks.CalibrationSenseValueEvent;
import com.welnemex.therma.events.BluetoothErrorCodeEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.SpectralScanEvent;
import com.welnemex.therma.events.bluetooth.SpectroScanCountEvent;
import com.welnemex.therma.util.ByteUtilities;
import com.welnemex.util.ThreadMarshaller;

import io.realm.Realm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CorrectionFlags extends AbstractColorInstrument {
  /**
   * Time allowed for the whole initialization, covering the calibration download and every
   * characteristic read. If it runs out, the timer in initializeDevice disconnects the device and
   * reports error 9002.
   */
  private static final long CALIBRATION_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(110);
  /**
   * One budget shared by all characteristic reads in a single initialization pass, not a per-read
   * limit. readCharacteristicUntil polls against the absolute deadline derived from it.
   */
  private static final long READ_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(30);

  /**
   * Value 4. When this bit is set, computeNativeSpectrum requires a field white scan and builds
   * the correction factor from it. computeBatchedColors always sets it.
   */
  public static int WHITE_CORRECTION_FLAG = (1 << 2);
  /**
   * Value 8. It is combined with the white flag by bitwise or, so verification tiles pass 4 | 8 =
   * 12, while white and shutter computations pass 8 alone.
   */
  public static int GLOSS_CORRECTION_FLAG = (1 << 3);
  /**
   * Null until initializeDevice reads the counts or a SpectroScanCountEvent arrives; isCalibrated
   * returns false while it is null. It is replaced by background event threads and the
   * initialization future, and mutated in place by checkScans and each scan.
   */
  protected ScanCount scanCounts;

  private static void logDebug(String message) {
    Log.d("Variable-SDK", message);
  }

  protected CorrectionFlags(BluetoothDevice peripheral, BluetoothLeService gattHelper) {
    super(peripheral, gattHelper);
  }

  /**
   * Synchronized, and reached from the battery callback. A request that isRequestValid rejects is
   * dropped without any callback. Every failure here finishes the request with error 9900, so the
   * caller is never left waiting. On success nothing is delivered yet: the reading arrives later
   * as a SpectralScanEvent and is matched through currentRequest.
   */
  private synchronized void startScan(PendingRequest request) {
    if (!isRequestValid(request)) {
      return;
    }
    if (!isConnected()) {
      finishRequest(request, null, new VariableException(9900,
          "cannot start scan. device not connected addr: " + getPeripheral().getAddress()));
      return;
    }

    // Checking first turns a device without this characteristic into a clear error instead of a
    // failed write.
    if (!hasCharacteristicUuid("80db9d9a-6db9-43fa-ac23-c38062ef3c9e")) {
      finishRequest(request, null, new VariableException(9900,
          "cannot start scan. missing characteristic addr: " + getPeripheral().getAddress()));
      return;
    }

    try {
      // Writing a single space to this characteristic is all startScan sends; no scan data is read
      // back here.
      gattHelper.writeCharacteristic(getPeripheral(), "80db9d9a-6db9-43fa-ac23-c38062ef3c9e", " ");
    } catch (RuntimeException e) {
      finishRequest(request, null, new VariableException(9900,
          "scan command could not be issued"));
    }
  }

  /**
   * Starts the calibration download for deviceId and forwards each progress reason to the listener
   * as STATE_FETCHING_CALIBRATION. The forwarding is marshalled to the main thread and skipped
   * once the instrument is disposed. The future then goes to initializeDevice, which owns the
   * timeout and the final outcome.
   */
  @Override
  void connectToDevice(String deviceId, DeviceConnectionListener deviceConnectionListener, OnErrorListener connectionErrorListener) {
    // Variable.instance() and its application context must exist; otherwise requireNonNull throws
    // a NullPointerException synchronously, before any download starts.
    var future = ColorScanUtility.fetchCalibrationData(Objects.requireNonNull(Objects.requireNonNull(Variable.instance()).getConfiguration().getApplicationContext()), deviceId, reason ->
        ThreadMarshaller.dispatch(() -> {
          if (!isDisposed()) {
            deviceConnectionListener.onStateChange(ConnectionManager.STATE_FETCHING_CALIBRATION, ConnectionManager.STATE_FETCHING_CALIBRATION, reason);
          }
        }));
    initializeDevice(future, deviceConnectionListener, connectionErrorListener);
  }

  /**
   * Checks up to two scans against reference curves from the stored calibration info, under D65
   * and the 10° observer with DeltaE2000. A scan passes if its delta is at most 1.0 and, when both
   * reference and measured gloss exist, the gloss differs by less than 0.15. Scans after the
   * second are ignored, and an empty collection yields an empty list.
   */
  @Override
  public <T extends ColorScan> Collection<VerificationCheckResult<T>> computeVerificationScans(Collection<T> scans) {
    if (getCalibrationScanCount() == 1 && !getModel().equals("17.0") && scans.size() < getCalibrationScanCount()) {
      throw new RuntimeException(String.format("Invalid Verification Scan Size. Must be %d, but got %d", 2, scans.size()));
    }

    // A Realm instance is opened per call and closed by try-with-resources. The CalibrationData it
    // returns is managed, so it is read only inside this block.
    try (var realm = Realm.getInstance(RealmManager.getRealmConfiguration())) {
      CalibrationData device = realm.where(CalibrationData.class).equalTo("serialNumber", getSerial()).findFirst();
      if (device == null) {
        throw new RuntimeException("missing device data in db");
      }
      JsonObject calibrationDataInfo = device.getInfo();
      Illuminants defaultIlluminant = Illuminants.D65;
      Observer defaultObserver = Observer.TEN_DEGREE;
      ColorDelta.Types deltaType = ColorDelta.Types.DeltaE2000;
      List<VerificationCheckResult<T>> verificationResults = new ArrayList<>();
      Iterator<T> scan = scans.iterator();
      if (scan.hasNext()) {
        String scanName = getTileName(1);
        T verificationScan = scan.next();
        // Picks the batched colour whose batch equals this instrument's batch. get() throws
        // NoSuchElementException if no batch matches.
        LabColor targetLab = Objects.requireNonNull(verificationScan.getBatchedLabColors(defaultIlluminant, defaultObserver)).stream().filter(e -> e.getBatch().equals(getBatch())).findFirst().get().toLab(defaultIlluminant);
        SpectralCurve referenceCurve = SpectroInfo.getReferenceCurve(scanName, calibrationDataInfo);
        var referenceLab = referenceCurve.toLab(defaultIlluminant, defaultObserver);
        // Example: a delta of 0.8 passes, 1.2 fails, and exactly 1.0 passes because the test is
        // inclusive.
        double delta = referenceLab.compare(deltaType, targetLab);
        boolean passed = delta <= 1.0;

        // The gloss key is the tile name plus "_gloss", for example "green_gloss", or
        // "white_tile_verification_gloss" on model 17.0.
        Float originalGloss = SpectroInfo.getReferenceGloss(scanName + "_gloss", calibrationDataInfo);
        if (originalGloss != null && verificationScan.getGloss() != null) {
          // Example: reference 0.50 and measured 0.62 give a difference of 0.12, so passed keeps
          // its value. A measured 0.66 gives 0.16 and fails. Gloss can only turn a pass into a
          // failure, never the reverse.
          passed = passed && Math.abs(originalGloss - verificationScan.getGloss().getGloss()) < 0.15;
        }
        verificationResults.add(new VerificationCheckResult<>("first", verificationScan, referenceCurve, passed, delta));
      }

      // The second tile uses the same tests against getTileName(2), which is "blue", or
      // "blue_tile_verification" on model 17.0.
      if (scan.hasNext()) {
        String scanName = getTileName(2);
        T verificationScan = scan.next();
        LabColor actualLab = Objects.requireNonNull(verificationScan.getBatchedLabColors(defaultIlluminant, defaultObserver)).stream().filter(e -> e.getBatch().equals(getBatch())).findFirst().get().toLab(defaultIlluminant);
        SpectralCurve referenceCurve = SpectroInfo.getReferenceCurve(scanName, calibrationDataInfo);
        LabColor referenceLab = referenceCurve.toLab(defaultIlluminant, defaultObserver);
        double delta = referenceLab.compare(deltaType, actualLab);
        boolean passed = delta <= 1.0;

        Float originalGloss = SpectroInfo.getReferenceGloss(scanName + "_gloss", calibrationDataInfo);
        if (originalGloss != null && verificationScan.getGloss() != null) {
          passed = passed && Math.abs(originalGloss - verificationScan.getGloss().getGloss()) < 0.15;
        }
        verificationResults.add(new VerificationCheckResult<>("second", verificationScan, referenceCurve, passed, delta));
      }

      return verificationResults;
    }
  }

  @Override
  public ScanCount getScanCounts() {
    return scanCounts;
  }

  /**
   * True only when counts are known and at most 500 scans have been made since the last
   * calibration. Example: lifetime 1200 and last calibration 700 give 500, which counts as
   * calibrated; 1201 gives 501, which does not.
   */
  @Override
  public boolean isCalibrated() {
    if (scanCounts == null) {
      return false;
    }
    // In this class isCalibrationExempt returns false, so this branch is taken only if a subclass
    // overrides it and exemptFlag is false.
    if (!exemptFlag && isCalibrationExempt()) {
      return false;
    }
    return scanCounts.getLifetimeScanCount() - scanCounts.getLastCalibrationScanCount() <= 500;
  }

  /**
   * Stored into every ScanResult built by onEvent(SpectralScanEvent).
   */
  protected ScanResult.DeviceKind getDeviceKind() {
    return ScanResult.DeviceKind.SPECTRO;
  }

  @Subscribe(threadMode = ThreadMode.BACKGROUND)
  public void onEvent(BluetoothErrorCodeEvent event) {
    // The bus delivers events for every connected device, so only events from this peripheral's
    // address are handled.
    if (event.getBluetoothDevice().getAddress().equals(getPeripheral().getAddress())) {
      // Only scan errors are reported, as code 9016 with the raw bytes in hex. Other error codes
      // are ignored here.
      if (event.isScanError()) {
        reportError(new VariableException(9016, "bluetooth error code: " + ByteUtilities.bytesToHexString(event.getData())));
      }
    }
  }

  /**
   * Follows the same battery-then-scan path as requestColorScan but skips the calibration gate, so
   * an uncalibrated device can still be calibrated. A null from beginRequest ends the call with no
   * callback.
   */
  @Override
  public void requestCalibration(OnColorCaptureListener colorScanCaptureListener, OnErrorListener errorListener) {
    var request = beginRequest(colorScanCaptureListener, errorListener);
    if (request == null) return;
    // Battery level and voltage are unused; the battery read only has to succeed before the scan
    // starts. A battery error finishes the request.
    requestBattery((instrument, level, voltage) -> startScan(request), e -> finishRequest(request, null, e));
  }

  @Override
  public void requestColorScan(OnColorCaptureListener listener, OnErrorListener errorListener) {

    // The scan is rejected before beginRequest, so no pending request exists. The error reaches
    // the main thread through ThreadMarshaller, and a null errorListener is tolerated.
    if (!isCalibrated() && !isCalibrationExempt()) {
      Log.e("Variable-SDK", "requestColorScan must be called after calibration");
      ThreadMarshaller.dispatch(() -> {
        if (errorListener != null) {
          errorListener.onError(new VariableException(9008, "Device not calibrated"));
        }
      });
      return;
    }

    var request = beginRequest(listener, errorListener);
    if (request == null) return;
    requestBattery((instrument, level, voltage) -> startScan(request), e -> finishRequest(request, null, e));
  }

  /**
   * Field calibration. The first scan is the field white, corrected with gloss only and required
   * to be within 6.0 DeltaE2000 of the "white" reference and within 0.15 in gloss. Any further
   * scans are verification tiles, corrected against that white and held to 1.0. Every tolerance
   * failure throws before anything is written to the device. Only then is the white scan uploaded,
   * the counts re-read, and the counts and sense values saved.
   */
  @Override
  protected <T extends ColorScan> void checkScans(Collection<T> colorScans) throws VariableException {

    try (var realm = Realm.getInstance(RealmManager.getRealmConfiguration())) {
      CalibrationData device = realm.where(CalibrationData.class).equalTo("serialNumber", getSerial()).findFirst();
      if (device == null) {
        throw new VariableException(9009, "missing device data in db");
      }

      JsonObject calibrationDataInfo = device.getInfo();
      Illuminants defaultIlluminant = Illuminants.D65;
      Observer defaultObserver = Observer.TEN_DEGREE;

      var scan = colorScans.iterator();


      // There is no hasNext check, so an empty collection throws NoSuchElementException rather
      // than a VariableException.
      ColorScan fieldWhiteScan = scan.next();
      float[] fieldWhiteScanValues = SdkUtils.MatrixMath.toFloats(fieldWhiteScan.getRawColor());

      // Built only when the scan carries gloss. The measurement is rebuilt from raw values through
      // a SpectralScanEvent, so that GlossMeasurement.create applies this device's calibration
      // data.
      GlossMeasurement gloss = (fieldWhiteScan.getGloss() != null) ? GlossMeasurement.create(
          new SpectralScanEvent(
              getPeripheral(),
              fieldWhiteScanValues,
              fieldWhiteScan.getGloss().getAmbientSense(),
              fieldWhiteScan.getGloss().getAmbientGloss(),
              fieldWhiteScan.getUV() == null ? null : fieldWhiteScan.getUV().toRaw()
          ),
          device,
          fieldWhiteScanValues
      ) : null;

      // Only the gloss flag is set and scan is null, because the white cannot be corrected against
      // itself.
      var fieldWhiteLab = computeNativeSpectrum(device, gloss, fieldWhiteScanValues, fieldWhiteScan.getUV(), null, GLOSS_CORRECTION_FLAG).toLab(defaultIlluminant, defaultObserver);
      var idealWhiteLab = SpectroInfo.getReferenceLab("white", defaultIlluminant, defaultObserver, calibrationDataInfo);
      var fieldWhiteDelta = idealWhiteLab.compare(ColorDelta.Types.DeltaE2000, fieldWhiteLab);
      // The negated form also rejects a NaN delta, since every comparison with NaN is false.
      if (!(fieldWhiteDelta <= 6.0)) {
        throw new VariableException(9009, "failed white tile tolerance");
      }

      var idealWhiteGloss = SpectroInfo.getReferenceGloss("white", calibrationDataInfo);
      // The gloss check is skipped when either the reference or the measured gloss is missing.
      if (idealWhiteGloss != null && gloss != null) {
        if (!(Math.abs(idealWhiteGloss - gloss.getGloss()) < 0.15)) {
          throw new VariableException(9009, "failed white tile gloss tolerance");
        }
      }


      if (scan.hasNext()) {
        ColorScan verificationScan = scan.next();
        float[] verificationScanValues = SdkUtils.MatrixMath.toFloats(verificationScan.getRawColor());

        // As with the white scan, the third argument is the field white's raw values.
        GlossMeasurement verificationGloss = (verificationScan.getGloss() != null) ? GlossMeasurement.create(
            new SpectralScanEvent(
                getPeripheral(),
                verificationScanValues,
                verificationScan.getGloss().getAmbientSense(),
                verificationScan.getGloss().getAmbientGloss(),
                verificationScan.getUV() == null ? null : verificationScan.getUV().toRaw()
            ),
            device,
            SdkUtils.MatrixMath.toFloats(fieldWhiteScan.getRawColor())
        ) : null;

        String tileName = getTileName(1);
        // Verification tiles are corrected against the field white scan, so WHITE_CORRECTION_FLAG
        // is set and fieldWhiteScan must be passed.
        var verificationLab = computeNativeSpectrum(device, verificationGloss, verificationScanValues, verificationScan.getUV(), fieldWhiteScan, GLOSS_CORRECTION_FLAG | WHITE_CORRECTION_FLAG).toLab(defaultIlluminant, defaultObserver);
        var verificationIdealLab = SpectroInfo.getReferenceLab(tileName, defaultIlluminant, defaultObserver, calibrationDataInfo);
        if (!(verificationIdealLab.compare(ColorDelta.Types.DeltaE2000, verificationLab) <= 1.0)) {
          // Tile 1 failures throw GREEN_VERIFICATION_ERROR; a gloss failure throws a copy of it
          // with its own message.
          throw VariableException.GREEN_VERIFICATION_ERROR;
        }

        var verificationIdealGloss = SpectroInfo.getReferenceGloss(tileName + "_gloss", calibrationDataInfo);
        if (verificationIdealGloss != null && verificationGloss != null) {
          if (!(Math.abs(verificationIdealGloss - verificationGloss.getGloss()) < 0.15)) {
            throw VariableException.GREEN_VERIFICATION_ERROR.copy("Failed Green Tile (Gloss) Tolerance");
          }
        }
      }


      // The third scan is tile 2, checked the same way, and it fails with BLUE_VERIFICATION_ERROR.
      if (scan.hasNext()) {
        ColorScan verificationScan = scan.next();
        float[] verificationScanValues = SdkUtils.MatrixMath.toFloats(verificationScan.getRawColor());

        GlossMeasurement verificationGloss = (verificationScan.getGloss() != null) ? GlossMeasurement.create(
            new SpectralScanEvent(
                getPeripheral(),
                verificationScanValues,
                verificationScan.getGloss().getAmbientSense(),
                verificationScan.getGloss().getAmbientGloss(),
                verificationScan.getUV() == null ? null : verificationScan.getUV().toRaw()
            ),
            device,
            SdkUtils.MatrixMath.toFloats(fieldWhiteScan.getRawColor())
        ) : null;

        String tileName = getTileName(2);
        var verificationLab = computeNativeSpectrum(device, verificationGloss, verificationScanValues, verificationScan.getUV(), fieldWhiteScan, GLOSS_CORRECTION_FLAG | WHITE_CORRECTION_FLAG).toLab(defaultIlluminant, defaultObserver);
        var verificationIdealLab = SpectroInfo.getReferenceLab(tileName, defaultIlluminant, defaultObserver, calibrationDataInfo);
        if (!(verificationIdealLab.compare(ColorDelta.Types.DeltaE2000, verificationLab) <= 1.0)) {
          throw VariableException.BLUE_VERIFICATION_ERROR;
        }

        var verificationIdealGloss = SpectroInfo.getReferenceGloss(tileName+ "_gloss", calibrationDataInfo);
        if (verificationIdealGloss != null && verificationGloss != null) {
          if (!(Math.abs(verificationIdealGloss - verificationGloss.getGloss()) < 0.15)) {
            throw VariableException.BLUE_VERIFICATION_ERROR.copy("Failed Blue Tile (Gloss) Tolerance");
          }
        }
      }

      // The connection is checked before any BLE access and checked again after the blocking read
      // below.
      this.check_if_connected();
      BlueGeckoController bleController = gattHelper.requireBle(getPeripheral());

      // upload the field white scan to the device
      this.writeScanData(fieldWhiteScan);


      // Read after the white scan has been uploaded. A null result throws 9009, but by then the
      // white data is already on the device.
      byte[] calibrationScanCountsBytes = bleController.get("baf9126c-68d0-413a-884f-d1da34bee3fc");
      this.check_if_connected();
      if (calibrationScanCountsBytes != null) {
        SpectroScanCountEvent scanCountEvent = new SpectroScanCountEvent(getPeripheral(), calibrationScanCountsBytes);
        // Requires scanCounts to be non-null, as set during initialization or by a
        // SpectroScanCountEvent.
        this.scanCounts.setScanCounts(
            scanCountEvent.getLifetimeScanCount(),
            scanCountEvent.getLastCalibratedScanCount()
        );

        // Counts and sense values are persisted together, so computeShutterDeltaE and later scans
        // use this calibration.
        SpectroInfo.updateScanCounts(device, this.scanCounts);
        SpectroInfo.saveCalibrationSenseValues(
            device,
            SdkUtils.MatrixMath.toFloats(fieldWhiteScan.getRawColor()),
            gloss,
            fieldWhiteScan.getUV() != null ? fieldWhiteScan.getUV().toRaw() : null
        );
      } else {
        throw new VariableException(9009, "missing calibration scan counts");
      }
    }
  }

  /**
   * Races a timeout against the calibration pipeline; the AtomicBoolean `finished` lets only the
   * first of the two report. The blocking reads run in handleAsync on the future's default async
   * executor. Legacy content or firmware returns the data without reading counts, leaving
   * scanCounts null. Otherwise the counts are read, and the sense, gloss and UV values are fetched
   * when updateScanCounts asks for them.
   */
  void initializeDevice(CompletableFuture<CalibrationData> calibrationFuture, DeviceConnectionListener deviceConnectionListener, OnErrorListener connectionErrorListener) {
    trackFuture(calibrationFuture);
    var handler = new Handler(Looper.getMainLooper());
    var finished = new AtomicBoolean();
    Runnable timeoutRunnable = () -> {
      // Disposal or a completion that already won the CAS suppresses the timeout. When it does
      // fire, it cleans up and disconnects before reporting.
      if (!isDisposed() && finished.compareAndSet(false, true)) {
        Log.w("Variable-SDK", "initialization phase=calibration outcome=timeout budgetMs=" + CALIBRATION_TIMEOUT_MS);
        cleanup();
        gattHelper.disconnectDevice(getPeripheral());
        connectionErrorListener.onError(new VariableException(9002,
            "Calibration download or initialization processing timed out"));
      }
    };
    handler.postDelayed(timeoutRunnable, CALIBRATION_TIMEOUT_MS);
    // Async, so that blocking characteristic polling never runs on the thread that completed the
    // download.
    calibrationFuture.handleAsync((device, error) -> {
      if (error != null) {
        // Wrapping keeps the original cause, which reaches the final handle as
        // initializationError.
        throw new CompletionException(error);
      }

      if (isDisposed()) {
        throw new CancellationException("connection retired");
      }
      logDebug("-> fetching info.json from file");

      // Only the first native space is consulted. Without white verification values the content is
      // treated as legacy, and connection still succeeds.
      var firstInfo = SpectroInfo.getNativeSpaces(device.getInfo()).get(0);
      if (firstInfo.getVerificationValues("white") == null) {
        Log.w("Variable-SDK", "legacy spectro. remote content");
        return device;
      }

      logDebug("--> checking for SPECTRO_SCAN_COUNTS characteristic uuid");
      BlueGeckoController bleController = gattHelper.requireBle(getPeripheral());
      if (!bleController.has("baf9126c-68d0-413a-884f-d1da34bee3fc")) {
        Log.w("Variable-SDK", "legacy spectro. firmware");
        return device;
      }

      logDebug("---> fetching SPECTRO_SCAN_COUNTS");
      // check if we need to fetch the calibration values
      long deadline = SystemClock.elapsedRealtime() + READ_TIMEOUT_MS;
      byte[] calibrationScanCountsBytes = readCharacteristicUntil(bleController, "baf9126c-68d0-413a-884f-d1da34bee3fc", deadline);
      SpectroScanCountEvent scanCountEvent = new SpectroScanCountEvent(getPeripheral(), calibrationScanCountsBytes);
      scanCounts = new ScanCount(scanCountEvent.getLifetimeScanCount(), scanCountEvent.getLastCalibratedScanCount());

      // Returns whether the stored sense values must be refreshed from the device.
      boolean requiresCalibrationSenseValueFetch = SpectroInfo.updateScanCounts(device, scanCounts);
      logDebug("----> requires CalibrationSenseValuesFetch: " + requiresCalibrationSenseValueFetch);
      if (requiresCalibrationSenseValueFetch) {
        logDebug("-----> fetching calibration sense values from device");

        // fetch the calibration sense values
        boolean hasGloss = bleController.has("5357adb6-c11c-4c19-8bc0-a7c146003e5b");
        // The optional characteristics are read only when present. The sense-value characteristic,
        // the same one writeScanData writes, is always read.
        boolean hasUV = bleController.has("96b46f89-d953-48b6-9864-0d14c087dd8b");
        byte[] uv = hasUV ? readCharacteristicUntil(bleController, "96b46f89-d953-48b6-9864-0d14c087dd8b", deadline) : null;
        byte[] gloss = hasGloss ? readCharacteristicUntil(bleController, "5357adb6-c11c-4c19-8bc0-a7c146003e5b", deadline) : null;
        CalibrationSenseValueEvent calibrationSenseValueEvent = new CalibrationSenseValueEvent(getPeripheral(), gattHelper.requireBle(getPeripheral()).getDeviceType(), readCharacteristicUntil(bleController, "5357adb6-c11c-4c19-8bc0-a7c146003e5a", deadline), gloss, uv);
        // There are three cases. With the gloss characteristic, ambient values are required (a
        // message-bearing NPE otherwise) and the raw gloss is included. Without it, a measurement
        // is still built from ambient values if they exist. Otherwise the measurement is null.
        var glossMeasurement = hasGloss ? new GlossMeasurement("-", Objects.requireNonNull(calibrationSenseValueEvent.getAmbientSenseValues(), "init failed. requires ambient sense values"), null, calibrationSenseValueEvent.getRawGlossValue(), 0) : (calibrationSenseValueEvent.getAmbientSenseValues() != null ? new GlossMeasurement("-", calibrationSenseValueEvent.getAmbientSenseValues(), null, null, 0) : null);
        SpectroInfo.saveCalibrationSenseValues(
            device,
            calibrationSenseValueEvent.getSenseValues(),
            glossMeasurement,
            calibrationSenseValueEvent.getUV()
        );
      }
      logDebug("-------> COMPLETE");
      return device;

    }).handle((calibrationData, initializationError) -> {
      // The outcome is posted to the main looper, where the timeout also runs, so the two are
      // serialized. removeCallbacks cancels the timer, and the CAS prevents a second report.
      handler.post(() -> {
        handler.removeCallbacks(timeoutRunnable);
        if (isDisposed() || !finished.compareAndSet(false, true)) {
          return;
        }
        if (initializationError != null) {
          Log.e("Variable-SDK", "error in initialization of device", initializationError);
          // Any failure, including the CancellationException from disposal and read timeouts, is
          // converted with a default code of 9002.
          connectionErrorListener.onError(toVariableException(initializationError, 9002));
        } else {
          logDebug("--------> FINISHED CONNECTION SUCCESS");
          deviceConnectionListener.onStateChange(ConnectionManager.STATE_FETCHING_CALIBRATION, 6, null);
          deviceConnectionListener.onDeviceReady(this);
        }
      });
      return null;
    });
  }

  @Subscribe(threadMode = ThreadMode.BACKGROUND)
  public void onEvent(SpectroScanCountEvent event) {
    // Counts from other peripherals are ignored; for this device the whole ScanCount is replaced.
    if (!event.getBluetoothDevice().getAddress().equals(getPeripheral().getAddress())) {
      return;
    }
    scanCounts = new ScanCount(
        event.getLifetimeScanCount(),
        event.getLastCalibratedScanCount()
    );
  }

  /**
   * Overridden only to fix delivery to the main thread; the behaviour is the superclass's.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  @Override
  public void onEvent(ConnectionStateChangedEvent event) {
    super.onEvent(event);
  }

  /**
   * Turns a raw reading into the ScanResult for the pending request. It loads an unmanaged copy of
   * the calibration data, builds gloss, batched colours and the model's spectral curve, then adds
   * the shutter delta E. VariableExceptions finish the request as they are. Other exceptions
   * become code -1, and an aborted trace ends with no callback.
   */
  @Subscribe(threadMode = ThreadMode.BACKGROUND)
  public void onEvent(SpectralScanEvent event) {
    if (!event.getBluetoothDevice().getAddress().equals(getPeripheral().getAddress())) {
      // not for me
      return;
    }
    // check if we have a scan result that is pending
    final var request = currentRequest();
    if (request == null) {
      return; // no pending scan (canceled)
    }
    // count this scan
    if (scanCounts != null) {
      // The count is incremented before processing, even if processing later fails. Each scan
      // therefore narrows the 500-scan window checked by isCalibrated.
      scanCounts.incrementLifetimeScanCount();
    }
    // PerfTrace receives this request's validity check; a TraceException surfacing during
    // processing is caught below without any callback.
    try (var trace = SdkUtils.PerfTrace.begin(() -> isRequestValid(request))) {
      try (var realm = Realm.getInstance(RealmManager.getRealmConfiguration())) {
        // copyFromRealm detaches the data from the Realm instance. Missing calibration data throws
        // an NPE, which is reported as code -1.
        var device = realm.copyFromRealm(Objects.requireNonNull(realm.where(CalibrationData.class).equalTo("serialNumber", getSerial()).findFirst()));
        SdkUtils.PerfTrace.mark();
        float[] senseValues = device.getSenseValues();
        GlossMeasurement gloss = GlossMeasurement.create(event, device, senseValues);
        SdkUtils.PerfTrace.mark();
        JsonObject info = device.getInfo();
        // The batch of the first native space selects which batched spectral curve goes into the
        // result.
        String model = SpectroInfo.getNativeSpaces(info).get(0).getBatch();
        SpectralCurve whiteReference = SpectroInfo.getReferenceCurve("white", device.getInfo());
        // Batched colours come from this reading's sense values, while stored device values serve
        // only as the correction scale inside computeBatchedColors.
        var batched = computeBatchedColors(event.getSenseValues(), new UVMeasurement(event.getUvSenseValues()), gloss);
        SdkUtils.PerfTrace.mark();
        {
          // The get() below throws NoSuchElementException when no batched entry matches the model
          // with a curve; that is reported as code -1.
          final var result = new ScanResult(
              getDeviceKind(),
              device.getDeviceId(),
              device.getDeviceName(),
              model,
              getInstrumentName(),
              event.getSenseValues(),
              ByteUtilities.floatArrayToDoubleArray(senseValues),
              whiteReference.getRawData(),
              Objects.requireNonNull(batched.stream().filter(e -> e.getBatch().equals(model) && e.getSpectralCurve() != null).findFirst().get().getSpectralCurve()),
              (scanCounts != null) ? scanCounts.getLifetimeScanCount() : -1,
              device.getGloss(),
              batched,
              event.getUvSenseValues(),
              device.getUv()
          );

          result.setGloss(gloss);
          SdkUtils.PerfTrace.mark();
          // Returns -1 when the device was never field calibrated, and 100 after an internal
          // error.
          double deltaE = this.computeShutterDeltaE(event, gloss, result.getUV(), info);
          result.setDeltaE(deltaE);
          SdkUtils.PerfTrace.mark();

          // handle the final callback and release the request
          finishRequest(request, result,null);
        }
      }
    } catch (SdkUtils.PerfTrace.TraceException e) {
      // processing was aborted; no callback is made
    } catch (VariableException e) {
      // SDK errors pass to the listener unchanged.
      finishRequest(request, null, e);
    } catch (Exception e) {
      Log.e("Variable-SDK", "SpectralScanEvent processing failed", e);
      finishRequest(request, null, new VariableException(-1, "Scan processing failed: " + e.getMessage()));
    }
  }

  /**
   * Polls a characteristic until data arrives or the absolute deadline passes. Each get waits at
   * most min(5000, remaining) ms, and a null result is followed by a sleep of at most min(1000,
   * remaining) ms. With 30 s left, attempts come about every 6 s. It blocks, so it must run off
   * the main thread. On deadline, disposal or disconnect it throws a CompletionException wrapping
   * 9900, which fails the surrounding async stage.
   */
  private byte[] readCharacteristicUntil(BlueGeckoController controller, String characteristic, long deadline) {
    while (!isDisposed() && isConnected()) {
      long remaining = deadline - SystemClock.elapsedRealtime();
      if (remaining <= 0) {
        break;
      }
      // The cast is lossless because the value is capped at 5000.
      var data = controller.get(characteristic, (int) Math.min(5_000L, remaining));
      if (isDisposed()) {
        break;
      }
      if (data != null) {
        return data;
      }
      remaining = deadline - SystemClock.elapsedRealtime();
      if (remaining > 0) {
        SystemClock.sleep(Math.min(1_000L, remaining));
      }
    }
    throw new CompletionException(new VariableException(9900,
        "initialization characteristic read timed out or connection ended"));
  }

  /**
   * Replays a stored scan through the same path as a device reading, synchronously on the caller's
   * thread. beginRequest runs first so that currentRequest finds the request. The address filter
   * passes because the event uses this peripheral.
   */
  public void simulateScan(ColorScan scan, OnColorCaptureListener captureListener, OnErrorListener errorListener) {
    var request = beginRequest(captureListener, errorListener);
    if (request == null) return;
    float[] senseValues = SdkUtils.MatrixMath.toFloats(scan.getRawColor());
    GlossMeasurement gloss = scan.getGloss();
    UVMeasurement uvSense = scan.getUV();
    onEvent(new SpectralScanEvent(
        getPeripheral(),
        senseValues,
        (gloss == null) ? null : gloss.getAmbientSense(),
        (gloss == null) ? null : scan.getGloss().getAmbientGloss(),
        (uvSense != null) ? uvSense.toRaw() : null
    ));
  }

  /**
   * Model "17.0" maps to "white_tile_verification" or "blue_tile_verification", and every other
   * model to "green" or "blue". Any tile number other than 1 yields the second name.
   */
  private String getTileName(int tile) {
    if (getModel().equals("17.0")) {
      return (tile == 1) ? "white_tile_verification" : "blue_tile_verification";
    }
    return (tile == 1) ? "green" : "blue";
  }

  /**
   * Each value is shifted by -0.2, scaled to 16 bits, rounded and written big-endian in 2 bytes.
   * Example: 0.7 becomes 0.5 × 65535 = 32767.5, which rounds to 32768. Values outside 0.2 to about
   * 1.2 wrap modulo 65536 in the char cast.
   */
  protected void writeRawColor(ByteArrayOutputStream baos, double[] rawColor) throws IOException {
    for (int i = 0; i < rawColor.length; i++) {
      double proxSenVal = (rawColor[i] - 0.2);
      baos.write(ByteUtilities.charToByteArrayBE((char) Math.round((proxSenVal) * 65535)));
    }
  }

  /**
   * Uses the same 16-bit encoding for the raw gloss values, appended after the colour values, and
   * returns those raw values.
   */
  protected float[] writeGloss(ByteArrayOutputStream baos, GlossMeasurement glossData) throws IOException {
    float[] glossMeasurements = glossData.toRaw();
    for (int i = 0; i < glossMeasurements.length; i++) {
      double proxSenVal = (glossMeasurements[i] - 0.2);
      baos.write(ByteUtilities.charToByteArrayBE((char) Math.round((proxSenVal) * 65535)));
    }
    return glossMeasurements;
  }

  /**
   * The payload is the colour values, followed by gloss values if present, written to the
   * sense-value characteristic. After that come optional writes of the ambient gloss and of the UV
   * values as big-endian unsigned ints, each only when the characteristic exists. The buffer is
   * sized for colour alone and grows as needed. An IOException is only printed.
   */
  protected void writeScanData(ColorScan scan) {
    double[] rawColor = scan.getRawColor();

    try (ByteArrayOutputStream baos = new ByteArrayOutputStream(rawColor.length * 2)) {
      writeRawColor(baos, rawColor);
      if (scan.getGloss() != null) {
        writeGloss(baos, scan.getGloss());
      }
      var contents = baos.toByteArray();
      Log.d("Variable-SDK", " peripheral (" + getSerial() + ") content-length: " + contents.length + " contents: " + Arrays.toString(contents));
      gattHelper.writeCharacteristic(getPeripheral(), "5357adb6-c11c-4c19-8bc0-a7c146003e5a", contents);

      // check that if i have gloss present, gloss ambient sense
      if (gattHelper.hasCharacteristic(getPeripheral(), "5357adb6-c11c-4c19-8bc0-a7c146003e5b") && scan.getGloss() != null && scan.getGloss().getAmbientGloss() != null) {
        // Only rounded here; it gets none of the offset or scaling used above.
        gattHelper.writeCharacteristic(getPeripheral(), "5357adb6-c11c-4c19-8bc0-a7c146003e5b", ByteUtilities.charToByteArrayBE((char) Math.round(scan.getGloss().getAmbientGloss())));
      }

      // check if i have uv present, ambient uv sense
      if (gattHelper.hasCharacteristic(getPeripheral(), "96b46f89-d953-48b6-9864-0d14c087dd8b") && scan.getUV() != null) {
        gattHelper.writeCharacteristic(getPeripheral(), "96b46f89-d953-48b6-9864-0d14c087dd8b", ByteUtilities.unsignedIntsToByteArrayBE(scan.getUV().toRaw()));
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * A group of one is returned unchanged. Otherwise the first entry decides the path. If it has a
   * curve, the curves are averaged and the list holds that curve plus its Lab under every
   * illuminant for both observers, giving 1 + 2N entries for N illuminants. If not, the Labs are
   * averaged into a single value.
   */
  private static List<BatchedColor> expandBatchCurves(String batch, String modelID, List<BatchedColor> batchedColors) {
    if (batchedColors.size() == 1) {
      return batchedColors;
    }
    var expanded = new ArrayList<BatchedColor>();
    if (batchedColors.get(0).getSpectralCurve() != null) {
      SpectralCurve curve = batchedColors.stream()
          .map(BatchedColor::getSpectralCurve)
          .collect(Collectors.collectingAndThen(Collectors.toList(), SpectralCurve::average));

      expanded.add(curve);
      Arrays.stream(Illuminants.values()).forEach(i -> {
        expanded.add(new BatchedColorValue(batch, modelID, curve.toLab(i, Observer.TWO_DEGREE)));
        expanded.add(new BatchedColorValue(batch, modelID, curve.toLab(i, Observer.TEN_DEGREE)));
      });
    } else {
      LabColor lab = Lab.average(batchedColors.stream().map(BatchedColor::getLabColor).collect(Collectors.toList()));
      expanded.add(new BatchedColorValue(batch, modelID, lab));
    }
    return expanded;
  }

  /**
   * Runs every searchable output space in ascending priority. Each is scaled by the device's
   * stored calibration sense, gloss and UV values and applied to this scan's sense values with the
   * white flag set. Lab outputs become BatchedColorValue. Spectrum outputs are normalized and
   * rounded to 8 decimals. Unsupported formats are logged and dropped. Results are grouped by
   * batch and model, and groupingBy's HashMap loses the priority order across groups.
   */
  protected List<BatchedColor> computeBatchedColors(float[] senseValues, UVMeasurement uvMeasurement, GlossMeasurement gloss) {
    try (var realm = Realm.getInstance(RealmManager.getRealmConfiguration())) {
      CalibrationData device = realm.copyFromRealm(Objects.requireNonNull(realm.where(CalibrationData.class).equalTo("serialNumber", getSerial()).findFirst()));
      return SpectroInfo.getOutputSpaces(device.getInfo())
          .stream()
          .filter(SpectroPredictor.CalibrationInfo::canSearch)
          .sorted((first, second) -> first.getPriority() - second.getPriority())
          .map(predictor -> {
            SdkUtils.PerfTrace.mark();
            var spectroInputs = predictor.buildCorrectionFactor(device.getDeviceId(), device.getSenseValues(), device.getGloss(), device.getUv());
            float[] output = new SpectroPredictor.CorrectionBuilder(Variable.instance().getConfiguration().getApplicationContext(), predictor.getAnnModels(), senseValues)
                .setGloss(gloss)
                .setUv(uvMeasurement)
                .setScale(spectroInputs)
                .setFlags(WHITE_CORRECTION_FLAG)
                .compute();
            if (predictor.isLab()) {
              var illuminant = predictor.getIlluminantObserver();
              return new BatchedColorValue(predictor.getBatch(), predictor.getType(), new Lab(output[0], output[1], output[2], illuminant.first, illuminant.second));
            } else if (predictor.isSpectrum()) {
              SdkUtils.MatrixMath.normalizeInPlace(output, 0.0F);
              var startend = predictor.getStartStep();
              return new SpectralCurve(
                  predictor.getBatch(),
                  predictor.getType(),
                  SdkUtils.MatrixMath.roundDoubles(SdkUtils.MatrixMath.toDoubles(output), 8),
                  startend.first,
                  startend.second
              );
            } else {
              Log.w("Variable-SDK", String.format("Output Space (%s) (%s) has unsupported output format", predictor.getBatch(), predictor.getPriority()));
              return null;
            }
          })
          .filter(Objects::nonNull)
          .collect(Collectors.groupingBy(e -> e.getBatch() + ":" + e.getModelID()))
          .entrySet()
          .stream()
          .map(value -> {
            // Relies on neither the batch nor the model ID containing ':', or the split would
            // misalign.
            String[] modelBatch = value.getKey().split(":");
            return expandBatchCurves(modelBatch[0], modelBatch[1], value.getValue());
          })
          .flatMap(Collection::stream)
          .collect(Collectors.toList());
    }
  }

  /**
   * Predicts a spectrum with every native space and returns their average curve. When scan is
   * non-null, its raw colour, gloss and UV build each space's correction factor. Example:
   * checkScans passes flags 12 with the field white, while the shutter delta passes 8 with null.
   */
  protected SpectralCurve computeNativeSpectrum(CalibrationData calibrationData, GlossMeasurement gloss, float[] senseValues, UVMeasurement uv, ColorScan scan, long flags) {
    if ((flags & WHITE_CORRECTION_FLAG) == WHITE_CORRECTION_FLAG) {
      Objects.requireNonNull(scan, "field white scan is null, when needing to apply correction");
    }
    Log.d("Variable-SDK", "computeNativeSpectrum.start sense_values: " + Arrays.toString(senseValues) + " gloss: " + gloss);

    var outputs = SpectroInfo.getNativeSpaces(calibrationData.getInfo())
        .stream()
        .map(spectroSpace -> {
          SdkUtils.PerfTrace.mark();
          float[] spectroInputs = null;
          if (scan != null) {
            spectroInputs = spectroSpace.buildCorrectionFactor(calibrationData.getDeviceId(), SdkUtils.MatrixMath.toFloats(scan.getRawColor()), scan.getGloss(), scan.getUV());
          }

          float[] output = new SpectroPredictor.CorrectionBuilder(Variable.instance().getConfiguration().getApplicationContext(), spectroSpace.getAnnModels(), senseValues)
              .setGloss(gloss)
              .setUv(uv)
              .setScale(spectroInputs)
              .setFlags(flags)
              .compute();
          // Normalized in place, but unlike computeBatchedColors the values are not rounded.
          SdkUtils.MatrixMath.normalizeInPlace(output, 0.0F);
          Log.d("Variable-SDK", String.format("computeNativeSpectrum [%s] correction: %s  input: %s output: %s", spectroSpace.getFirstOutputName(), Arrays.toString(spectroInputs), Arrays.toString(senseValues), Arrays.toString(output)));
          var startend = spectroSpace.getStartStep();
          return new SpectralCurve(
              spectroSpace.getBatch(),
              spectroSpace.getType(),
              SdkUtils.MatrixMath.toDoubles(output),
              startend.first,
              startend.second
          );
        }).collect(Collectors.toList());

    Log.d("Variable-SDK", "computeNativeSpectrum.end averaged_curve: " + Arrays.toString(SpectralCurve.average(outputs).getRawData()));
    return Objects.requireNonNull(SpectralCurve.average(outputs), "missing native output space(s)");
  }

  /**
   * Compares a spectrum predicted from the stored calibration sense values with one from the
   * current reading, both with gloss correction only, under D65 and the 10° observer in
   * DeltaE2000. The same UV measurement is used for both spectra. A TraceException is rethrown so
   * the caller's abort handling applies, and every other exception yields 100.
   */
  protected double computeShutterDeltaE(SpectralScanEvent scan, GlossMeasurement gloss, UVMeasurement uvMeasurement, JsonObject modelInfo) throws VariableException {
    SdkUtils.PerfTrace.mark();
    try (var realm = Realm.getInstance(RealmManager.getRealmConfiguration())) {
      CalibrationData calibrationData = Objects.requireNonNull(realm.where(CalibrationData.class).equalTo("serialNumber", getSerial()).findFirst());
      if (!calibrationData.isFieldCalibrated()) {
        Log.d("Variable-SDK", "missing previous field calibration (marking as \u2206E as -1).");
        return -1;
      }
      float[] calibratedSenseValues = calibrationData.getSenseValues();
      Objects.requireNonNull(calibratedSenseValues, "missing calibration sense values");
      var calibrationReference = computeNativeSpectrum(calibrationData, calibrationData.getGloss(), calibratedSenseValues, uvMeasurement, null, GLOSS_CORRECTION_FLAG);
      var lab1 = calibrationReference.toLab(Illuminants.D65, Observer.TEN_DEGREE);
      SdkUtils.PerfTrace.mark();

      var scanSpectrum = computeNativeSpectrum(calibrationData, gloss, scan.getSenseValues(), uvMeasurement, null, GLOSS_CORRECTION_FLAG);
      var lab2 = scanSpectrum.toLab(Illuminants.D65, Observer.TEN_DEGREE);
      double deltaE = lab1.compare(ColorDelta.Types.DeltaE2000, lab2);
      Log.d("Variable-SDK", "calculated difference if shutter is closed:  " + deltaE);
      SdkUtils.PerfTrace.mark();
      return deltaE;
    } catch (SdkUtils.PerfTrace.TraceException ex) {
      throw ex;
    } catch (Exception ex) {
      Log.e("Variable-SDK", "error", ex);
      return 100;
    }
  }

  @Override
  public int getCalibrationScanCount() {
    // One field white plus two verification tiles, matching the scans checkScans consumes.
    return 3;
  }

  @Override
  protected boolean isCalibrationExempt() {
    return false;
  }

}
