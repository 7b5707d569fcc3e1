/*
 * Acts as the SDK's Bluetooth LE context and registry. Scan results pass through
 * newBluetoothDevice, which keeps only recognised instruments and records their advertising and
 * last RSSI by device address. connect then creates one BlueGeckoController per address from that
 * data and starts connecting, and later calls look the controller up by address. Building a
 * service attaches it to OperationManager, which discards GATT work left over from any earlier
 * service. A controller, once created, stays in the map even after disconnect.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.ParcelUuid;

import com.welnemex.therma.AdvertisingPacket;
import com.welnemex.therma.controllers.callbacks.SpectroGattCallback;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's BLE entry point: a Context over the application context (BlueGeckoController connects
 * through it and checks Bluetooth through it), keeping one BlueGeckoController per device and the
 * advertising and signal strength of every recognised instrument seen while scanning.
 */
public class BluetoothLeService extends ContextWrapper {
    public interface Descriptors {
        /**
         * The standard Client Characteristic Configuration descriptor (0x2902), whose value
         * switches notifications on or off.
         */
        UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    }

    private static final ParcelUuid SERVICE = ParcelUuid.fromString(SpectroGattCallback.SERVICE);
    /**
     * All three maps are keyed by device address. ConcurrentHashMap rejects null values, so only
     * non-null packets, controllers and RSSI readings are ever stored.
     */
    private final Map<String, BlueGeckoController> controllers = new ConcurrentHashMap<>();
    private final Map<String, AdvertisingPacket> advertising = new ConcurrentHashMap<>();
    private final Map<String, Integer> signalStrength = new ConcurrentHashMap<>();

    public BluetoothLeService(Context appContext) {
        // The application context is preferred, so the service does not hold on to a shorter-lived
        // context. The given context is used only when getApplicationContext returns null.
        super(appContext.getApplicationContext() != null ? appContext.getApplicationContext() : appContext);
        // Attaching resets OperationManager: queued and running operations of any earlier service
        // are dropped, and their pending reads complete with null.
        OperationManager.attach(this);
    }

    /** May throw SecurityException. */
    public boolean isBluetoothEnabled() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // A null system service or a null adapter (hardware without Bluetooth) both count as
        // disabled.
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Keeps a scanned device when it is one of ours: it advertises the spectro service or a local
     * name starting with "Spectro ". Its advertising and signal strength are kept for sorting and
     * for the controller made on connect.
     */
    public boolean newBluetoothDevice(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        // The name advertised in the scan record is tried first; the device's own name is only a
        // fallback.
        String name = record == null ? null : record.getDeviceName();
        if (name == null) {
            try {
                name = result.getDevice().getName();
            } catch (SecurityException e) {
                name = null;
            }
        }
        List<ParcelUuid> services = record == null ? null : record.getServiceUuids();
        // Either signal is enough on its own: the service UUID in the advertisement, or the name
        // prefix.
        if ((services == null || !services.contains(SERVICE))
                && (name == null || !name.startsWith(SpectroGattCallback.NAME_PREFIX))) {
            return false;
        }
        String address = result.getDevice().getAddress();
        advertising.put(address, new AdvertisingPacket(name, record == null ? null : record.getBytes()));
        signalStrength.put(address, result.getRssi());
        BlueGeckoController controller = controllers.get(address);
        // A device that already has a controller passes the fresh RSSI on to it as well.
        if (controller != null) controller.setRssiStrength(result.getRssi());
        return true;
    }

    /** The last signal strength seen for the device while scanning, null if none. */
    public Integer getRssi(BluetoothDevice device) {
        return signalStrength.get(device.getAddress());
    }

    /** Strongest first; devices never seen while scanning go last. */
    public void sortBySignalStrength(List<BluetoothDevice> devices) {
        // Integer.compare is used instead of subtraction, because subtracting Integer.MIN_VALUE
        // would overflow. Example: readings -50 and -80 plus an unseen device sort as -50, -80,
        // unseen. List.sort is stable, so equal readings keep their order.
        devices.sort((a, b) -> Integer.compare(rssiOf(b), rssiOf(a)));
    }

    private int rssiOf(BluetoothDevice device) {
        return signalStrength.getOrDefault(device.getAddress(), Integer.MIN_VALUE);
    }

    /** Creates (once per device) the controller and starts a connection attempt. */
    public void connect(BluetoothDevice device) {
        // computeIfAbsent builds the controller once per address, using whatever advertising was
        // recorded (possibly null) and an RSSI of -100 if the device was never scanned. connect is
        // then called on the controller every time, including when it already existed.
        controllers.computeIfAbsent(device.getAddress(), address -> new BlueGeckoController(
                new SpectroGattCallback(this), advertising.get(address),
                signalStrength.getOrDefault(address, -100))).connect(this, device);
    }

    public boolean isConnected(BluetoothDevice device) {
        BlueGeckoController controller = controllers.get(device.getAddress());
        return controller != null && controller.isConnected();
    }

    public BlueGeckoController requireBle(BluetoothDevice device) {
        BlueGeckoController controller = controllers.get(device.getAddress());
        // Only devices passed to connect have a controller; asking for any other device is a
        // caller error.
        if (controller == null) {
            throw new IllegalStateException("no connection for " + device.getAddress());
        }
        return controller;
    }

    public void disconnectDevice(BluetoothDevice device) {
        BlueGeckoController controller = controllers.get(device.getAddress());
        // The controller stays in the map, so a later connect reuses it.
        if (controller != null) controller.disconnect(device);
    }

    public boolean hasCharacteristic(BluetoothDevice device, String uuid) {
        BlueGeckoController controller = controllers.get(device.getAddress());
        return controller != null && controller.has(uuid);
    }

    public void writeCharacteristic(BluetoothDevice device, String uuid, String value) {
        // Strings are sent as UTF-8 bytes.
        writeCharacteristic(device, uuid, value.getBytes(StandardCharsets.UTF_8));
    }

    public void writeCharacteristic(BluetoothDevice device, String uuid, byte[] value) {
        // Throws IllegalStateException when connect was never called for the device.
        requireBle(device).write(uuid, value, 0, 0);
    }
}
