package com.bratavio.sdk.service;

import android.bluetooth.BluetoothGatt;

/**
 * Receives the BluetoothGattCallback event of the same name while it is registered on the
 * CommandCoordinator.
 */
interface OnServicesDiscovered {
    void onServicesDiscovered(BluetoothGatt gatt, int status);
}
