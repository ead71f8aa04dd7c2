package com.bratavio.sdk.service;

import android.bluetooth.BluetoothGatt;

/**
 * Switches the beacon's speaker and LED on or off, for example to find it.
 */
class AlertCommand extends Command {

    private final boolean mSpeaker;
    private final boolean mLed;

    AlertCommand(boolean speaker, boolean led) {
        mSpeaker = speaker;
        mLed = led;
    }

    @Override
    int commandCode() {
        return BeaconService.ALERT_COMMAND;
    }

    @Override
    public void execute(BluetoothGatt gatt) {
        super.execute(gatt);
        if (completed) {
            return;
        }

        writeCommand(BratavioServiceUUIDs.OP_ALERT,
                new byte[]{(byte) (mSpeaker ? 1 : 0), (byte) (mLed ? 1 : 0)});
    }
}
