/*
 * The constructor decides the path: with no time, execute writes the read opcode and the reply is
 * parsed in onCharacteristicRead; with a time, execute only writes the new value.
 */
package com.bratavio.sdk.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Without a time, reads the beacon's clock and completes with a DeviceTime (60022 for a malformed
 * reply). With a time, sets the clock and completes with the write status.
 */
class DeviceTimeCommand extends Command {

    /**
     * Null selects reading, which is why this is an Integer rather than an int.
     */
    private final Integer mTime;

    DeviceTimeCommand() {
        mTime = null;
    }

    DeviceTimeCommand(int time) {
        mTime = time;
    }

    @Override
    int commandCode() {
        return BeaconService.DEVICE_TIME_COMMAND;
    }

    @Override
    public void execute(BluetoothGatt gatt) {
        super.execute(gatt);
        if (completed) {
            return;
        }

        if (mTime == null) {
            writeReadCommand(BratavioServiceUUIDs.OP_READ_TIME, null);
        } else {
            // The time goes out as four little-endian bytes, so a time of 1 is sent as 01 00 00
            // 00.
            writeCommand(BratavioServiceUUIDs.OP_SET_TIME,
                    ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(mTime).array());
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = decryptCharacteristicValue(characteristic);

        if (status != BluetoothGatt.GATT_SUCCESS) {
            failCommand(status);
        } else if (value == null || value.length < 7 || value[0] != BratavioServiceUUIDs.OP_READ_TIME) {
            failCommand(60022);
        } else {
            // Reply layout: byte 0 echoes the opcode, bytes 1 to 4 hold the time and bytes 5 and 6
            // the startup index, hence the minimum of 7 bytes.
            ByteBuffer buffer = ByteBuffer.wrap(value, 1, 6).order(ByteOrder.LITTLE_ENDIAN);
            // The mask keeps the index unsigned, so bytes FF FF give 65535, not -1.
            complete(new DeviceTime(buffer.getInt(), buffer.getShort() & 0xFFFF), status);
        }
    }
}
