package com.bratavio.sdk.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Receives the BluetoothGattCallback event of the same name while it is registered on the
 * CommandCoordinator.
 */
interface OnCharacteristicWrite {
    void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
}
