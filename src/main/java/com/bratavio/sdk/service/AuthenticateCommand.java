package com.bratavio.sdk.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Arrays;

/**
 * Proves the password (or encryption key) to the beacon with a challenge and response, then sets
 * up the session's CommandCrypto on the coordinator (see BratavioServiceUUIDs). On a connection
 * that is already authenticated the frames go encrypted with the current session. Fails with the
 * GATT status, 60015 when the beacon rejects the response or 60051 for a malformed reply.
 */
class AuthenticateCommand extends Command {

    private final byte[] mBaseKey;
    private byte[] mResponse;

    AuthenticateCommand(String password, byte[] key) {
        mBaseKey = CommandCrypto.baseKey(password, key);
    }

    @Override
    public void execute(BluetoothGatt gatt) {
        super.execute(gatt);
        if (completed) {
            return;
        }

        mResponse = null;
        writeReadCommand(BratavioServiceUUIDs.OP_AUTH_CHALLENGE, null);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = decryptCharacteristicValue(characteristic);

        if (status != BluetoothGatt.GATT_SUCCESS) {
            failCommand(status);
        } else if (mResponse == null) {
            if (value == null || value.length != 17 || value[0] != BratavioServiceUUIDs.OP_AUTH_CHALLENGE) {
                failCommand(60051);
                return;
            }

            mResponse = CommandCrypto.encryptBlock(mBaseKey, Arrays.copyOfRange(value, 1, 17));
            writeReadCommand(BratavioServiceUUIDs.OP_AUTH_RESPONSE, mResponse);
        } else if (value == null || value.length < 2 || value[0] != BratavioServiceUUIDs.OP_AUTH_RESPONSE) {
            failCommand(60051);
        } else if (value[1] != 0) {
            failCommand(60015);
        } else {
            if (mCommandCoordinator.getCommandEncryption()) {
                mCommandCoordinator.setCommandCrypto(
                        new CommandCrypto(CommandCrypto.encryptBlock(mBaseKey, mResponse)));
            }
            complete(null, status);
        }
    }
}
