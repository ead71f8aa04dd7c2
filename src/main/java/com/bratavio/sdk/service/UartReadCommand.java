package com.bratavio.sdk.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.bratavio.sdk.beacons.CommandCompletion;
import com.bratavio.sdk.beacons.UartReadCallback;

/**
 * Subscribes to the beacon's UART characteristic and hands every notification to the
 * UartReadCallback. Like ReadDataLog it stays the running command, so its handlers stay
 * registered, until the connection ends; writes meanwhile go through sendData. It fails with
 * 60099 when the beacon has no UART characteristic.
 */
class UartReadCommand extends Command implements OnCharacteristicChanged {

    private UartReadCallback mUartReadCallback;
    private CommandCompletion mSubscribedCompletion;

    void setUartReadCallback(UartReadCallback uartReadCallback) {
        mUartReadCallback = uartReadCallback;
    }

    /**
     * Told (status 0) once the subscription runs, while the command itself keeps running.
     */
    void setSubscribedCompletion(CommandCompletion subscribedCompletion) {
        mSubscribedCompletion = subscribedCompletion;
    }

    @Override
    int commandCode() {
        return BeaconService.UART_READ;
    }

    @Override
    public void execute(BluetoothGatt gatt) {
        super.execute(gatt);
        if (completed) {
            return;
        }

        mCharacteristic = gatt.getService(BratavioServiceUUIDs.COMBINED_SERVICE_UUID)
                .getCharacteristic(BratavioServiceUUIDs.UART_CHARACTERISTIC_UUID);

        if (mCharacteristic == null || !gatt.setCharacteristicNotification(mCharacteristic, true)) {
            failCommand(60099);
            return;
        }

        // Subscribed: no timeout while waiting for data.
        stopCommandTimer();
        mCommandCoordinator.setOnCharacteristicChanged(this);

        if (mSubscribedCompletion != null) {
            mSubscribedCompletion.onComplete(null, 0);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (characteristic.getUuid().equals(BratavioServiceUUIDs.UART_CHARACTERISTIC_UUID)
                && mUartReadCallback != null) {
            mUartReadCallback.onDataRecieved(characteristic.getValue());
        }
    }

    /**
     * Writes data to the UART characteristic of the subscribed connection; the completion gets
     * the write status, or 60001 when the subscription is not running.
     */
    void sendData(byte[] data, CommandCompletion completion) {
        if (mGatt == null || mCharacteristic == null || completed) {
            completion.onComplete(null, 60001);
            return;
        }

        UartWriteCommand command = new UartWriteCommand(data);
        command.setCommandCoordinator(mCommandCoordinator);
        command.addCommandCompletion(completion);
        command.execute(mGatt);
    }
}
