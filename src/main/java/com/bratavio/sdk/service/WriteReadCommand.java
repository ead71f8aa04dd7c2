package com.bratavio.sdk.service;

import android.os.ParcelUuid;

/**
 * Writes a value to a characteristic (by default the IO characteristic), then reads it back and
 * completes with the value read.
 */
class WriteReadCommand extends ReadCharacteristicCommand {

    private final byte[] mValue;

    WriteReadCommand(ParcelUuid serviceUuid, ParcelUuid characteristicUuid, byte[] value) {
        super(serviceUuid, characteristicUuid);
        mValue = value;
    }

    @Override
    int commandCode() {
        return BeaconService.WRITE_READ_COMMAND;
    }

    @Override
    void transfer() {
        writeReadCommand(0, mValue);
    }
}
