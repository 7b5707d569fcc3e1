/*
 * Finds a characteristic through its service and hands reads, writes and notification setup to
 * BluetoothGatt. None of these wait for the device: true only means the request was queued, and
 * the outcome arrives later through the callback given at connect time.
 */
package com.welnemex.therma.util;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.welnemex.therma.controllers.BluetoothLeService;

import java.util.UUID;

/**
 * GATT submissions by service and characteristic UUID. Each returns whether the platform accepted
 * the request; a missing service or characteristic is a refusal.
 */
public class BlueRadUtil {
    /**
     * Returns null when either the service or the characteristic is absent, and every caller
     * treats that as a refusal.
     */
    private static BluetoothGattCharacteristic find(BluetoothGatt gatt, UUID service, UUID characteristic) {
        BluetoothGattService gattService = gatt.getService(service);
        return gattService == null ? null : gattService.getCharacteristic(characteristic);
    }

    public static boolean hasIndicateOrNotification(BluetoothGattCharacteristic characteristic) {
        // True when either notify or indicate is set; setCharacteristicIndication and
        // SpectroGattCallback both rely on this check.
        return (characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0;
    }

    public static boolean read(BluetoothGatt gatt, UUID service, UUID characteristic) {
        BluetoothGattCharacteristic target = find(gatt, service, characteristic);
        return target != null && gatt.readCharacteristic(target);
    }

    public static boolean writeData(BluetoothGatt gatt, UUID service, UUID characteristic, byte[] data) {
        BluetoothGattCharacteristic target = find(gatt, service, characteristic);
        if (target == null) return false;
        // The calls that every API level has (the value-taking ones need API 33).
        target.setValue(data);
        // WRITE_TYPE_DEFAULT is a write with response, so the write callback reports the device's
        // reply status.
        target.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        return gatt.writeCharacteristic(target);
    }

    /** Enables notification locally, then writes the client configuration (indicate preferred). */
    public static boolean setCharacteristicIndication(BluetoothGatt gatt, UUID service, UUID characteristic) {
        BluetoothGattCharacteristic target = find(gatt, service, characteristic);
        if (target == null || !hasIndicateOrNotification(target)) return false;
        BluetoothGattDescriptor descriptor = target.getDescriptor(
                BluetoothLeService.Descriptors.CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR);
        // Notification is enabled locally before the descriptor write, and if that step fails no
        // write is attempted. Without a client configuration descriptor the device cannot be told
        // to send, so that case also returns false.
        if (descriptor == null || !gatt.setCharacteristicNotification(target, true)) return false;
        // When both properties are set, indication wins, because only PROPERTY_INDICATE is tested.
        byte[] value = (target.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        descriptor.setValue(value);
        return gatt.writeDescriptor(descriptor);
    }

    /** Drops the platform's cached GATT table (hidden BluetoothGatt.refresh). */
    public static boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            // The method is looked up by name on each call; a missing method, or a null result
            // that fails unboxing, lands in the catch and returns false.
            return (Boolean) gatt.getClass().getMethod("refresh").invoke(gatt);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w("com.welnemex.therma", "GATT cache refresh failed", e);
            return false;
        }
    }
}
