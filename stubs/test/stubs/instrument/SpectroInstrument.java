/*
 * Stand-in for the spectrophotometer itself. No Bluetooth radio or instrument exists under
 * Robolectric, so this plays the device over Robolectric's Bluetooth shadows: it advertises to the
 * LE scanner ("Spectro <serial>" and the spectro service, with a signal strength), and when the
 * SDK calls connectGatt it takes the device side of that gatt (ShadowBluetoothDevice's connection
 * interceptor swaps the gatt's callback for its own) and answers every request through the main
 * looper, as the platform answers from its own thread: connection, service discovery, MTU,
 * notification and confirmation writes, reads of its state, and a scan's sense values as
 * notifications when the scan characteristic is written. It records everything written to it, can
 * press its button and can drop the link. The protocol is SpectroGattCallback's.
 */
package stubs.instrument;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.controllers.callbacks.SpectroGattCallback;
import com.welnemex.therma.util.ByteUtilities;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class SpectroInstrument {
    /**
     * MTU negotiation answers min(requested, 247), always with GATT_SUCCESS, while Android lets an
     * app request up to 517.
     */
    private static final int MAX_MTU = 247;
    private final BluetoothDevice device;
    private final String serial;
    private final BluetoothGattService service;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Object[]> writes = new ArrayList<>();
    private final Set<UUID> notifying = new HashSet<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private ScanResult advertised;
    private boolean dropping;
    private int mtu = 23;

    private String firmware = "v2.1.0";
    private String model = "18.0";
    private int batteryLevel = 87;
    private float batteryVolts = 3.95f;
    private boolean charging;
    private boolean charged;
    private int rssi = -55;
    private int lifetimeScans = 120;
    private int lastCalibratedScans = 100;
    private Integer scanError;
    private boolean failBatteryRead;
    private float[] scanSense = ramp(8, 0.55f);
    private float[] scanAmbient = ramp(8, 0.21f);
    private Float scanAmbientGloss = 118f;
    private int[] scanUv = {310, 305, 300, 296, 290, 288, 281, 277};
    private float[] calibrationSense = ramp(8, 0.80f);
    private float[] calibrationAmbient = ramp(8, 0.22f);
    private Integer calibrationGloss = 120;
    private int[] calibrationUv = {400, 398, 395, 390, 388, 385, 380, 377};

    /** A spectro with gloss and UV. */
    public SpectroInstrument(String address, String serial) {
        this(address, serial, true, true);
    }

    public SpectroInstrument(String address, String serial, boolean gloss, boolean uv) {
        this.serial = serial;
        this.device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(SpectroGattCallback.NAME_PREFIX + serial);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
        service = new BluetoothGattService(UUID.fromString(SpectroGattCallback.SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int read = BluetoothGattCharacteristic.PROPERTY_READ, write = BluetoothGattCharacteristic.PROPERTY_WRITE,
                notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        add(SpectroGattCallback.SCAN_TRIGGER, write);
        add(SpectroGattCallback.SCAN_DATA, notify);
        add(SpectroGattCallback.SCAN_COUNTS, read | notify);
        add(SpectroGattCallback.BUTTON, notify);
        add(SpectroGattCallback.ERROR, notify);
        add(SpectroGattCallback.BATTERY, read);
        add(SpectroGattCallback.CHARGING, read);
        add(SpectroGattCallback.FIRMWARE, read);
        add(SpectroGattCallback.MODEL, read);
        add(SpectroGattCallback.CONFIRMATION, write);
        add(SpectroGattCallback.CALIBRATION_SENSE, read | write);
        if (gloss) add(SpectroGattCallback.GLOSS, read | write);
        if (uv) add(SpectroGattCallback.UV, read | write);
        if (!gloss) scanAmbientGloss = null;
        if (!uv) scanUv = null;
        sync();
    }

    /** Turns the adapter on and grants the Bluetooth permissions the SDK checks. */
    public static void enableBluetooth() {
        shadowOf(adapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private static float[] ramp(int count, float start) {
        float[] values = new float[count];
        for (int i = 0; i < count; i++) values[i] = start + 0.01f * i;
        return values;
    }

    private void add(String uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.Descriptors.CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
    }

    private BluetoothGattCharacteristic characteristic(String uuid) {
        return service.getCharacteristic(UUID.fromString(uuid));
    }

    /** Puts the readable state into the characteristics, where the gatt shadow reads it. */
    private synchronized void sync() {
        set(SpectroGattCallback.SCAN_COUNTS, ByteBuffer.allocate(8).putInt(lifetimeScans).putInt(lastCalibratedScans).array());
        set(SpectroGattCallback.BATTERY, new byte[]{(byte) batteryLevel, (byte) (Math.round(batteryVolts * 1000) >> 8), (byte) Math.round(batteryVolts * 1000)});
        set(SpectroGattCallback.CHARGING, new byte[]{(byte) ((charging ? 1 : 0) | (charged ? 2 : 0))});
        set(SpectroGattCallback.FIRMWARE, firmware.getBytes(StandardCharsets.UTF_8));
        set(SpectroGattCallback.MODEL, model.getBytes(StandardCharsets.UTF_8));
        // Without the gloss characteristic, CALIBRATION_SENSE holds only the sense values. With
        // it, the ambient values follow, and written() splits the halves the same way.
        boolean gloss = characteristic(SpectroGattCallback.GLOSS) != null;
        set(SpectroGattCallback.CALIBRATION_SENSE, concat(encode(calibrationSense),
                gloss && calibrationAmbient != null ? encode(calibrationAmbient) : new byte[0]));
        if (gloss && calibrationGloss != null) set(SpectroGattCallback.GLOSS, ByteUtilities.charToByteArrayBE((char) (int) calibrationGloss));
        if (calibrationUv != null) set(SpectroGattCallback.UV, ByteUtilities.unsignedIntsToByteArrayBE(calibrationUv));
    }

    private void set(String uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = characteristic(uuid);
        if (characteristic != null) characteristic.setValue(value);
    }

    /** The SDK's own sense-value encoding (CorrectionFlags.writeRawColor). */
    private static byte[] encode(float[] values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // For example, 0.55 becomes round(0.35 × 65535) = 22937, stored in two bytes.
        for (float value : values) out.writeBytes(ByteUtilities.charToByteArrayBE((char) Math.round((value - 0.2) * 65535)));
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    // ---- radio side

    /** Shows the instrument to the LE scanner: to scans already running and to scans started later. */
    public synchronized void advertise() {
        byte[] name = (SpectroGattCallback.NAME_PREFIX + serial).getBytes(StandardCharsets.UTF_8);
        UUID uuid = UUID.fromString(SpectroGattCallback.SERVICE);
        ByteBuffer serviceUuid = ByteBuffer.allocate(16).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        // The record holds three AD structures: flags (type 0x01, value 0x06), the complete local
        // name (0x09) and the complete list of 128-bit service UUIDs (0x07, 16 bytes, least
        // significant first). Each length counts the type byte.
        byte[] record = concat(new byte[]{2, 0x01, 0x06, (byte) (name.length + 1), 0x09}, name,
                new byte[]{17, 0x07}, serviceUuid.array());
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter().getBluetoothLeScanner());
        if (advertised == null) scanner.addScanResult(result);
        advertised = result;
        for (ShadowBluetoothLeScanner.ScanParams params : scanner.getActiveScans()) {
            ScanCallback callback = params.scanCallback();
            boolean matches = params.scanFilters() == null || params.scanFilters().isEmpty()
                    || params.scanFilters().stream().anyMatch(filter -> filter.matches(result));
            if (callback != null && matches) {
                main.post(() -> callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
            }
        }
    }

    private synchronized void onNewGatt(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        gatt = newGatt;
        app = shadow.getGattCallback();
        notifying.clear();
        mtu = 23;
        shadow.setGattCallback(new DeviceSide(newGatt, app));
        shadow.addDiscoverableService(service);
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            shadow.allowCharacteristicNotification(characteristic);
        }
        shadow.notifyConnection(device.getAddress());
    }

    /** The instrument ends the link itself (switched off, out of range): status 19. */
    public synchronized void dropLink() {
        // The flag is set only while notifyDisconnection runs, because DeviceSide reads it
        // synchronously there to report 19. A disconnect that the SDK asks for keeps the shadow's
        // status.
        if (gatt == null || !isLinked()) return;
        dropping = true;
        shadowOf(gatt).notifyDisconnection(device.getAddress());
        dropping = false;
    }

    public synchronized boolean isLinked() {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    public void pressButton() {
        notify(SpectroGattCallback.BUTTON, new byte[]{1});
    }

    /** Sends value if the link is up and the SDK enabled notifications for uuid. */
    private synchronized boolean notify(String uuid, byte[] value) {
        BluetoothGatt current = gatt;
        BluetoothGattCallback callback = app;
        // gatt and app are copied under the lock. The posted delivery uses these copies and is
        // dropped if that gatt has been closed by then.
        if (!isLinked() || !notifying.contains(UUID.fromString(uuid))) return false;
        BluetoothGattCharacteristic characteristic = characteristic(uuid);
        main.post(() -> {
            if (shadowOf(current).isClosed()) return;
            characteristic.setValue(value);
            callback.onCharacteristicChanged(current, characteristic, value);
        });
        return true;
    }

    private synchronized void scan() {
        if (scanError != null) {
            // An error notification replaces the whole scan, so no count changes and no data is
            // sent.
            notify(SpectroGattCallback.ERROR, new byte[]{1, (byte) (int) scanError});
            return;
        }
        lifetimeScans++;
        sync();
        int ambient = scanAmbient == null ? 0 : scanAmbient.length, uv = scanUv == null ? 0 : scanUv.length;
        byte[] frame = concat(new byte[]{(byte) scanSense.length, (byte) ambient, (byte) uv, (byte) (scanAmbientGloss != null ? 1 : 0)},
                encode(scanSense), ambient == 0 ? new byte[0] : encode(scanAmbient),
                scanAmbientGloss == null ? new byte[0] : ByteUtilities.charToByteArrayBE((char) Math.round(scanAmbientGloss)),
                uv == 0 ? new byte[0] : ByteUtilities.unsignedIntsToByteArrayBE(scanUv));
        // Each notification carries at most mtu − 3 bytes. At the default MTU of 23, a 38-byte
        // frame without UV (4 + 16 + 16 + 2) goes out as 20 + 18 bytes.
        for (int offset = 0; offset < frame.length; offset += mtu - 3) {
            notify(SpectroGattCallback.SCAN_DATA, Arrays.copyOfRange(frame, offset, Math.min(frame.length, offset + mtu - 3)));
        }
        // The counts follow the last data chunk, after lifetimeScans has gone up by one.
        notify(SpectroGattCallback.SCAN_COUNTS, characteristic(SpectroGattCallback.SCAN_COUNTS).getValue());
    }

    /** What the SDK wrote into its calibration characteristics becomes the stored calibration. */
    private synchronized void written(UUID uuid, byte[] value) {
        writes.add(new Object[]{uuid, value.clone()});
        String id = uuid.toString();
        if (id.equals(SpectroGattCallback.SCAN_TRIGGER)) {
            // Posted rather than run here, so scan() posts its notifications behind the write
            // confirmation that onCharacteristicWrite queues next.
            main.post(this::scan);
        } else if (id.equals(SpectroGattCallback.CALIBRATION_SENSE)) {
            int words = value.length / 2;
            boolean gloss = characteristic(SpectroGattCallback.GLOSS) != null;
            calibrationSense = ByteUtilities.senseValuesFromBytesBE(value, 0, gloss ? words / 2 : words);
            if (gloss) calibrationAmbient = ByteUtilities.senseValuesFromBytesBE(value, words, words / 2);
            lastCalibratedScans = lifetimeScans;
        } else if (id.equals(SpectroGattCallback.GLOSS)) {
            calibrationGloss = ByteUtilities.unsignedShortBE(value, 0);
        } else if (id.equals(SpectroGattCallback.UV)) {
            calibrationUv = ByteUtilities.unsignedShortsFromBytesBE(value, 0, value.length / 2);
        }
        sync();
    }

    /** The gatt's callback as the shadow sees it: the device answering, later, on the main looper. */
    private class DeviceSide extends BluetoothGattCallback {
        private final BluetoothGatt link;
        private final BluetoothGattCallback to;

        DeviceSide(BluetoothGatt link, BluetoothGattCallback to) {
            this.link = link;
            this.to = to;
        }

        private void answer(Runnable delivery) {
            main.post(() -> {
                if (!shadowOf(link).isClosed()) delivery.run();
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            int reported = newState == BluetoothProfile.STATE_DISCONNECTED && dropping ? 19 : status;
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                synchronized (SpectroInstrument.this) {
                    notifying.clear();
                }
            }
            answer(() -> to.onConnectionStateChange(g, reported, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            answer(() -> to.onServicesDiscovered(g, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int requested, int status) {
            int negotiated = Math.min(requested, MAX_MTU);
            synchronized (SpectroInstrument.this) {
                mtu = negotiated;
            }
            answer(() -> to.onMtuChanged(g, negotiated, BluetoothGatt.GATT_SUCCESS));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            byte[] value = descriptor.getValue();
            UUID characteristic = descriptor.getCharacteristic().getUuid();
            synchronized (SpectroInstrument.this) {
                writes.add(new Object[]{characteristic, value == null ? new byte[0] : value.clone()});
                // Any non-zero first byte counts as enabled, so Android's notification value {1,
                // 0} and indication value {2, 0} both turn notifications on, and {0, 0} turns them
                // off.
                if (value != null && value.length > 0 && value[0] != 0) notifying.add(characteristic);
                else notifying.remove(characteristic);
            }
            answer(() -> to.onDescriptorWrite(g, descriptor, BluetoothGatt.GATT_SUCCESS));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // The bytes come from the shadow's latest write, not the characteristic's value. The
            // SDK always gets GATT_SUCCESS, whatever status came in.
            written(characteristic.getUuid(), shadowOf(g).getLatestWrittenBytes());
            answer(() -> to.onCharacteristicWrite(g, characteristic, BluetoothGatt.GATT_SUCCESS));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            boolean fail;
            synchronized (SpectroInstrument.this) {
                // One-shot: the flag clears on the first battery read it fails.
                fail = failBatteryRead && characteristic.getUuid().toString().equals(SpectroGattCallback.BATTERY);
                if (fail) failBatteryRead = false;
            }
            answer(() -> {
                characteristic.setValue(value);
                to.onCharacteristicRead(g, characteristic, value, fail ? BluetoothGatt.GATT_FAILURE : BluetoothGatt.GATT_SUCCESS);
            });
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int ignored, int status) {
            // The rssi argument is ignored. The answer is the value last given to setRssi, the
            // same value advertise() puts in its scan result.
            int current = getRssi();
            answer(() -> to.onReadRemoteRssi(g, current, BluetoothGatt.GATT_SUCCESS));
        }
    }

    // ---- state for tests and the example

    public BluetoothDevice getDevice() {
        return device;
    }

    public synchronized int getRssi() {
        return rssi;
    }

    public synchronized void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public synchronized void setFirmware(String firmware) {
        this.firmware = firmware;
        sync();
    }

    public synchronized void setModel(String model) {
        this.model = model;
        sync();
    }

    public synchronized void setBattery(int level, float volts) {
        this.batteryLevel = level;
        this.batteryVolts = volts;
        sync();
    }

    public synchronized void setCharging(boolean charging, boolean charged) {
        this.charging = charging;
        this.charged = charged;
        sync();
    }

    public synchronized void setScanCounts(int lifetime, int lastCalibrated) {
        this.lifetimeScans = lifetime;
        this.lastCalibratedScans = lastCalibrated;
        sync();
    }

    public synchronized int getLifetimeScanCount() {
        return lifetimeScans;
    }

    /** What the next scans send; ambient and ambientGloss go with gloss, uv with UV (null: none). */
    public synchronized void setNextScan(float[] sense, float[] ambient, Float ambientGloss, int[] uv) {
        this.scanSense = sense.clone();
        this.scanAmbient = ambient == null ? null : ambient.clone();
        this.scanAmbientGloss = ambientGloss;
        this.scanUv = uv == null ? null : uv.clone();
    }

    /** The next scans fail with this instrument error code (null: scans succeed again). */
    public synchronized void setScanError(Integer code) {
        this.scanError = code;
    }

    /** The next battery read answers with a GATT failure. */
    public synchronized void failNextBatteryRead() {
        this.failBatteryRead = true;
    }

    /** The calibration stored on the instrument, read by the SDK when it initialises. */
    public synchronized void setCalibration(float[] sense, float[] ambient, Integer gloss, int[] uv) {
        this.calibrationSense = sense.clone();
        this.calibrationAmbient = ambient == null ? null : ambient.clone();
        this.calibrationGloss = gloss;
        this.calibrationUv = uv == null ? null : uv.clone();
        sync();
    }

    /** Every value written to uuid (characteristic writes, and descriptor writes under their characteristic). */
    public synchronized List<byte[]> getWrites(String uuid) {
        List<byte[]> result = new ArrayList<>();
        for (Object[] write : writes) {
            if (write[0].toString().equals(uuid)) result.add(((byte[]) write[1]).clone());
        }
        return result;
    }
}
