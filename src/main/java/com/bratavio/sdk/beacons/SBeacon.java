/*
 * Decodes a beacon scan record into an unsigned 64-bit identifier, a time counter, transmit power,
 * battery and temperature, and drives commands over an established connection. Each command first
 * checks the connection state and stores its callback in a field. It then either sends the service
 * a HANDLE_COMMAND message with a command code in arg1, or writes a byte frame to the IO
 * characteristic. Replies come back through handleOnCommandComplete, which routes on the same arg1
 * codes to the stored callbacks. Only one pending callback per command kind exists, so a newer
 * call replaces an older one. Parcel support appends identifier, time and temperature after the
 * ConfigurableBeacon state.
 */
package com.bratavio.sdk.beacons;

import android.bluetooth.BluetoothDevice;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import com.bratavio.sdk.service.BeaconService;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class SBeacon extends ConfigurableBeacon {

    private static final String TAG = SBeacon.class.getName();

    public void setName(String name) {
        mName = name;
    }

    @Override
    public String getName() {
        // A name given through setName overrides the superclass name; while it is null, the
        // superclass name is returned.
        return mName == null ? super.getName() : mName;
    }

    private String mName;

    protected long mIdentifier;
    private int mBeaconTime;
    private Temperature mTemperature;

    public SBeacon(Parcel in) {
        super(in);
        mIdentifier = in.readLong();
        mBeaconTime = in.readInt();
        mTemperature = in.readParcelable(Temperature.class.getClassLoader());
    }

    public SBeacon()
    {}

    public SBeacon(byte[] data, BluetoothDevice device) {
        super(device);

        if (data != null)
            updateProperties(data);
    }

    @Override
    public void updateProperties(byte[] scanData) {
        // The scan record must hold at least 37 bytes: 9 are dropped from each end, leaving a
        // payload of at least 19 bytes so index 18 is reachable. Shorter or null input leaves
        // every field unchanged.
        if (scanData == null || scanData.length < 9 + 19 + 9) {
            return;
        }
        mScanData = scanData;
        byte[] payload = Arrays.copyOfRange(scanData, 9, scanData.length - 9);
        mIdentifier = getIdentifier(payload);
        mBeaconTime = getBeaconTime(payload);
        mTransmissionPower = getTransmissionPower(payload);

        // Existing Battery and Temperature objects are updated in place rather than replaced, so
        // references that callers already hold see the new readings.
        if (getBattery() != null) {
            getBattery().update(getBatteryData(payload), getTypeString());
        } else {
            setBattery(new Battery(getBatteryData(payload), getTypeString()));
        }

        if (mTemperature != null) {
            mTemperature.update(getTemperatureData(payload), getTypeString());
        } else {
            mTemperature = new Temperature(getTemperatureData(payload), getTypeString());
        }
    }

    private long getIdentifier(byte[] payload) {
        // Payload bytes 3 to 10 form the identifier, least significant byte first; the long may
        // come out negative and is reinterpreted as unsigned by getIdentifier().
        return ByteBuffer.wrap(Arrays.copyOfRange(payload, 3, 11))
                .order(ByteOrder.LITTLE_ENDIAN)
                .getLong(0);
    }

    private int getTransmissionPower(byte[] payload) {
        // The payload byte is taken unsigned, reduced modulo 85 and offset. For example, 0xC8
        // (200) gives 200 % 85 = 30, 30 + 20 = 50, then -50 + 40 = -10. Results always fall
        // between -64 and 20.
        int rawValue = (payload[18] & 0xFF) % 85 + 20;

        return -rawValue + 40;
    }

    private int getBeaconTime(byte[] payload) {
        // Four bytes are copied, but getShort reads only payload[11] and payload[12], big-endian;
        // masking with 0xFFFF yields 0 to 65535.
        return ByteBuffer.wrap(Arrays.copyOfRange(payload, 11, 15)).getShort() & 0xFFFF;
    }

    private byte[] getBatteryData(byte[] payload) {
        // Battery receives a one-byte array holding payload[16].
        return Arrays.copyOfRange(payload,16,17);
    }

    private byte[] getTemperatureData(byte[] payload) {
        // Temperature takes its high bits from the first element and two low bits from the second,
        // so payload[17] supplies the main bits and payload[15] the lowest two.
        return new byte[]{payload[17],payload[15]};
    }

    public BigInteger getIdentifier() {
        // Adds 2^64 to negative longs so the identifier reads as unsigned: a stored -1 becomes
        // 18446744073709551615.
        BigInteger id = BigInteger.valueOf(mIdentifier);
        if(mIdentifier < 0)
            id = id.add(BigInteger.ONE.shiftLeft(64));
        return id;
    }


    public int getBeaconTime() {
        return mBeaconTime;
    }


    public Temperature getTemperature() {
        return mTemperature;
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // Written after the superclass state, in the same order the Parcel constructor reads them
        // back.
        dest.writeLong(mIdentifier);
        dest.writeInt(mBeaconTime);
        dest.writeParcelable(mTemperature, flags);
    }

    @Override
    protected void handleOnConnect(Message msg) {
        // Sets the bundle's class loader to the one that loaded this class before the superclass
        // reads the message, so Parcelable values inside it can be unmarshalled.
        msg.getData().setClassLoader(this.getClass().getClassLoader());
        super.handleOnConnect(msg);
    }

    public static final Parcelable.Creator<SBeacon> CREATOR = new Parcelable.Creator<SBeacon>() {
        @Override
        public SBeacon createFromParcel(Parcel source) {
            return new SBeacon(source);
        }

        @Override
        public SBeacon[] newArray(int size) {
            return new SBeacon[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (!(o instanceof SBeacon)) return false;

       SBeacon sBeacon = (SBeacon) o;

        // Equality depends only on the unsigned identifier, so two instances with the same
        // identifier are equal even if time, power or temperature differ.
        return getIdentifier().equals(sBeacon.getIdentifier());
    }

    @Override
    public int hashCode() {
        return getIdentifier().hashCode();
    }

    @Override
    public String toString() {
        return "SBeacon{" +
                "mIdentifier=" + getIdentifier() +
                ", mBeaconTime=" + mBeaconTime +
                ", mTemperature=" + mTemperature +
                '}';
    }

    private CommandCompletion mUartReadCompletion;
    private CommandCompletion mUartWriteCompletion;
    private UartReadCallback mUartReadCallback;

    private CommandCompletion mDeviceTimeCompletion;
    private CommandCompletion mDataLogCompletion;
    private ProgressListener mDataLogProgressListener;

    /**
     * Sets the time on the beacon.
     * @param time The time to set.
     * @param completion The {@link CommandCompletion} to be called once the operation completes.
     */
    public void setDeviceTime(int time, CommandCompletion completion) {
        // A connection state below STATE_CONNECTED aborts at once: the completion, if any, gets a
        // null result and code 60001, and nothing is sent.
        if (getConnectionState() < STATE_CONNECTED) {
            if (completion != null)
                completion.onComplete(null, 60001);
            return;
        }

        // Only one time-set completion is kept; calling again before the reply arrives replaces
        // it, and the DEVICE_TIME_COMMAND reply goes to the newer one.
        mDeviceTimeCompletion = completion;

        Message msg = Message.obtain(null, BeaconService.HANDLE_COMMAND);
        msg.arg1 = BeaconService.DEVICE_TIME_COMMAND;
        msg.getData().putInt("time", time);
        sendMessageToService(msg);
    }

    /**
     * Reads the data log from the beacon.
     * @param progressListener A {@link ProgressListener} to receive status updates.
     * @param completion The {@link CommandCompletion} to be called once the operation completes.
     */
    public void readDataLog(boolean start, ProgressListener progressListener, CommandCompletion completion) {
        if (getConnectionState() < STATE_CONNECTED) {
            if (completion != null)
                completion.onComplete(null, 60001);
            return;
        }

        mDataLogCompletion = completion;
        mDataLogProgressListener = progressListener;

        Message msg = Message.obtain(null, BeaconService.HANDLE_COMMAND);
        msg.arg1 = BeaconService.DATA_LOG_READ_COMMAND;
        // arg2 carries the start flag as 1 or 0; progress returns through DATA_LOG_PROGRESS and
        // the finish through DATA_LOG_READ_COMMAND.
        msg.arg2 = start ? 1 : 0;
        sendMessageToService(msg);
    }

    /**
     * Reads the data log from the beacon.
     * @param progressListener A {@link ProgressListener} to receive status updates.
     * @param completion The {@link CommandCompletion} to be called once the operation completes.
     */
    public void readDataLog(ProgressListener progressListener, CommandCompletion completion) {
        // Defaults start to true.
        readDataLog(true, progressListener, completion);
    }

    public void setAntenna(int ant, ConfigurableBeacon.CommandCallback callback) {
        if (getConnectionState() < STATE_CONNECTED) {
            if (callback != null)
                callback.onComplete(null, 60001);
            return;
        }

        // Builds a 10-byte frame: 0x5a, the low 8 bits of ant, then eight zero bytes. The callback
        // goes straight to writeDataToIOCharacteristic instead of a stored field.
        final int bufferSize = 10;
        ByteBuffer buffer = ByteBuffer.allocate(bufferSize).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte)0x5a);
        buffer.put((byte) ant);
        writeDataToIOCharacteristic(buffer.array(), callback);
    }

    /**
     * Sets the baud rate for the UART pins on the beacon.
     * @param baudRate The baud rate to set.
     * @param callback The {@link ConfigurableBeacon.CommandCallback} to be called once the operation completes.
     */
    public void setUartBaudRate(int baudRate, ConfigurableBeacon.CommandCallback callback) {
        if (getConnectionState() < STATE_CONNECTED) {
            if (callback != null)
                callback.onComplete(null, 60001);
            return;
        }

        // Fills exactly 10 bytes, multi-byte values little-endian: for 9600 the frame is 29 5C 80
        // 25 00 00 0A 00 00 01.
        final int bufferSize = 10;
        ByteBuffer buffer = ByteBuffer.allocate(bufferSize).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte)0x29);
        buffer.put((byte)0x5C);
        buffer.putInt(baudRate);
        buffer.putShort((short)10);
        buffer.put((byte)0);
        buffer.put((byte)1);
        writeDataToIOCharacteristic(buffer.array(), callback);
    }

    /**
     * Reads data off the UART lines on the beacon.
     * @param callback A {@link UartReadCallback} callback to receive incoming data from the beacon.
     * @param completion The {@link CommandCompletion} to be called once the read request completes.
     */
    public void uartRead(UartReadCallback callback, CommandCompletion completion) {
        if (getConnectionState() < STATE_CONNECTED) {
            if (completion != null)
                completion.onComplete(null, 60001);
            return;
        }

        // The read callback receives each UART_READ_NOTIFY message, while the completion fires on
        // UART_READ. Neither field is cleared afterwards, so later notify messages still reach
        // mUartReadCallback.
        mUartReadCallback = callback;
        mUartReadCompletion = completion;

        Message msg = Message.obtain(null, BeaconService.HANDLE_COMMAND);
        msg.arg1 = BeaconService.UART_READ;
        sendMessageToService(msg);
    }

    /**
     * Writes data to the UART lines on the beacon.
     * @param data The data to write to the beacon.
     * @param completion The {@link CommandCompletion} to be called once the operation completes.
     */
    public void uartWrite(byte[] data, CommandCompletion completion) {
        if (getConnectionState() < STATE_CONNECTED) {
            if (completion != null)
                completion.onComplete(null, 60001);
            return;
        }

        mUartWriteCompletion = completion;

        Message msg = Message.obtain(null, BeaconService.HANDLE_COMMAND);
        msg.arg1 = BeaconService.UART_WRITE;
        // The bytes travel in the message bundle under the key "data"; the write reply comes back
        // with arg1 UART_WRITE.
        msg.getData().putByteArray("data", data);
        sendMessageToService(msg);
    }

    private void handleDeviceTimeCompletion(Message msg) {
        if (mDeviceTimeCompletion != null)
            mDeviceTimeCompletion.onComplete(null, msg.arg2);
    }

    private void handleUartNotify(Message msg) {
        byte[] data = msg.getData().getByteArray("data");
        if (mUartReadCallback != null)
            mUartReadCallback.onDataRecieved(data);
    }

    private void handleDataLogProgress(Message msg) {
        double progress = msg.getData().getDouble("progress");
        if (mDataLogProgressListener != null) {
            mDataLogProgressListener.onProgress(progress);
        }
    }

    private void handleDataLogCompletion(Message msg) {
        if (mDataLogCompletion != null) {
            // The file name is optional; when the key is absent, the completion gets null together
            // with the status in arg2.
            String fileName = msg.getData().containsKey("DataLogFileName") ?
                    msg.getData().getString("DataLogFileName") : null;
            mDataLogCompletion.onComplete(fileName, msg.arg2);
        }
    }

    private void handleUartWriteDone(Message msg) {
        if (mUartWriteCompletion != null)
            mUartWriteCompletion.onComplete(null, msg.arg2);
    }

    private void handleUartReadDone(Message msg) {
        if (mUartReadCompletion != null)
            mUartReadCompletion.onComplete(null, msg.arg2);
    }

    @Override
    protected void handleOnCommandComplete(Message msg) {
        // The superclass handles the message first; codes not listed in this switch are ignored
        // here.
        super.handleOnCommandComplete(msg);

        switch (msg.arg1) {
            case BeaconService.DEVICE_TIME_COMMAND:
                handleDeviceTimeCompletion(msg);
                break;
            case BeaconService.DATA_LOG_READ_COMMAND:
                handleDataLogCompletion(msg);
                break;
            case BeaconService.DATA_LOG_PROGRESS:
                handleDataLogProgress(msg);
                break;
            case BeaconService.UART_READ:
                handleUartReadDone(msg);
                break;
            case BeaconService.UART_WRITE:
                handleUartWriteDone(msg);
                break;
            case BeaconService.UART_READ_NOTIFY:
                handleUartNotify(msg);
                break;
        }
    }

    @Override
    public String getTypeString() {
        return BeaconType.BEACON_TYPE_SBEACON;
    }
}
