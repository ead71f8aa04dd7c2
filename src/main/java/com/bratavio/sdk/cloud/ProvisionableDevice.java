/*
 * Wraps a scanned SBeacon so provisioning code can run raw GATT operations on it through the
 * beacon service. Discovery, read, write, write-read, write without response and notification
 * on/off each become a HANDLE_COMMAND message. Their completions come back through
 * handleOnCommandComplete, which routes them by arg1. Discovery and the command operations each
 * keep a single pending callback that the next request replaces, so a caller should wait for one
 * completion before issuing the next. Notification callbacks are kept per characteristic UUID.
 */
package com.bratavio.sdk.cloud;

import android.content.Context;
import android.os.Message;
import android.os.ParcelUuid;

import com.bratavio.sdk.beacons.ConfigurableBeacon;
import com.bratavio.sdk.beacons.SBeacon;
import com.bratavio.sdk.service.BeaconService;

import java.util.ArrayList;
import java.util.HashMap;

// custom extension of SBeacon for managing provisioning commands

class ProvisionableDevice extends SBeacon {
    /**
     * Bundle keys used both when sending commands and when reading characteristic UUIDs back from
     * completions.
     */
    private static final String SERVICE_UUID = "serviceUUID";
    private static final String CHARACTERISTIC_UUID = "characteristicUUID";
    private static final String TAG = ProvisionableDevice.class.getName();

    private DiscoverCharacteristicCallback mDiscoveryCallback;
    private com.bratavio.sdk.cloud.CommandCallback mCommandCallback;
    /**
     * Maps each characteristic with notifications enabled to its callback;
     * handleNotificationChange looks incoming notifications up here.
     */
    private HashMap<ParcelUuid, NotificationCharacteristicCallback> mNotifyingCharacteristics = new HashMap<>();
    private String mDeviceType;

    /**
     * Takes the Bluetooth device, type string and identifier from the given beacon, so this
     * wrapper reports the same type and identifier as the scanned one.
     */
    ProvisionableDevice(SBeacon beacon) {
        super(null, beacon.getBluetoothDevice());
        mDeviceType = beacon.getTypeString();
        this.mIdentifier = beacon.getIdentifier().longValue();
    }

    @Override
    public String getTypeString() {
        return mDeviceType;
    }

    @Override
    public void connect(Context context, String password, ConfigurableBeacon.ConfigurableBeaconListener listener) {
        // Set before delegating so the inherited flag is already on while the superclass connects.
        mProvisioning = true;
        super.connect(context, password, listener);
    }

    // ------ BLE ------

    protected void discoverCharacteristic(ParcelUuid serviceUUID, DiscoverCharacteristicCallback callback) {
        mDiscoveryCallback = callback;

        // Every request here is a HANDLE_COMMAND message. arg1 selects the operation, and
        // handleOnCommandComplete dispatches on those same arg1 values.
        Message discoveryMessage = Message.obtain(null, BeaconService.HANDLE_COMMAND);
        discoveryMessage.arg1 = BeaconService.DISCOVER_COMMAND;
        discoveryMessage.getData().putParcelable(SERVICE_UUID, serviceUUID);
        sendMessageToService(discoveryMessage);
    }

    private void handleDiscoveryCompletion(Message msg) {
        // The list comes from the characteristics key and is null if the reply carries none; it is
        // passed to the callback as is.
        ArrayList<ParcelUuid> characteristics = msg.getData().getParcelableArrayList("characteristics");
        if (mDiscoveryCallback != null) {
            mDiscoveryCallback.onCharacteristicDiscovery(characteristics);
        }
    }

    protected void readCharacteristic(ParcelUuid serviceUUID, ParcelUuid characteristicUUID, com.bratavio.sdk.cloud.CommandCallback callback) {
        // Replaces any callback still waiting, so a completion for an earlier command would now
        // reach this one instead.
        mCommandCallback = callback;
        sendCommandToService(serviceUUID, characteristicUUID, BeaconService.READ_COMMAND, null);
    }

    protected void writeDataToCharacteristic(byte[] data,ParcelUuid serviceUUID, ParcelUuid characteristicUUID, com.bratavio.sdk.cloud.CommandCallback callback) {
        mCommandCallback = callback;
        sendCommandToService(serviceUUID, characteristicUUID, BeaconService.WRITE_COMMAND, data);
    }

