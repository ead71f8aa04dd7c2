/*
 * Base class for one operation on the beacon's IO characteristic in the combined GATT service. The
 * coordinator injects its collaborators through the setters and then calls execute, which starts a
 * 30-second timeout and looks up the characteristic. A subclass then sends its payload through
 * writeCommand, writeReadCommand or writeNoResponse. These frame the payload, encrypt it when the
 * coordinator holds a crypto, and register this object as the coordinator's write listener. The
 * write callback either reads the characteristic back or completes, and complete stops the timer
 * and notifies every registered CommandCompletion with the response and status.
 */
package com.bratavio.sdk.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.bratavio.sdk.beacons.CommandCompletion;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Basic operation that is a part of Bratavio SDK internal
 */
abstract class Command implements OnCharacteristicRead, OnCharacteristicWrite {
    static final String TAG = Command.class.getName();
    CommandCoordinator mCommandCoordinator;
    InternalBeaconConfiguration mConfiguration;
    BluetoothAdapter mBluetoothAdapter;
    BluetoothDevice mBluetoothDevice;
    BluetoothGatt mGatt;
    BluetoothGattCharacteristic mCharacteristic;
    Context mContext;
    /**
     * Notified in insertion order by complete; the coordinator's CommandRunnable adds itself here,
     * which is how results get back to the queue.
     */
    List<CommandCompletion> mCompletions = new ArrayList<>();
    /**
     * When set, a successful write callback calls readCharacteristic instead of completing, so the
     * result arrives through onCharacteristicRead.
     */
    boolean mIsWriteReadCommand = false;
    boolean mIsWriteNoResponse = false;
    Timer mCommandTimer = new Timer();
    /**
     * Checked by the timeout task so that a command which already finished is not failed when the
     * 30 seconds run out.
     */
    boolean completed = false;
    /**
     * Set by the coordinator when the command is enqueued; the coordinator compares it with its
     * current value to skip reporting completions from an earlier connection.
     */
    private int mConnectionIdentifier;
    private int mCallbackId = 0;
    /**
     * When true, writeCommand sends raw bytes and decryptCharacteristicValue returns them, even if
     * the coordinator holds a crypto.
     */
    boolean mIgnoresEncryption = false;

    void setCommandCoordinator(CommandCoordinator commandCoordinator) {
        this.mCommandCoordinator = commandCoordinator;
    }

    void addCommandCompletion(CommandCompletion commandCompletion) {
        mCompletions.add(commandCompletion);
    }

    void setConfiguration(InternalBeaconConfiguration mConfiguration) {
        this.mConfiguration = mConfiguration;
    }

    void setBluetoothAdapter(BluetoothAdapter mBluetoothAdapter) {
        this.mBluetoothAdapter = mBluetoothAdapter;
    }

    public void setBluetoothDevice(BluetoothDevice mBluetoothDevice) {
        this.mBluetoothDevice = mBluetoothDevice;
    }

    public void setConnectionIdentifier(int mConnectionIdentifier) {
        this.mConnectionIdentifier = mConnectionIdentifier;
    }

    public int getConnectionIdentifier() {
        return mConnectionIdentifier;
    }

    public void setGatt(BluetoothGatt mGatt) {
        this.mGatt = mGatt;
    }

    public void setCharacteristic(BluetoothGattCharacteristic mCharacteristic) {
        this.mCharacteristic = mCharacteristic;
    }

    public int getCallbackId() {
        return mCallbackId;
    }

    public void setCallbackId(int mCallbackId) {
        this.mCallbackId = mCallbackId;
    }

    void setIgnoresEncryption(boolean ignoresEncryption) {
        mIgnoresEncryption = ignoresEncryption;
    }

