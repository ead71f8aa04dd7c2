package com.bratavio.sdk.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.ParcelUuid;

/**
 * Reads a characteristic, by default the IO characteristic of the beacon's service, and completes
 * with its value. Values are sent and received as they are unless command encryption is turned on.
 * The write commands extend this class and replace transfer().
 */
class ReadCharacteristicCommand extends Command {

    private final ParcelUuid mServiceUuid;
    private final ParcelUuid mCharacteristicUuid;

    ReadCharacteristicCommand(ParcelUuid serviceUuid, ParcelUuid characteristicUuid) {
        mServiceUuid = serviceUuid;
        mCharacteristicUuid = characteristicUuid;
        setIgnoresEncryption(true);
    }

    void setUseCommandEncryption(boolean useCommandEncryption) {
        setIgnoresEncryption(!useCommandEncryption);
    }

    @Override
    int commandCode() {
        return BeaconService.READ_COMMAND;
    }

    /**
     * Unlike Command.execute, the service and characteristic may be any the device has; a missing
     * one fails the command with 60099.
     */
    @Override
    public void execute(BluetoothGatt gatt) {
        startCommandTimer();
        mGatt = gatt;

        BluetoothGattService service = gatt == null ? null : gatt.getService(mServiceUuid != null ?
                mServiceUuid.getUuid() : BratavioServiceUUIDs.COMBINED_SERVICE_UUID);
        mCharacteristic = service == null ? null : service.getCharacteristic(mCharacteristicUuid != null ?
                mCharacteristicUuid.getUuid() : BratavioServiceUUIDs.IO_CHARACTERISTIC_UUID);

        if (mCharacteristic == null) {
            failCommand(60099);
            return;
        }

        transfer();
    }

    void transfer() {
        readCharacteristic();
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        complete(decryptCharacteristicValue(characteristic), status);
    }
}
