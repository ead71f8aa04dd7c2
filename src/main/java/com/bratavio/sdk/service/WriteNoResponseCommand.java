package com.bratavio.sdk.service;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.ParcelUuid;

/**
 * Writes a value to a characteristic (by default the IO characteristic) without asking for a
 * response, and completes as soon as the write is handed to the stack.
 */
class WriteNoResponseCommand extends ReadCharacteristicCommand {

    private final byte[] mValue;

    WriteNoResponseCommand(ParcelUuid serviceUuid, ParcelUuid characteristicUuid, byte[] value) {
        super(serviceUuid, characteristicUuid);
        mValue = value;
    }

    @Override
    int commandCode() {
        return BeaconService.WROTE_NO_RESPONSE_COMMAND;
    }

    @Override
    void transfer() {
        writeNoResponse(0, mValue);
        // The characteristic object is shared with later commands, which expect a response.
        mCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }
}
