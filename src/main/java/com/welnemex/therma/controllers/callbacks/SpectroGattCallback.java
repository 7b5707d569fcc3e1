/*
 * Turns the spectro's GATT callbacks into setup steps and EventBus posts. onServicesDiscovered
 * runs once discovery ends: it clears the scan buffer, has the controller enable the required
 * notifications, registers the handled characteristics and then confirms the connection. After
 * that, onCharacteristicChanged routes each notification by UUID. The scanFrame buffer is the only
 * state kept between calls; discovery clears it, scan-data notifications append to it, and
 * frameLength decides from its first four bytes when parseScan can turn it into one
 * SpectralScanEvent.
 */
package com.welnemex.therma.controllers.callbacks;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.BluetoothErrorCodeEvent;
import com.welnemex.therma.events.ButtonPressEvent;
import com.welnemex.therma.events.bluetooth.SpectralScanEvent;
import com.welnemex.therma.events.bluetooth.SpectroScanCountEvent;
import com.welnemex.therma.util.BlueRadUtil;
import com.welnemex.therma.util.ByteUtilities;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

/**
 * The spectro's side of a connection. After discovery it requires the scan-data, button and error
 * notifications, subscribes to scan counts when present and sends the connection confirmation
 * (BlueGeckoController requests the MTU itself, because the scan-data characteristic exists).
 * Notifications become EventBus events; a scan may span several notifications and is posted once
 * its frame is complete. Frame: [n, a, u, flags] then n sense words, a ambient sense words, the
 * ambient gloss word when flags bit 0 is set, and u UV words (16-bit big-endian each).
 */
public class SpectroGattCallback implements BluetoothGattCallback {
    public static final String NAME_PREFIX = "Spectro ";
    public static final String SERVICE = "fd27f400-8dd7-4280-a444-756d7dfb47e9";
    public static final String SCAN_TRIGGER = "80db9d9a-6db9-43fa-ac23-c38062ef3c9e";
    /** Notify; its presence makes BlueGeckoController require an MTU of at least 68. */
    public static final String SCAN_DATA = "69183525-7ee4-4ae7-bbf1-8b27d238e881";
    public static final String SCAN_COUNTS = "baf9126c-68d0-413a-884f-d1da34bee3fc";
    public static final String BUTTON = "dad9975f-427d-4408-ac66-240c4b8a2bc0";
    public static final String ERROR = "e8774992-af84-4954-b5d1-81bb756ca67a";
    public static final String BATTERY = "591eddc9-0ebe-4512-af25-b83ce44d24de";
    public static final String CHARGING = "ba77c0ef-38d8-4a32-a66c-81009ced859d";
    public static final String FIRMWARE = "4aecb80d-0f0a-45d4-a2da-4796f114b8d3";
    public static final String MODEL = "4aecb80d-0f0a-45d4-a2da-4796f114b8d4";
    public static final String CONFIRMATION = "3a796671-b41b-4b54-a929-00f880c8833b";
    public static final String CALIBRATION_SENSE = "5357adb6-c11c-4c19-8bc0-a7c146003e5a";
    public static final String GLOSS = "5357adb6-c11c-4c19-8bc0-a7c146003e5b";
    public static final String UV = "96b46f89-d953-48b6-9864-0d14c087dd8b";

    private final BluetoothLeService service;
    /**
     * Holds the bytes of the frame in progress across notifications; it is cleared on discovery
     * and after each complete frame.
     */
    private final ByteArrayOutputStream scanFrame = new ByteArrayOutputStream();

    public SpectroGattCallback(BluetoothLeService service) {
        this.service = service;
    }

    @Override
    public int getDeviceType() {
        return BlueGeckoController.Devices.SPECTRO;
    }

