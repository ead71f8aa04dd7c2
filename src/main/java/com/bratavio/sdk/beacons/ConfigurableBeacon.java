/*
 * Drives a configurable beacon through a bound BeaconService by exchanging Messages over
 * Messengers. Public calls such as connect, setConfiguration and updateFirmware build a Message
 * whose what code picks the service action, and arg1 picks a sub-operation under HANDLE_COMMAND;
 * sendMessageToService attaches the Bluetooth device. Replies arrive on IncomingHandler, which
 * switches on what and hands off to the handle methods; these update the cached state and
 * configuration and notify the listener or stored completions. A connect must come first: it binds
 * the service, onServiceConnected registers the client, and registerClient then sends CONNECT.
 * Afterwards mConnectionState follows the service's ON_STATE_CHANGE replies until a disconnected
 * state unbinds the service again.
 */
package com.bratavio.sdk.beacons;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.bratavio.sdk.beacons.firmware.FirmwareHeader;
import com.bratavio.sdk.constants.BatteryType;
import com.bratavio.sdk.service.BeaconService;
import com.bratavio.sdk.utilities.ByteUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ConfigurableBeacon extends Beacon {

    /**
     * State codes are compared by number, not only for equality: connect refuses any value above
     * STATE_DISCONNECTED, and updateFirmware refuses any value below STATE_CONNECTED, so reading,
     * writing and firmware-update states all pass that check.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_DISCOVERING = 3;
    public static final int STATE_AUTHENTICATING = 4;
    public static final int STATE_READING = 5;
    public static final int STATE_WRITING = 6;
    public static final int STATE_FIRMWARE_UPDATE = 7;
    private static final String TAG = ConfigurableBeacon.class.getName();
    /**
     * Rebuilds a beacon through the protected Parcel constructor, which reads the fields in the
     * order writeToParcel wrote them.
     */
    public static final Parcelable.Creator<ConfigurableBeacon> CREATOR = new Parcelable.Creator<ConfigurableBeacon>() {
        @Override
        public ConfigurableBeacon createFromParcel(Parcel source) {
            return new ConfigurableBeacon(source);
        }

        @Override
        public ConfigurableBeacon[] newArray(int size) {
            return new ConfigurableBeacon[size];
        }
    };
    /**
     * Reply target handed to the service as replyTo in registerClient and disconnect; every
     * service reply enters through its IncomingHandler.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler(this));
    /**
     * Sent in the CONNECT bundle under "provisioning"; it is protected so subclasses can set it
     * before connecting.
     */
    protected boolean mProvisioning = false;
    private BeaconConfiguration mBeaconConfiguration;
    private Device mDevice;
    private ArrayList<FirmwareHeader> mFirmwareHeaders;
    private Battery mBattery;
    /**
     * Set locally only to STATE_CONNECTING in connect(); every other value is copied from arg1 of
     * an ON_STATE_CHANGE reply.
     */
    private int mConnectionState = STATE_DISCONNECTED;
    /**
     * Non-null only from onServiceConnected until a disconnected state unbinds; while it is null,
     * sendMessage drops messages without any error.
     */
    private Messenger mService = null;
    private Context mContext;
    private String mPassword;
    /**
     * Set by both public connect methods and cleared by registerClient just before it sends
     * CONNECT, or by disconnect, so a pending connect runs at most once.
     */
    private boolean mConnectAfterBinding;
    private ConfigurableBeaconListener mListener;
    /**
     * Holds one completion at a time; each setNewBeaconPassword call replaces the previous one.
     */
    private CommandCompletion mPasswordCompletion;
    /**
     * A callback's id is the list size right after it is added, so ids start at 1 and id n sits at
     * index n-1; id 0 means no callback. Entries are never removed, which keeps earlier ids
     * pointing at the right index.
     */
    private ArrayList<CommandCallback> mCallbacks = new ArrayList<>();

    private CommandCompletion mFirmwareCompletion;
    private ProgressListener mFirmwareProgressListener;
    private byte[] mEncryptionKey;
    /**
     * Binding is asynchronous: the client is registered, and any pending connect is sent, only
     * once this connection fires.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName component, IBinder service) {
            mService = new Messenger(service);
            registerClient();
        }

        public void onServiceDisconnected(ComponentName component) {
            mService = null;
        }
    };

    public ConfigurableBeacon() {
    }

    public ConfigurableBeacon(BluetoothDevice device) {
        super(device);
    }

    /**
     * Reads battery, device and firmware headers after the superclass fields, in the same order
     * writeToParcel writes them.
     */
    protected ConfigurableBeacon(Parcel in) {
        super(in);
        this.mBattery = in.readParcelable(Battery.class.getClassLoader());
        this.mDevice = in.readParcelable(Device.class.getClassLoader());
        this.mFirmwareHeaders = in.createTypedArrayList(FirmwareHeader.CREATOR);
    }

    /**
     * Returns early with listener.onFail(-100) unless the state is STATE_DISCONNECTED. Any
     * encryption key kept from an earlier connectEncrypted stays set, and connect() sends every
     * non-null credential.
     */
    public void connect(Context context, String password, ConfigurableBeaconListener listener) {
        //Invoke only if in disconnected state
        if (mConnectionState > STATE_DISCONNECTED) {
            listener.onFail(-100);
            return;
        }

        this.mContext = context;
        this.mPassword = password;
        this.mListener = listener;
        mConnectAfterBinding = true;

        //If not already bound, then bind service
        if (mService == null) {
            bindService();
        } else {
            registerClient();
        }
    }

    /**
     * Same flow as the password connect, except that the key goes into the CONNECT bundle under
     * "encryptionKey".
     */
    public void connectEncrypted(Context context, byte[] encryptionKey,
                                 ConfigurableBeaconListener listener) {
        //Invoke only if in disconnected state
        if (mConnectionState > STATE_DISCONNECTED) {
            listener.onFail(-100);
            return;
        }

        this.mContext = context;
        this.mEncryptionKey = encryptionKey;
        this.mListener = listener;
        mConnectAfterBinding = true;

        //If not already bound, then bind service
        if (mService == null) {
            bindService();
        } else {
            registerClient();
        }
    }

    /**
     * Ignored without notice unless the state is exactly STATE_CONNECTED; the service answers with
     * ON_WRITE, which handleOnWrite turns into listener.onWrite.
     */
    public void setConfiguration(BeaconConfiguration configuration) {
        //Invoke only if in connected state
        if (mConnectionState != STATE_CONNECTED) {
            return;
        }

        Message message = Message.obtain(null, BeaconService.WRITE_CONFIGURATION);
        message.getData().putParcelable("config", configuration);
        sendMessageToService(message);
    }

    public void enableBeaconSpeakerAndLed(boolean enableSpeaker, boolean enableLed) {
        //Invoke only if in connected state
        if (mConnectionState != STATE_CONNECTED) {
            return;
        }

        Message message = Message.obtain(null, BeaconService.HANDLE_COMMAND);
        // arg1 selects the sub-operation inside HANDLE_COMMAND.
        message.arg1 = BeaconService.ALERT_COMMAND;
        message.getData().putBoolean("speaker", enableSpeaker);
        message.getData().putBoolean("led", enableLed);
        sendMessageToService(message);
    }

    /**
     * The result comes back as ON_COMMAND_COMPLETE with arg1 PASSWORD_COMMAND and the error in
     * arg2.
     */
    public void setNewBeaconPassword(String password, CommandCompletion commandCompletion) {
        //Invoke only if in connected state
        if (mConnectionState != STATE_CONNECTED) {
            return;
        }

        this.mPasswordCompletion = commandCompletion;
        Message message = Message.obtain(null, BeaconService.HANDLE_COMMAND);
        // handleOnCommandComplete matches this arg1 to call mPasswordCompletion.
        message.arg1 = BeaconService.PASSWORD_COMMAND;
        message.getData().putString("password", password);
        sendMessageToService(message);
    }

    /**
     * Adds the target device under "device" so that the service can tell which beacon the command
     * is for.
     */
    protected void sendMessageToService(Message message) {
        message.getData().putParcelable("device", mBluetoothDevice);
        sendMessage(message);
    }

    /**
     * Called only from registerClient. It reports STATE_CONNECTING to the listener before sending,
     * and the service's ON_STATE_CHANGE replies carry the state from then on.
     */
    private void connect() {
        Message message = Message.obtain(null, BeaconService.CONNECT);
        message.getData().putParcelable("device", mBluetoothDevice);
        message.getData().putBoolean("provisioning", mProvisioning);
        if (mPassword != null) {
            message.getData().putString("password", mPassword);
        }
        if (mEncryptionKey != null) {
            message.getData().putByteArray("encryptionKey", mEncryptionKey);
        }
        mConnectionState = STATE_CONNECTING;
        mListener.onStateChange(STATE_CONNECTING);
        sendMessage(message);
    }

    public void disconnect() {
        // A connect still waiting for the service to bind is dropped.
        mConnectAfterBinding = false;
        //Invoke only if not in disconnected state
        if (getConnectionState() == STATE_DISCONNECTED) {
            return;
        }
        Message message = Message.obtain(null, BeaconService.DISCONNECT);
        message.getData().putParcelable("device", mBluetoothDevice);
        // The local state is not changed here. It changes only when ON_STATE_CHANGE arrives.
        message.replyTo = mMessenger;
        sendMessage(message);
    }

    /**
     * Failures reach no caller: a null mService drops the message, and a RemoteException is only
     * logged.
     */
    private void sendMessage(Message message) {
        if (mService != null) {
            try {
                mService.send(message);
            } catch (RemoteException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Binds with the application context so that the binding does not depend on the caller's
     * Activity lifetime; the matching unbind calls also use the application context.
     */
    private void bindService() {
        Intent service = new Intent(mContext.getApplicationContext(), BeaconService.class);
        mContext.getApplicationContext().bindService(service, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * arg1 carries the new state and arg2 the disconnect code, which is passed to onDisconnect
     * only when the new state is STATE_DISCONNECTED.
     */
    private void handleOnStateChange(Message message) {
        mConnectionState = message.arg1;
        // A disconnected beacon lets go of the service before the listener hears of it, so a
        // dropped beacon can be collected; the next connect binds again.
        if (mConnectionState == STATE_DISCONNECTED && mService != null) {
            mContext.getApplicationContext().unbindService(mConnection);
            mService = null;
        }
        mListener.onStateChange(mConnectionState);
        if (mConnectionState == STATE_DISCONNECTED) {
            mListener.onDisconnect(message.arg2);
        }
    }

    /**
     * Looks up the callback registered by sendCommandToService. For example, callbackId 3 selects
     * mCallbacks index 2, and a missing id defaults to 0, so no callback runs. The callback
     * receives the "value" bytes and arg2 as its error.
     */
    private void handleCommandCompletion(Message message) {
        int callbackId = message.getData().getInt("callbackId", 0);

        if (callbackId > 0) {
            CommandCallback callback = mCallbacks.get(callbackId - 1);

            if (callback != null) {
                callback.onComplete(message.getData().getByteArray("value"), message.arg2);
            }
        }
    }

    /**
     * Runs for ON_READ replies. The class loader has to be set first, or the bundle cannot
     * unparcel SDK types such as BeaconConfiguration. The battery type is applied only when a
     * Battery was supplied through setBattery; otherwise it is discarded.
     */
    protected void handleOnConnect(Message message) {
        message.getData().setClassLoader(this.getClass().getClassLoader());
        mBeaconConfiguration = message.getData().getParcelable("config");
        mFirmwareHeaders = message.getData().getParcelableArrayList("firmwareHeaders");

        byte batteryTypeByte = message.getData().getByte("batteryType");
        byte deviceType = message.getData().getByte("deviceType");
        int sensors = message.getData().getInt("sensors");
        int firmwareRevision = message.getData().getInt("firmwareRevision");
        int capabilities = message.getData().getInt("capabilities");

        Device device = new Device();
        device.setType(deviceType);
        device.setSensors(sensors);
        device.setFirmwareRevision(firmwareRevision);
        device.setCapabilities(capabilities);
        if (mBattery != null) {
            mBattery.setBatteryType(BatteryType.getBatteryType(batteryTypeByte));
        }

        mDevice = device;
        Log.i(TAG, "FirmwareHeaders: " + mFirmwareHeaders);
        mListener.onConnect(mBeaconConfiguration);
    }

    /**
     * Replaces the cached configuration with the one the service reports after a write.
     */
    private void handleOnWrite(Message message) {
        message.getData().setClassLoader(this.getClass().getClassLoader());
        mBeaconConfiguration = message.getData().getParcelable("config");
        mListener.onWrite(mBeaconConfiguration);
    }

    /**
     * Passes the service's error code from arg1 straight to the listener.
     */
    private void handleFailure(Message message) {
        int errorCode = message.arg1;
        mListener.onFail(errorCode);
    }

    /**
     * arg1 selects the operation; any other arg1 value does nothing here and is left to
     * handleCommandCompletion, which runs next.
     */
    protected void handleOnCommandComplete(Message message) {
        int operation = message.arg1;
        switch (operation) {
            case BeaconService.PASSWORD_COMMAND:
                if (mPasswordCompletion != null) {
                    mPasswordCompletion.onComplete(null, message.arg2);
                }
                break;
            case BeaconService.FW_PROGRESS:
                handleFirmwareProgress(message);
                break;
            case BeaconService.FW_UPDATE:
                handleFirmwareCompletion(message);
                break;
        }
    }

    /**
     * Requires STATE_CONNECTED or higher, otherwise it reports 60001. The path is tried first as
     * an app asset; only if that open fails is it treated as a file path, which needs
     * READ_EXTERNAL_STORAGE (else 60031) and an existing file (else 60032). The validate flag is
     * sent under the key "forced".
     */
    public void updateFirmware(String filePath, String fileName, boolean validate,
                               ProgressListener progressListener,
                               CommandCompletion commandCompletion) {
        if (getConnectionState() < STATE_CONNECTED) {
            if (commandCompletion != null) {
                commandCompletion.onComplete(null, 60001);
            }
            return;
        }

        try {
            // Opens and closes the asset right away only to test that it exists; any exception
            // switches to the file checks.
            mContext.getAssets().open(filePath).close();
        } catch (Exception e) {
            int permStatus = ContextCompat.checkSelfPermission(mContext,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permStatus != PackageManager.PERMISSION_GRANTED) {
                if (commandCompletion != null) {
                    commandCompletion.onComplete(null, 60031);
                }
                return;
            }

            File file = new File(filePath);
            if (!file.exists()) {
                if (commandCompletion != null) {
                    commandCompletion.onComplete(null, 60032);
                }
                return;
            }
        }

        // Stored only after every check passes, so a rejected call leaves an earlier update's
        // listeners in place.
        mFirmwareCompletion = commandCompletion;
        mFirmwareProgressListener = progressListener;
        Message message = Message.obtain(null, BeaconService.HANDLE_COMMAND);
        message.arg1 = BeaconService.FW_UPDATE;
        message.getData().putString("firmwarePath", filePath);
        message.getData().putString("firmwareName", fileName);
        message.getData().putBoolean("forced", validate);
        sendMessageToService(message);
    }

    /**
     * Progress arrives as ON_COMMAND_COMPLETE with arg1 FW_PROGRESS and a double under "progress".
     */
    private void handleFirmwareProgress(Message message) {
        double progress = message.getData().getDouble("progress");
        if (mFirmwareProgressListener != null) {
            mFirmwareProgressListener.onProgress(progress);
        }
    }

    private void handleFirmwareCompletion(Message message) {
        if (mFirmwareCompletion != null) {
            mFirmwareCompletion.onComplete(null, message.arg2);
        }
    }

    /**
     * REGISTER_CLIENT registers this device address and the reply messenger. The flag is cleared before
     * connect(), so each connect call connects once. If send throws, the flag stays set.
     */
    private void registerClient() {
        Message message = Message.obtain(null, BeaconService.REGISTER_CLIENT);
        message.getData().putString("address", this.mBluetoothDevice.getAddress());
        message.replyTo = mMessenger;
        try {
            mService.send(message);
            if (mConnectAfterBinding) {
                mConnectAfterBinding = false;
                connect();
            }
        } catch (RemoteException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    public Device getDevice() {
        return mDevice;
    }

    public Battery getBattery() {
        return mBattery;
    }

    public void setBattery(Battery battery) {
        this.mBattery = battery;
    }

    /**
     * Unlike the configuration calls, the I/O characteristic methods do not check the connection
     * state before sending.
     */
    public void readIOCharacteristic(CommandCallback commandCallback) {
        sendCommandToService(BeaconService.READ_COMMAND, null, commandCallback);
    }

    public void writeDataToIOCharacteristic(byte[] value, CommandCallback commandCallback) {
        Log.i(TAG, "WriteData: " + ByteUtils.toHex(value));
        sendCommandToService(BeaconService.WRITE_COMMAND, value, commandCallback);
    }

    public void writeReadDataFromIOCharacteristic(byte[] value, CommandCallback commandCallback) {
        Log.i(TAG, "ReadData: " + ByteUtils.toHex(value));
        sendCommandToService(BeaconService.WRITE_READ_COMMAND, value, commandCallback);
    }

    /**
     * Has no callback, so no id is assigned and a reply for operation 208 finds nothing to call.
     */
    public void writeNoResponseToIOCharacteristic(byte[] value) {
        sendCommandToService(208, value, null);
    }

    /**
     * arg1 carries the raw operation and arg2 is always 1. A null value, as a read sends, is still
     * placed in the bundle.
     */
    private void sendCommandToService(int operation, byte[] value, CommandCallback commandCallback) {
        Message message = Message.obtain(null, BeaconService.HANDLE_COMMAND);
        message.arg1 = operation;
        message.arg2 = 1;
        if (commandCallback != null) {
            mCallbacks.add(commandCallback);
            message.getData().putInt("callbackId", mCallbacks.size());
        }
        message.getData().putByteArray("value", value);
        sendMessageToService(message);
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    public BeaconConfiguration getBeaconConfiguration() {
        return mBeaconConfiguration;
    }

    /**
     * Unbinds if the beacon is still bound when it is collected; mContext is null when connect was
     * never called.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (mService != null && mContext != null) {
            this.mContext.getApplicationContext().unbindService(mConnection);
        }
    }

    /**
     * The field order here must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.mBattery, flags);
        dest.writeParcelable(this.mDevice, flags);
        dest.writeTypedList(this.mFirmwareHeaders);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getTypeString() {
        return BeaconType.BEACON_TYPE_CONFIGURABLE_BEACON;
    }

    /**
     * onFail receives arg1 of ON_FAIL, or -100 from a refused connect. onDisconnect receives arg2
     * of the disconnecting state change.
     */
    public interface ConfigurableBeaconListener {
        void onConnect(BeaconConfiguration config);

        void onFail(int error);

        void onDisconnect(int error);

        void onStateChange(int state);

        void onWrite(BeaconConfiguration config);
    }

    public interface CommandCallback {
        /**
         * error is arg2 of the reply; value is the reply's "value" bytes.
         */
        void onComplete(byte[] value, int error);
    }

    @SuppressLint("HandlerLeak")
	private static class IncomingHandler extends Handler {
        WeakReference<ConfigurableBeacon> mBeaconWeakReference;

        IncomingHandler(ConfigurableBeacon beacon) {
            mBeaconWeakReference = new WeakReference<ConfigurableBeacon>(beacon);
        }

        @Override
        public void handleMessage(Message msg) {
            ConfigurableBeacon beacon = mBeaconWeakReference.get();
            // ON_READ goes to handleOnConnect, because the service's read of the configuration is
            // what completes a connect.
            switch (msg.what) {
                case BeaconService.ON_STATE_CHANGE:
                    beacon.handleOnStateChange(msg);
                    break;
                case BeaconService.ON_READ:
                    beacon.handleOnConnect(msg);
                    break;
                case BeaconService.ON_WRITE:
                    beacon.handleOnWrite(msg);
                    break;
                case BeaconService.ON_FAIL:
                    beacon.handleFailure(msg);
                    break;
                case BeaconService.ON_COMMAND_COMPLETE:
                    beacon.handleOnCommandComplete(msg);
                    // The reply is routed to both dispatchers: first to the operation handler chosen by
                    // arg1, then to any callback registered under callbackId.
                    beacon.handleCommandCompletion(msg);
                    super.handleMessage(msg);
                    break;
                // Replies tagged directly with a raw I/O operation go only to the callback
                // dispatcher, not to handleOnCommandComplete.
                case BeaconService.READ_COMMAND:
                case BeaconService.WRITE_COMMAND:
                case BeaconService.WRITE_READ_COMMAND:
                case 208:
                    beacon.handleCommandCompletion(msg);
                    super.handleMessage(msg);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }
}
