package com.bratavio.sdk.service;

import android.os.ParcelUuid;

/**
 * Writes a value to a characteristic (by default the IO characteristic) and completes with the
 * write status.
 */
class WriteCommand extends ReadCharacteristicCommand {

    private final byte[] mValue;

    WriteCommand(ParcelUuid serviceUuid, ParcelUuid characteristicUuid, byte[] value) {
        super(serviceUuid, characteristicUuid);
        mValue = value;
    }

    @Override
    int commandCode() {
        return BeaconService.WRITE_COMMAND;
    }

    @Override
    void transfer() {
        // Code 0 sends the value without a command byte.
        writeCommand(0, mValue);
    }
}