    @Override
    public String getServiceUUID() {
        return SERVICE;
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Drops any partial frame left from an earlier connection, so the first scan-data
        // notification is read as a header.
        scanFrame.reset();
        BlueGeckoController controller = service.requireBle(gatt.getDevice());
        // When configureNotifications reports false the method stops here, so nothing is
        // registered and no connection confirmation is sent.
        if (!controller.configureNotifications(gatt, SCAN_DATA, BUTTON, ERROR)) return;
        controller.registerForNotification(SCAN_DATA);
        controller.registerForNotification(BUTTON);
        controller.registerForNotification(ERROR);
        BluetoothGattService gattService = gatt.getService(UUID.fromString(SERVICE));
        // Scan counts are optional: they are registered only when the characteristic exists and
        // can notify or indicate, and their absence does not stop setup.
        BluetoothGattCharacteristic counts = gattService.getCharacteristic(UUID.fromString(SCAN_COUNTS));
        if (counts != null && BlueRadUtil.hasIndicateOrNotification(counts)) {
            controller.registerForNotification(SCAN_COUNTS);
        }
        controller.sendConnectionConfirm();
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        Log.d("com.welnemex.therma", "spectro mtu=" + mtu + " status=" + status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Reads are taken by the blocking BlueGeckoController.get; nothing more to do here.
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.d("com.welnemex.therma", "spectro notification " + descriptor.getCharacteristic().getUuid() + " status=" + status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.w("com.welnemex.therma", "spectro write " + characteristic.getUuid() + " failed status=" + status);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        BluetoothDevice device = gatt.getDevice();
        byte[] value = characteristic.getValue();
        // A notification without a value is ignored, whatever its characteristic.
        if (value == null) return;
        if (is(characteristic, SCAN_DATA)) {
            // Each piece is appended and the whole buffer is rechecked. Below four bytes the
            // header is incomplete, and frameLength must not run yet because it reads byte 3.
            // Example: header [3, 0, 2, 1] needs 16 bytes, so pieces of 10 and 6 bytes post one
            // event, on the second piece.
            scanFrame.write(value, 0, value.length);
            byte[] frame = scanFrame.toByteArray();
            if (frame.length < 4 || frame.length < frameLength(frame)) return;
            // Cleared before posting, so any bytes past the declared length are dropped and the
            // next notification starts a new header.
            scanFrame.reset();
            EventBus.getDefault().post(parseScan(device, frame));
        } else if (is(characteristic, SCAN_COUNTS)) {
            // SpectroScanCountEvent throws IllegalArgumentException for a value shorter than 8
            // bytes, and that exception leaves this callback.
            EventBus.getDefault().post(new SpectroScanCountEvent(device, value));
        } else if (is(characteristic, BUTTON)) {
            EventBus.getDefault().post(new ButtonPressEvent(device));
        } else if (is(characteristic, ERROR)) {
            EventBus.getDefault().post(new BluetoothErrorCodeEvent(device, value));
        }
    }

    /**
     * UUID.toString yields lowercase, so the UUID constants above must stay lowercase for this
     * match to succeed.
     */
    private static boolean is(BluetoothGattCharacteristic characteristic, String uuid) {
        return characteristic.getUuid().toString().equals(uuid);
    }

    static int frameLength(byte[] header) {
        // The length is the header plus two bytes per counted word, plus two for gloss when flag
        // bit 0 is set; other flag bits are ignored. The counts are unsigned bytes, so the largest
        // frame is 4 + 2*765 + 2 = 1536 bytes.
        return 4 + 2 * ((header[0] & 0xff) + (header[1] & 0xff) + (header[2] & 0xff)) + ((header[3] & 1) != 0 ? 2 : 0);
    }

    static SpectralScanEvent parseScan(BluetoothDevice device, byte[] frame) {
        // Reads in frame order (sense, ambient, gloss, UV) and moves offset two bytes per word.
        // With header [3, 0, 2, 1], sense is bytes 4-9, gloss 10-11 and UV 12-15.
        int senseCount = frame[0] & 0xff, ambientCount = frame[1] & 0xff, uvCount = frame[2] & 0xff;
        int offset = 4;
        float[] sense = ByteUtilities.senseValuesFromBytesBE(frame, offset, senseCount);
        offset += 2 * senseCount;
        // A zero count gives null here and for uv, while sense is always an array, empty when its
        // count is zero.
        float[] ambient = ambientCount == 0 ? null : ByteUtilities.senseValuesFromBytesBE(frame, offset, ambientCount);
        offset += 2 * ambientCount;
        Float ambientGloss = null;
        if ((frame[3] & 1) != 0) {
            // The gloss word is passed on as its raw 0..65535 value, not scaled like the sense
            // words.
            ambientGloss = (float) ByteUtilities.unsignedShortBE(frame, offset);
            offset += 2;
        }
        int[] uv = uvCount == 0 ? null : ByteUtilities.unsignedShortsFromBytesBE(frame, offset, uvCount);
        return new SpectralScanEvent(device, sense, ambient, ambientGloss, uv);
    }
}
