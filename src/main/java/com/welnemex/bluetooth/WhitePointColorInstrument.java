/*
 * Drives a Bluetooth color instrument that is calibrated with one white reading plus stored
 * per-serial calibration data. Calibration and scan requests both create a pending request and
 * issue a GATT read. The reading comes back as a ScanEvent, which onEvent scales by the white
 * point, reduces by the stored offsets and turns into a ColorReading that completes the request.
 * calibrate derives the white point by dividing the stored white reference by a raw reading, and
 * isCalibrated depends only on that field. initialize fetches calibration data over the network
 * before reporting the device ready.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.welnemex.RealmManager;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Observer;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.ScanEvent;
import com.welnemex.util.ThreadMarshaller;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.Collection;
import java.util.Collections;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

class WhitePointColorInstrument extends AbstractColorInstrument {

    /**
     * Per-channel scale factors, where null means uncalibrated. requestCalibration clears it so
     * the calibration reading arrives unscaled, and calibrate sets it only after every channel
     * passes its range check.
     */
    private double[] whitePoint;

    WhitePointColorInstrument(BluetoothDevice peripheral, BluetoothLeService bluetoothLe) {
        super(peripheral, bluetoothLe);
    }

    /**
     * Rechecks that the request is still active; any failure to start the read completes the
     * request with an error rather than leaving it pending.
     */
    private synchronized void issueColorRead(PendingRequest request) {
        if (!isRequestActive(request)){ return; }
        if (isConnected() && hasCharacteristic("1a0ad4bf-7bdc-49a3-81d0-ca96ab705ed2")) {
            try {
                GattHelper.readCharacteristic(getPeripheral(), "1a0ad4bf-7bdc-49a3-81d0-ca96ab705ed2");
            } catch (RuntimeException e) {
                completeRequest(request, null, new VariableException(9016, "color read could not be issued"));
            }
        } else {
            completeRequest(request, null, new VariableException(9900, "cannot read color scan"));
        }
    }

    /**
     * Returns an unmanaged copy, so it stays usable after the Realm closes at the end of the try
     * block; returns null when no record matches the serial.
     */
    private CalibrationData loadCalibrationData(){
        try (Realm realm = Realm.getInstance(RealmManager.getConfiguration())) {
            CalibrationData calibrationData = realm
                    .where(CalibrationData.class)
                    .equalTo("serialNumber", getSerial())
                    .findFirst();
            if (calibrationData != null) {
                calibrationData.prepareForCopy();
                return realm.copyFromRealm(calibrationData);
            }
        }
        return null;
    }

    @Override
    protected <T extends ColorScan> void calibrate (Collection<T> scans) throws VariableException{
        CalibrationData calibrationData = loadCalibrationData();
        if(calibrationData == null){
            throw new VariableException(9009, "missing locally stored data");
        }
        // Only the first scan is used, which matches getCalibrationScanCount; an empty collection
        // throws NoSuchElementException. The raw array is changed in place.
        double[] rawArray = scans.iterator().next().getRawColor();
        // When a white point is already present, offsets are removed and the old factors divided
        // out before the new ratio is taken.
        if(whitePoint != null){
            rawArray[0] = (rawArray[0] - calibrationData.getOffsets().get(0))/whitePoint[0];
            rawArray[1] = (rawArray[1] - calibrationData.getOffsets().get(1))/whitePoint[1];
            rawArray[2] = (rawArray[2] - calibrationData.getOffsets().get(2))/whitePoint[2];
        }
        //go compute white point
        RealmList<Double> nist = loadCalibrationData().getWhiteReference();
        double[] whitePoint = new double[rawArray.length];
        for(int i = 0; i < rawArray.length; i++){
            // Example: a stored reference of 95 over a reading of 100 gives 0.95 and passes; a
            // reading of 1000 gives 0.095, which fails and clears any earlier white point. The
            // reference list needs at least as many entries as the raw array.
            double value = nist.get(i)/rawArray[i];
            if(value < 0.1 || value > 2){
                this.whitePoint = null;
                throw new VariableException(9009, "failed white point calibration");
            }
            whitePoint[i] = value;
        }
        // onCalibrated runs before the new white point is stored, so isCalibrated inside it still
        // reflects the previous value.
        onCalibrated();
        this.whitePoint = whitePoint;
    }

    @Override
    public <T extends ColorScan> Collection<VerificationCheckResult<T>> computeVerificationScans(Collection<T> scans) {
        return Collections.emptyList();
    }

    @Override
    public boolean isCalibrated() {
        return whitePoint != null;
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionStateChangedEvent event){
        super.onEvent(event);
    }

    @Override
    public void requestCalibration(final OnColorCaptureListener listener,
                                   final OnErrorListener errorListener) {
        PendingRequest request = createRequest(listener, errorListener);
        if (request == null){ return; }
        // Cleared before the read so the resulting ScanEvent passes raw XYZ through, and so that
        // scans are refused until calibration succeeds.
        whitePoint = null;
        issueColorRead(request);
    }

    @Override
    public void requestColorScan(final OnColorCaptureListener listener,
                                 final OnErrorListener errorListener) {
        // Without a white point no request is created; the error reaches the listener through
        // ThreadMarshaller, and only when a listener was given.
        if (!isCalibrated()) {
            Log.e("Variable-SDK", "requestColorScan must be called after calibration");
            if (errorListener != null) {
                ThreadMarshaller.dispatch(
                        () -> errorListener.onError(new VariableException(9008, "Device not calibrated"))
                );
            }
        } else {
            PendingRequest request = createRequest(listener, errorListener);
            if(request == null){
                return;
            }
            issueColorRead(request);
        }
    }

    @Override
    public void initialize(
        String baseURL,
        DeviceConnectionListener connectionListener,
        OnErrorListener listener
    ) {
        // Disposal is checked in the async handler and again inside each dispatched task, because
        // the instrument can be disposed between the two; the response is returned unchanged
        // either way.
        ColorScanUtility.fetchCalibrationData(baseURL)
                .handle((response, error) -> {
                    if (isDisposed()) return response;

                    if (error != null) {
                        Log.e("Variable-SDK", "init failed " + baseURL, error);
                        ThreadMarshaller.dispatch(() -> {
                            if (isDisposed()) return;
                            listener.onError(
                                    toVariableException(error, 9002)
                            );
                        });

                        return response;
                    }

                    ThreadMarshaller.dispatch(() ->  {
                        if (isDisposed()) return;
                        connectionListener.onStateChange(ConnectionManager.STATE_FETCHING_CALIBRATION, 6, null);
                        connectionListener.onDeviceReady(this);
                    });

                    return response;
                });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ScanEvent event){
        //only interested in callbacks for the same device
        if (event.getDevice().getAddress().equals(getPeripheral().getAddress())) {
            PendingRequest pending = getPendingRequest();
            if (pending != null){
                try {
                    double[] correctedXYZ;
                    Log.d("Variable-SDK", "Got ScanEvent");
                    CalibrationData currentCalibrationData = loadCalibrationData();
                    if (currentCalibrationData == null) {
                        Log.e("Variable-SDK", "no locally stored calibration data for " + getSerial());
                        completeRequest(pending, null,
                                new VariableException(9012, "missing locally stored data for " +
                                        getSerial()));
                        return;
                    }
                    if(whitePoint==null){
                        correctedXYZ = new double[]{event.getX(), event.getY(), event.getZ()};
                    } else {
                        // Multiplying by the white point factors and then subtracting the offsets
                        // applies the calibration, and negative results clamp to 0. Example:
                        // factor 0.95, reading 50 and offset 1 give 46.5.
                        correctedXYZ = new double[]{
                            Math.max(
                                event.getX() * whitePoint[0] - currentCalibrationData.getOffsets().get(0),
                                0.0
                            ),
                            Math.max(
                                event.getY() * whitePoint[1] - currentCalibrationData.getOffsets().get(1),
                                0.0
                            ),
                            Math.max(
                                event.getZ() * whitePoint[2] - currentCalibrationData.getOffsets().get(2),
                                0.0
                            )
                        };
                    }
                    // The request may have been completed or replaced while calibration data
                    // loaded, and a stale reading is then dropped.
                    if (!isRequestActive(pending)){ return; }
                    // Only model "4.0" builds a reading, always as two-degree; any other model
                    // completes the request with an error.
                    switch (currentCalibrationData.getModel()) {
                        case "4.0" :
                            completeRequest(
                                pending,
                                new GattHelper.ColorReading(
                                    correctedXYZ,
                                    Observer.TWO_DEGREE,
                                    currentCalibrationData,
                                    getBatteryLevel()
                                ),
                                null
                            );
                            return;
                        default:
                            System.out.print("Cannot build Color Reading from scan over bluetooth");
                            completeRequest(pending, null,
                                new VariableException(9016, "unsupported color model"));
                    }

                } catch (RuntimeException e) {
                    completeRequest(pending, null,
                        new VariableException(9016, "color processing failed", e));
                }
            }
        }
    }

    @Override
    public int getCalibrationScanCount() {
        return 1;
    }

    @Override
    protected boolean usesLocalCalibration() {
        return true;
    }
}
