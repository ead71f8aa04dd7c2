package com.bratavio.sdk.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;

/**
 * Opens a GATT connection to the device and discovers its services. Completes with the
 * BluetoothGatt once the services are known; on failure the connection is closed and the command
 * fails with the GATT status, 60011 (disconnected before discovery) or 60012 (cancelled).
 */
class ConnectCommand extends Command implements OnConnectionStateChange, OnServicesDiscovered {

    interface DiscoveryCallback {
        void onDiscovery();
    }

    private DiscoveryCallback mDiscoveryCallback;
    private boolean mCancelled;

    void setDiscoveryCallback(DiscoveryCallback discoveryCallback) {
        mDiscoveryCallback = discoveryCallback;
    }

    @Override
    int commandCode() {
        return BeaconService.CONNECT;
    }

    synchronized void execute(BluetoothDevice device, BluetoothGattCallback callback) {
        startCommandTimer();

        if (mCancelled) {
            failCommand(60012);
            return;
        }

        mCommandCoordinator.setOnConnectionStateChange(this);
        mCommandCoordinator.setOnServicesDiscovered(this);

        mGatt = device.connectGatt(mContext, false, callback, BluetoothDevice.TRANSPORT_LE);

        if (mGatt == null) {
            failCommand(60011);
        }
    }

    /**
     * Stops a connection that has not completed yet. A command still waiting in the queue fails as
     * soon as it runs.
     */
    synchronized void cancelConnection() {
        mCancelled = true;

        if (mGatt != null && !completed) {
            failCommand(60012);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            if (mDiscoveryCallback != null) {
                mDiscoveryCallback.onDiscovery();
            }

            if (!gatt.discoverServices()) {
                failCommand(60011);
            }
        } else {
            failCommand(status != BluetoothGatt.GATT_SUCCESS ? status : 60011);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            complete(gatt, status);
        } else {
            failCommand(status);
        }
    }

    @Override
    void complete(Object responseData, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS && mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
        }

        super.complete(responseData, status);
    }
}
