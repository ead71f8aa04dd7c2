package com.bratavio.sdk.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Receives the BluetoothGattCallback event of the same name while it is registered on the
 * CommandCoordinator.
 */
interface OnDescriptorRead {
    void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);
}
