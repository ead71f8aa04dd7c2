package com.bratavio.sdk.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.bratavio.sdk.beacons.ProgressListener;
import com.bratavio.sdk.beacons.firmware.DeviceType;
import com.bratavio.sdk.beacons.firmware.Firmware;
import com.bratavio.sdk.beacons.firmware.FirmwareHeader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Loads a new firmware image into the beacon. The image is picked from the firmware collection
 * file at the given path (an asset or a file) for the running image's header and the device type:
 * the one whose description is the given name, or the latest one when no name is given. It is
 * then sent block by block (see BratavioServiceUUIDs) with progress from 0 to 1. Fails with 60033
 * when no usable image is found, 60034 when the beacon reported no firmware header, 60035 when the
 * image is older than the running one and downgrades are not allowed, and 60036 when the beacon
 * refuses the image.
 */
class UpdateFirmwareCommand extends Command {

    private final String mFirmwarePath;
    private final String mFirmwareName;
    private ProgressListener mProgressListener;
    private boolean mAllowsDowngrade;

    private byte[] mImage;
    private byte[] mChecksum;
    private int mBlockSize;
    private int mBlockCount;
    private int mBlock;
    private boolean mFinishing;

    UpdateFirmwareCommand(String firmwarePath, String firmwareName) {
        mFirmwarePath = firmwarePath;
        mFirmwareName = firmwareName;
    }

    void setProgressListener(ProgressListener progressListener) {
        mProgressListener = progressListener;
    }

    void setAllowsDowngrade(boolean allowsDowngrade) {
        mAllowsDowngrade = allowsDowngrade;
    }

    @Override
    int commandCode() {
        return BeaconService.FW_UPDATE;
    }

    @Override
    public void execute(BluetoothGatt gatt) {
        super.execute(gatt);
        if (completed) {
            return;
        }

        if (mConfiguration == null || mConfiguration.getFirmwareHeaders().isEmpty()) {
            failCommand(60034);
            return;
        }

        FirmwareHeader header = mConfiguration.getFirmwareHeaders().get(0);
        DeviceType deviceType = DeviceType.fromValue(mConfiguration.getDeviceType());
        if (deviceType == null) {
            deviceType = DeviceType.UNKNOWN;
        }
        Firmware firmware = null;

        try {
            firmware = mFirmwareName != null ?
                    Firmware.fromFile(mFirmwarePath, header, deviceType, mFirmwareName, mContext) :
                    Firmware.fromFile(mFirmwarePath, header, deviceType, false, false, false, mContext);
        } catch (RuntimeException e) {
            Logger.e(TAG, "cannot read firmware: " + e);
        }

        if (firmware == null || !firmware.isValid() || header.getBlockSize() <= 0
                || !header.canLoadFirmware(firmware.getHeader())) {
            failCommand(60033);
            return;
        }

        if (!mAllowsDowngrade && firmware.getRevision() < header.getRevision()) {
            failCommand(60035);
            return;
        }

        mImage = Arrays.copyOfRange(firmware.getData(), firmware.getOffset(),
                firmware.getOffset() + firmware.getSize());
        mChecksum = firmware.getChecksumData();
        mBlockSize = header.getBlockSize();
        mBlockCount = (mImage.length + mBlockSize - 1) / mBlockSize;
        mBlock = 0;
        mFinishing = false;

        notifyProgress();
        writeReadCommand(BratavioServiceUUIDs.OP_FIRMWARE_START, firmware.getHeader().toByteArray());
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (mIsWriteReadCommand) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        } else if (status != BluetoothGatt.GATT_SUCCESS) {
            failCommand(status);
        } else {
            mBlock++;
            notifyProgress();
            sendNext();
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] reply = decryptCharacteristicValue(characteristic);

        if (status != BluetoothGatt.GATT_SUCCESS) {
            failCommand(status);
        } else if (reply == null || reply.length < 2 || reply[1] != 0) {
            failCommand(60036);
        } else if (mFinishing) {
            complete(null, status);
        } else {
            mIsWriteReadCommand = false;
            sendNext();
        }
    }

    /**
     * Sends the next block, or the checksum after the last one. Each step restarts the timeout.
     */
    private void sendNext() {
        startCommandTimer();

        if (mBlock < mBlockCount) {
            ByteBuffer frame = ByteBuffer.allocate(2 + mBlockSize).order(ByteOrder.LITTLE_ENDIAN);
            frame.putShort((short) mBlock);
            frame.put(mImage, mBlock * mBlockSize, Math.min(mBlockSize, mImage.length - mBlock * mBlockSize));
            writeCommand(BratavioServiceUUIDs.OP_FIRMWARE_BLOCK, frame.array());
        } else {
            mFinishing = true;
            writeReadCommand(BratavioServiceUUIDs.OP_FIRMWARE_FINISH, mChecksum);
        }
    }

    private void notifyProgress() {
        if (mProgressListener != null) {
            mProgressListener.onProgress(mBlockCount == 0 ? 1.0 : (double) mBlock / mBlockCount);
        }
    }
}
