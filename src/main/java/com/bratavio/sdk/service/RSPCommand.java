/*
 * Reads or writes the rate settings for one advertisement type through the OP_SETTINGS
 * characteristic. The one-argument constructor builds a read request, and the four-argument one
 * builds a write that carries three rates. A read reply is stored in the configuration's
 * advanced-settings map, keyed by advertisement type.
 */
package com.bratavio.sdk.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.bratavio.sdk.beacons.BeaconAdvancedSettings;

class RSPCommand extends Command {

    int mAdvertisementType = 0xFF;
    int mNonConnectRate;
    int mRspRate;
    int mConnectionRate;
    /**
     * Chooses in execute between a plain write and a write-then-read; only the four-argument
     * constructor sets it true.
     */
    boolean mIsSetCommand = false;

    RSPCommand(int advertisementType) {
        super();

        mAdvertisementType = advertisementType;
    }

    RSPCommand(int advertisementType, int nonConnectRate, int rspRate, int connectionRate) {
        super();

        mAdvertisementType = advertisementType;
        mNonConnectRate = nonConnectRate;
        mRspRate = rspRate;
        mConnectionRate = connectionRate;

        mIsSetCommand = true;
    }

    @Override
    public void execute(BluetoothGatt gatt) {
        super.execute(gatt);
        if (completed) {
            return;
        }

        if (mIsSetCommand)
        {
            // Each int is cast to a byte, so only its low 8 bits are sent; a rate of 300 goes out
            // as 44.
            byte[] command = {0x02,(byte)mAdvertisementType,(byte)mNonConnectRate,(byte)mRspRate,(byte)mConnectionRate};

            writeCommand(BratavioServiceUUIDs.OP_SETTINGS,command);
        }
        else {
            byte[] command = {0x02,(byte)mAdvertisementType};

            writeReadCommand(BratavioServiceUUIDs.OP_SETTINGS,command);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);

        byte[] value = decryptCharacteristicValue(characteristic);

        // A reply shorter than six bytes leaves the settings untouched, but the command still
        // completes with the raw value.
        if (value != null && value.length >= 6) {

            BeaconAdvancedSettings settings = mConfiguration.getAdvancedSettings().get(mAdvertisementType);
            // The first read of a type creates and registers an entry, so later reads update that
            // same object.
            if (settings == null) {
                settings = new BeaconAdvancedSettings();
                mConfiguration.getAdvancedSettings().put(mAdvertisementType, settings);
            }

            // Bytes 3 to 5 of the reply hold the three rates and are passed on as signed byte
            // values, so 0xC8 arrives as -56.
            settings.setNonConnectRate(value[3]);
            settings.setRspRate(value[4]);
            settings.setConnectionRate(value[5]);
        }

        this.complete(value, status);
    }
}