    void setContext(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * The timer starts before any check, so both the early failures below and any later stall end
     * in complete; a missing service or characteristic leaves mCharacteristic null and fails the
     * command.
     */
    public void execute(BluetoothGatt bluetoothGatt) {
        startCommandTimer();
        mGatt = bluetoothGatt;
        if (mGatt == null) {
            failCommand(60098);
            return;
        }

        BluetoothGattService service = mGatt.getService(BratavioServiceUUIDs.COMBINED_SERVICE_UUID);
        mCharacteristic = service == null ? null : service.getCharacteristic(BratavioServiceUUIDs.IO_CHARACTERISTIC_UUID);

        if (mCharacteristic == null) {
            failCommand(60099);
        }
        Logger.i(TAG, "executing command: " + this.getClass().getName());
    }

    /**
     * The timer is stopped before completed is set, so the timeout task cannot fail a command that
     * is being completed; the coordinator reads a status of 0 as success.
     */
    void complete(Object responseData, int status) {
        stopCommandTimer();
        completed = true;
        for (CommandCompletion completion : mCompletions) {
            completion.onComplete(responseData, status);
        }
    }

    void writeReadCommand(int commandCode, byte[] value) {
        mIsWriteReadCommand = true;
        writeCommand(commandCode, value);
    }

    /**
     * Sets both flags, but the write then completes locally with status 0, so the read-back that
     * writeReadCommand would add never happens.
     */
    void writeNoResponse(int commandCode, byte[] value) {
        mIsWriteNoResponse = true;
        writeReadCommand(commandCode, value);
    }

    /**
     * The payload is framed first and then encrypted as a whole, including the command byte. The
     * command registers itself as the write listener before writing, so that the coordinator's
     * GATT callback routes the write result here.
     */
    void writeCommand(int commandCode, byte[] value) {
        byte[] data = prepareData(commandCode, value);

        if (!mIgnoresEncryption && mCommandCoordinator.getCommandCrypto() != null)
            data = mCommandCoordinator.getCommandCrypto().encryptTxData(data);

        mCommandCoordinator.setOnCharacteristicWrite(this);

        if (mCharacteristic == null) {
            failCommand(60097);
            return;
        }

        if (mIsWriteNoResponse) {
            mCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }

        mCharacteristic.setValue(data);
        mGatt.writeCharacteristic(mCharacteristic);

        if (mIsWriteNoResponse) {
            //There is no onCharacteristicWrite callback for WRITE_TYPE_NO_RESPONSE
            //Thus we need to complete the command locally
            complete(null, 0);
        }
    }

    /**
     * Registers as the read listener before reading so the coordinator forwards the result to this
     * command's onCharacteristicRead.
     */
    void readCharacteristic() {
        mCommandCoordinator.setOnCharacteristicRead(this);
        mGatt.readCharacteristic(mCharacteristic);
    }

    byte[] decryptCharacteristicValue(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        if (!mIgnoresEncryption && mCommandCoordinator.getCommandCrypto() != null)
            value = mCommandCoordinator.getCommandCrypto().decryptRxData(value);
        return value;
    }

    /**
     * Handles write command related process data. Completes the command when needed.
     *
     * @param gatt           BluetoothGatt related
     * @param characteristic BluetoothGattCharacteristic that is related to the callback
     * @param status         Status of the action
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (mIsWriteReadCommand) {
            readCharacteristic();
        } else {
            complete(null, status);
        }
    }

    /**
     * The reason becomes the completion status, and because it is non-zero the coordinator treats
     * it as a failure.
     */
    void failCommand(int reason) {
        Logger.i(TAG, "failedCommand: " + this.getClass().getName() + "status: " + reason);
        complete(null, reason);
    }

    /**
     * The coordinator reports this value as the code in onCommandComplete.
     */
    int commandCode() {
        return 0;
    }

    /**
     * There are three cases. A null value gives only the code byte, so (7, null) gives {7}. A code
     * of 0 returns value itself. Otherwise the code is prepended, so (7, {1, 2}) gives {7, 1, 2}.
     * The cast keeps only the low 8 bits, so 0x107 is sent as 0x07.
     */
    byte[] prepareData(int commandCode, byte[] value) {
        if (value == null) {
            return new byte[]{(byte) commandCode};
        } else if (commandCode == 0) {
            return value;
        } else {
            byte[] command = new byte[value.length + 1];
            command[0] = (byte) commandCode;
            System.arraycopy(value, 0, command, 1, value.length);
            return command;
        }
    }

    /**
     * Cancels any earlier timer so each command has at most one pending timeout; the task runs on
     * the timer's own thread and fails the command with 60010.
     */
    void startCommandTimer() {
        stopCommandTimer();

        mCommandTimer = new Timer();
        mCommandTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!completed) {
                    failCommand(60010);
                }
            }
        }, TimeUnit.SECONDS.toMillis(30));
    }

    /**
     * The field is set to null after cancelling, so repeated calls from complete and
     * startCommandTimer do nothing.
     */
    void stopCommandTimer() {
        if (mCommandTimer != null) {
            mCommandTimer.cancel();
            mCommandTimer.purge();
            mCommandTimer = null;
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        //This is called only from WriteReadCommands
        //We don't need to override from just writing commands as they won't ever get called
    }
}
