package com.bratavio.sdk.cloud;

import android.os.ParcelUuid;

/**
 * Interface designed in 2 different situations: <br/>
 * 1. When ble client enables notifications to characteristic. When client changes configuration of state
 * which characteristic use for notifications this callback is called. <br/>
 * 2. When ble client requests other end (remote or local device) to write characteristic <br/>
 *
 */
@SuppressWarnings({"WeakerAccess", "JavadocReference"})
interface NotificationCharacteristicCallback
{
    /**
     * Called when call to {@link android.bluetooth.BluetoothGatt#writeDescriptor(BluetoothGattDescriptor)} <br/>
     * is executed to request notifications or indications from other device
     * @param characteristic UUID of characteristic that client requested to write
     * @param state Notifications or Indications are disabled, enabled or invalid
     */
    void onConfigChange(ParcelUuid characteristic, int state);

    /**
     * Called when call to {@link android.bluetooth.BluetoothGatt#writeCharacteristic(BluetoothGattCharacteristic)} <br/>
     * is executed to send data to other device
     * @param data Data that client wants to send to other device
     * @param characteristic UUID of characteristic that client is written to
     * @param id If data is sent using indications ID of indication is returned here
     */
    void onReadBlock(byte[] data, ParcelUuid characteristic, int id);
}