    protected void writeReadDataFromCharacteristic(byte[] data,ParcelUuid serviceUUID, ParcelUuid characteristicUUID, com.bratavio.sdk.cloud.CommandCallback callback) {
        mCommandCallback = callback;
        sendCommandToService(serviceUUID, characteristicUUID, BeaconService.WRITE_READ_COMMAND, data);
    }

    /**
     * No callback is registered here, and its completion is delivered to no command callback.
     */
    protected void writeNoResponseToCharacteristic(byte[] data,ParcelUuid serviceUUID, ParcelUuid characteristicUUID) {
        sendCommandToService(serviceUUID, characteristicUUID, BeaconService.WROTE_NO_RESPONSE_COMMAND, data);
    }

    protected void enableNotificationCharacteristic(ParcelUuid serviceUUID, ParcelUuid characteristicUUID, NotificationCharacteristicCallback characteristicCallback) {
        // The callback is registered before the enable request is sent, so a notification that
        // arrives right after enabling already finds it.
        mNotifyingCharacteristics.put(characteristicUUID, characteristicCallback);
        // NOTIFICATION_CONFIG both enables and disables notifications: a value of 1 enables, 0
        // disables.
        sendCommandToService(serviceUUID, characteristicUUID, BeaconService.NOTIFICATION_CONFIG, new byte[]{0x1});
    }

    protected void disableNotificationCharacteristic(ParcelUuid serviceUUID, ParcelUuid characteristicUUID) {
        // Removed before the disable request is sent, so notifications arriving in between are
        // dropped.
        mNotifyingCharacteristics.remove(characteristicUUID);
        sendCommandToService(serviceUUID, characteristicUUID, BeaconService.NOTIFICATION_CONFIG, new byte[]{0x0});
    }

    private void sendCommandToService(ParcelUuid serviceUUID, ParcelUuid characteristicUUID, int cmd, byte[] data) {
        Message msg = Message.obtain(null, BeaconService.HANDLE_COMMAND);
        msg.arg1 = cmd;
        msg.getData().putParcelable(SERVICE_UUID, serviceUUID);
        msg.getData().putParcelable(CHARACTERISTIC_UUID, characteristicUUID);
        // A read passes null data, which is stored under the value key as is.
        msg.getData().putByteArray("value", data);
        sendMessageToService(msg);
    }

    private void handleCommandCompletion(Message msg) {
        // A write without response belongs to no callback: the one set is an earlier or later
        // command's.
        if (mCommandCallback != null && msg.arg1 != BeaconService.WROTE_NO_RESPONSE_COMMAND) {
            mCommandCallback.onComplete(msg.getData().getByteArray("value"), msg.arg2);
        }
    }

    private void handleNotificationConfigChange(Message msg) {
        // do nothing
    }

    private void handleNotificationChange(Message msg) {
        ParcelUuid characteristicUUID = msg.getData().getParcelable(CHARACTERISTIC_UUID);
        // Notifications for a null UUID, or for one with no registered callback, are ignored.
        if (characteristicUUID != null && mNotifyingCharacteristics.get(characteristicUUID) != null) {
            NotificationCharacteristicCallback notificationCallback = mNotifyingCharacteristics.get(characteristicUUID);
            notificationCallback.onReadBlock(msg.getData().getByteArray("value"), characteristicUUID, msg.arg2);
        }
    }

    @Override
    protected void handleOnCommandComplete(Message msg) {
        // The superclass handles the message first, and only then is it routed here by arg1;
        // unknown values fall to the default and are ignored.
        super.handleOnCommandComplete(msg);
        switch (msg.arg1) {
            case BeaconService.READ_COMMAND:
            case BeaconService.WRITE_COMMAND:
            case BeaconService.WRITE_READ_COMMAND:
            case BeaconService.WROTE_NO_RESPONSE_COMMAND:
                handleCommandCompletion(msg);
                break;
            case BeaconService.DISCOVER_COMMAND:
                handleDiscoveryCompletion(msg);
                break;
            case BeaconService.ON_NOTIFICATION_CONFIG_CHANGE:
                handleNotificationConfigChange(msg);
                break;
            case BeaconService.ON_NOTIFICATION_CHANGE:
                handleNotificationChange(msg);
                break;
            default:
                break;
        }
    }
}
