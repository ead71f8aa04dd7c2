package com.bratavio.sdk.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

/**
 * Writes raw bytes to the beacon's UART characteristic and completes with the write status
 * (60099 when the beacon has no UART characteristic).
 */
class UartWriteCommand extends Command {

    private final byte[] mData;

    UartWriteCommand(byte[] data) {
        mData = data;
        setIgnoresEncryption(true);
    }

    @Override
    int commandCode() {
        return BeaconService.UART_WRITE;
    }

    @Override
    public void execute(BluetoothGatt gatt) {
        super.execute(gatt);
        if (completed) {
            return;
        }

        BluetoothGattService service = gatt.getService(BratavioServiceUUIDs.COMBINED_SERVICE_UUID);
        mCharacteristic = service.getCharacteristic(BratavioServiceUUIDs.UART_CHARACTERISTIC_UUID);

        if (mCharacteristic == null) {
            failCommand(60099);
            return;
        }

        writeCommand(0, mData);
    }
}
