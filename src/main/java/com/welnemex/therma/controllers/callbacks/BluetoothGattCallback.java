/*
 * A separate interface from the platform class of the same name. A device type and a service UUID
 * identify the instrument. The remaining methods mirror the platform GATT callbacks for service
 * discovery, MTU change, reads, descriptor and characteristic writes, and notifications.
 */
package com.welnemex.therma.controllers.callbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Device-specific half of a connection: BlueGeckoController handles the GATT plumbing and hands
 * the accepted platform callbacks to this on the main thread.
 */
public interface BluetoothGattCallback {
    int getDeviceType();

    String getServiceUUID();

    void onServicesDiscovered(BluetoothGatt gatt, int status);

    void onMtuChanged(BluetoothGatt gatt, int mtu, int status);

    void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    /**
     * The only method without a status, because it reports a notification rather than the result
     * of a request.
     */
    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
}
