/*
 * Builds ordered lists of Command objects that read a beacon's configuration, write changes to it
 * and change its password. Read commands are FrameCommand subclasses whose onReply stores each
 * reply into the command's mConfiguration. Write batches encode each property from both the wanted
 * and the current configuration and queue a write only when the encodings differ. A successful
 * property write decodes the value it sent back into mConfiguration. encode and decode are mirror
 * byte layouts per property id, which is what makes comparing encodings a valid change test.
 */
package com.bratavio.sdk.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.ParcelUuid;

import com.bratavio.sdk.beacons.BeaconAdvancedSettings;
import com.bratavio.sdk.beacons.BeaconConfiguration;
import com.bratavio.sdk.beacons.BeaconGlobalSettings;
import com.bratavio.sdk.beacons.CommandCompletion;
import com.bratavio.sdk.beacons.EddystoneUID;
import com.bratavio.sdk.beacons.EddystoneUIDBeacon;
import com.bratavio.sdk.beacons.EddystoneURLBeacon;
import com.bratavio.sdk.beacons.IBeacon;
import com.bratavio.sdk.beacons.firmware.FirmwareHeader;

import java.math.BigInteger;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static com.bratavio.sdk.service.BratavioServiceUUIDs.*;

/**
 * Builds the command batches that read a beacon's configuration, write a new one and set its
 * password. Every list holds at least one command. The frames and property values are described
 * in BratavioServiceUUIDs.
 */
final class ConfigurationCommands {

    private static final String TAG = ConfigurationCommands.class.getName();
    /**
     * These are the fixed property ids, read and written in this order. Advanced settings use the
     * ids PROPERTY_ADVANCED + type (0x10 to 0x17) and are handled in the per-type loops.
     */
    private static final int[] PROPERTIES = {PROPERTY_IBEACON, PROPERTY_SBEACON_ID,
            PROPERTY_EDDYSTONE_URL, PROPERTY_EDDYSTONE_UID, PROPERTY_GLOBAL, PROPERTY_PAIRING_RSSI,
            PROPERTY_SLEEP_TIMEOUT};

    private ConfigurationCommands() {
    }

    /**
     * Device information, firmware headers, every property and the advertisement rates, stored in
     * the coordinator's configuration as the replies come in.
     */
    static List<Command> ReadConfigurationCommands() {
        List<Command> commands = new ArrayList<>();

        commands.add(new FrameCommand(OP_DEVICE_INFO, null, true) {
            @Override
            boolean onReply(byte[] reply) {
                // The 15 bytes are the opcode, deviceType, batteryType and three int32 fields (1 +
                // 2 + 12). Any trailing bytes are ignored.
                if (reply.length < 15) {
                    return false;
                }

                ByteBuffer buffer = ByteBuffer.wrap(reply, 1, 14).order(ByteOrder.LITTLE_ENDIAN);
                mConfiguration.mDeviceType = buffer.get();
                mConfiguration.mBatteryType = buffer.get();
                mConfiguration.mFirmwareRevision = buffer.getInt();
                mConfiguration.mAvailableSensors = buffer.getInt();
                mConfiguration.mDeviceCapabilities = buffer.getInt();
                // The headers are cleared here so that the two header commands that follow fill
                // the list afresh on every read, rather than appending to an earlier read's
                // headers.
                mConfiguration.mFirmwareHeaders.clear();
                return true;
            }
        });

        for (int index = 0; index < 2; index++) {
            commands.add(new FrameCommand(OP_FIRMWARE_HEADER, new byte[]{(byte) index}, true) {
                @Override
                boolean onReply(byte[] reply) {
                    // The 34 bytes are the opcode, the index and a 32-byte header. A shorter reply
                    // means there is no header but still succeeds, so the list can end with 0, 1
                    // or 2 headers.
                    if (reply.length >= 34) {
                        mConfiguration.mFirmwareHeaders.add(new FirmwareHeader(reply, 2));
                    }
                    return true;
                }
            });
        }

        // A null value makes PropertyCommand a READ_PROPERTY frame.
        for (int id : PROPERTIES) {
            commands.add(new PropertyCommand(id, null));
        }

        // Each type gets its advanced property read and its rate read, so the whole list is 1 + 2
        // + 7 + 8 × 2 = 26 commands.
        for (int type = 0; type < ADVERTISEMENT_TYPES; type++) {
            commands.add(new PropertyCommand(PROPERTY_ADVANCED + type, null));
            commands.add(new RSPCommand(type));
        }

        return commands;
    }

    /**
     * Writes each property and advertisement rate of configuration that differs from current
     * (properties left null are kept), updating current as each write succeeds, then saves.
     */
    static List<Command> WriteConfigurationCommands(BeaconConfiguration configuration,
                                                    InternalBeaconConfiguration current) {
        List<Command> commands = new ArrayList<>();

        // With a null configuration the batch is just the SAVE frame.
        if (configuration != null) {
            for (int id : PROPERTIES) {
                addPropertyWrite(commands, id, configuration, current);
            }

            for (int type = 0; type < ADVERTISEMENT_TYPES; type++) {
                addPropertyWrite(commands, PROPERTY_ADVANCED + type, configuration, current);

                final BeaconAdvancedSettings wanted = advancedSettings(configuration, type);
                // settings is the entry in current that the completion below updates. It is not
                // read again when the command runs.
                final BeaconAdvancedSettings settings = current.getAdvancedSettings().get(type);

                // Only the non-connect and connection rates are compared. For example, wanted 5/10
                // against current 5/10 queues nothing, even though the frame always writes the rsp
                // rate as 0.
                if (wanted != null && (wanted.getNonConnectRate() != settings.getNonConnectRate()
                        || wanted.getConnectionRate() != settings.getConnectionRate())) {
                    Command command = new RSPCommand(type, wanted.getNonConnectRate(), 0,
                            wanted.getConnectionRate());
                    // current changes only on GATT_SUCCESS, so after a failed write it still holds
                    // the old rates and a later batch will try again.
                    command.addCommandCompletion(new CommandCompletion() {
                        @Override
                        public void onComplete(Object result, int status) {
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                settings.setNonConnectRate(wanted.getNonConnectRate());
                                settings.setConnectionRate(wanted.getConnectionRate());
                            }
                        }
                    });
                    commands.add(command);
                }
            }
        }

        // SAVE is queued even when nothing changed, and its reply is not read.
        commands.add(new FrameCommand(OP_SAVE, null, false));
        return commands;
    }

    /**
     * Sets the configuration's password on the beacon, then authenticates again with it.
     */
    static List<Command> ConfigurePasswordCommands(InternalBeaconConfiguration configuration) {
        // A null password is sent as an empty payload.
        String password = configuration.mPassword;

        List<Command> commands = new ArrayList<>();
        commands.add(new FrameCommand(OP_SET_PASSWORD, password == null ? new byte[0] :
                password.getBytes(StandardCharsets.UTF_8), false));
        // Authentication must follow the password change and uses the new password with no
        // explicit key.
        commands.add(new AuthenticateCommand(password, null));
        return commands;
    }

    private static void addPropertyWrite(List<Command> commands, int id,
                                         BeaconConfiguration configuration,
                                         BeaconConfiguration current) {
        // A null encoding means the property is not set and is skipped. PAIRING_RSSI and
        // SLEEP_TIMEOUT never encode to null, so they are always compared; equal RSSI values such
        // as -70 on both sides give the same byte 0xBA and no write.
        byte[] value = encode(id, configuration);

        if (value != null && !Arrays.equals(value, encode(id, current))) {
            commands.add(new PropertyCommand(id, value));
        }
    }

    /**
     * The default branch covers ADVERTISEMENT_LIGHT (7) and any other type value.
     */
    private static BeaconAdvancedSettings advancedSettings(BeaconConfiguration configuration, int type) {
        switch (type) {
            case ADVERTISEMENT_IBEACON:
                return configuration.getIBeaconAdvancedSettings();
            case ADVERTISEMENT_EDDYSTONE_UID:
                return configuration.getEddystoneUIDAdvancedSettings();
            case ADVERTISEMENT_EDDYSTONE_URL:
                return configuration.getEddystoneURLAdvancedSettings();
            case ADVERTISEMENT_EDDYSTONE_TLM:
                return configuration.getEddystoneTLMAdvancedSettings();
            case ADVERTISEMENT_SBEACON:
                return configuration.getSBeaconAdvancedSettings();
            case ADVERTISEMENT_SBEACON_V1:
                return configuration.getSBeaconV1AdvancedSettings();
            case ADVERTISEMENT_MOTION:
                return configuration.getMotionBeaconAdvancedSettings();
            default:
                return configuration.getLightBeaconAdvancedSettings();
        }
    }

    /**
     * The value of property id in configuration, or null when the configuration does not set it.
     */
    private static byte[] encode(int id, BeaconConfiguration configuration) {
        // The buffer holds 256 bytes, so a value longer than that, such as a very long URL, throws
        // BufferOverflowException from put.
        ByteBuffer buffer = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);

        switch (id) {
            case PROPERTY_IBEACON:
                IBeacon iBeacon = configuration.getIBeacon();
                if (iBeacon == null || iBeacon.getProximityUuid() == null) {
                    return null;
                }
                UUID uuid = iBeacon.getProximityUuid().getUuid();
                // The UUID is written big-endian, then the order switches back so major and minor
                // are little-endian. Major 1 is written as 01 00, and the value is 20 bytes in
                // total.
                buffer.order(ByteOrder.BIG_ENDIAN).putLong(uuid.getMostSignificantBits())
                        .putLong(uuid.getLeastSignificantBits()).order(ByteOrder.LITTLE_ENDIAN)
                        .putShort((short) iBeacon.getMajor()).putShort((short) iBeacon.getMinor());
                break;
            case PROPERTY_SBEACON_ID:
                if (configuration.getSBeaconIdentifier() == null) {
                    return null;
                }
                // longValue keeps only the low 64 bits, so 2^64 − 1 is written as eight 0xFF
                // bytes. decode adds 2^64 back when it reads them.
                buffer.putLong(configuration.getSBeaconIdentifier().longValue());
                break;
            case PROPERTY_EDDYSTONE_URL:
                EddystoneURLBeacon urlBeacon = configuration.getEddystoneURLBeacon();
                if (urlBeacon == null || urlBeacon.getUrl() == null) {
                    return null;
                }
                // The URL has no length prefix; its length is the rest of the frame.
                buffer.put(urlBeacon.getUrl().toString().getBytes(StandardCharsets.UTF_8));
                break;
            case PROPERTY_EDDYSTONE_UID:
                EddystoneUIDBeacon uidBeacon = configuration.getEddystoneUIDBeacon();
                if (uidBeacon == null || uidBeacon.getUid() == null
                        || uidBeacon.getUid().getNamespace() == null
                        || uidBeacon.getUid().getInstance() == null) {
                    return null;
                }
                // copyOf pads with zeros or truncates, so the value is always 10 + 6 bytes.
                buffer.put(Arrays.copyOf(uidBeacon.getUid().getNamespace(), 10))
                        .put(Arrays.copyOf(uidBeacon.getUid().getInstance(), 6));
                break;
            case PROPERTY_GLOBAL:
                BeaconGlobalSettings global = configuration.getGlobalSettings();
                if (global == null) {
                    return null;
                }
                // Intervals in seconds become whole milliseconds: 0.5 s is written as 500. The
                // energy saving timeout is written as it is.
                buffer.putInt(global.getEnergySavingTimeout())
                        .putInt((int) Math.round(global.getDisconnectAdvertisementInterval() * 1000))
                        .putInt((int) Math.round(global.getDisconnectAdvertisementIntervalTimeout() * 1000))
                        .putInt((int) Math.round(global.getAdvertisementInterval() * 1000));
                break;
            case PROPERTY_PAIRING_RSSI:
                buffer.put((byte) configuration.getParingRSSI());
                break;
            case PROPERTY_SLEEP_TIMEOUT:
                buffer.putInt(configuration.getSleepTimeout());
                break;
            default:
                // The type is id − 0x10, so id 0x13 selects EDDYSTONE_TLM (3). The value is 11
                // bytes: two tx powers, two int32 intervals and the available flag.
                BeaconAdvancedSettings settings = advancedSettings(configuration, id - PROPERTY_ADVANCED);
                if (settings == null) {
                    return null;
                }
                // Math.round on a float yields an int: a 0.1 s interval gives 100.
                buffer.put((byte) settings.getDayTxPower()).put((byte) settings.getNightTxPower())
                        .putInt(Math.round(settings.getDayInterval() * 1000))
                        .putInt(Math.round(settings.getNightInterval() * 1000))
                        .put((byte) (settings.isAvailable() ? 1 : 0));
        }

        // The array is trimmed to the bytes actually written.
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    /**
     * Stores the value of property id in configuration; false when the value is malformed.
     */
    private static boolean decode(int id, byte[] value, InternalBeaconConfiguration configuration) {
        ByteBuffer buffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);

        try {
            switch (id) {
                case PROPERTY_IBEACON:
                    // The UUID is read big-endian, matching encode, before the order switches back
                    // to little-endian for major and minor.
                    buffer.order(ByteOrder.BIG_ENDIAN);
                    UUID uuid = new UUID(buffer.getLong(), buffer.getLong());
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    configuration.setIBeacon(new IBeacon(new ParcelUuid(uuid),
                            buffer.getShort() & 0xFFFF, buffer.getShort() & 0xFFFF));
                    break;
                case PROPERTY_SBEACON_ID:
                    long identifier = buffer.getLong();
                    // A negative long is shifted into the unsigned range: -1 + 2^64 =
                    // 18446744073709551615.
                    BigInteger unsigned = BigInteger.valueOf(identifier);
                    configuration.setSBeaconIdentifier(identifier < 0 ?
                            unsigned.add(BigInteger.ONE.shiftLeft(64)) : unsigned);
                    break;
                case PROPERTY_EDDYSTONE_URL:
                    // The whole value is parsed as the URL. A MalformedURLException is caught
                    // below and returns false.
                    configuration.setEddystoneURLBeacon(new EddystoneURLBeacon(
                            new URL(new String(value, StandardCharsets.UTF_8))));
                    break;
                case PROPERTY_EDDYSTONE_UID:
                    // This check is needed because copyOfRange pads a short array with zeros
                    // instead of throwing.
                    if (value.length < 16) {
                        return false;
                    }
                    configuration.setEddystoneUIDBeacon(new EddystoneUIDBeacon(new EddystoneUID(
                            Arrays.copyOfRange(value, 0, 10), Arrays.copyOfRange(value, 10, 16))));
                    break;
                case PROPERTY_GLOBAL:
                    BeaconGlobalSettings global = new BeaconGlobalSettings();
                    global.setEnergySavingTimeout(buffer.getInt());
                    // Milliseconds become seconds: 1500 gives 1.5.
                    global.setDisconnectAdvertisementInterval(buffer.getInt() / 1000.0);
                    global.setDisconnectAdvertisementIntervalTimeout(buffer.getInt() / 1000.0);
                    global.setAdvertisementInterval(buffer.getInt() / 1000.0);
                    configuration.setGlobalSettings(global);
                    break;
                case PROPERTY_PAIRING_RSSI:
                    configuration.setParingRSSI(buffer.get());
                    break;
                case PROPERTY_SLEEP_TIMEOUT:
                    configuration.setSleepTimeout(buffer.getInt());
                    break;
                default:
                    BeaconAdvancedSettings settings =
                            configuration.getAdvancedSettings().get(id - PROPERTY_ADVANCED);
                    settings.setDayTxPower(buffer.get());
                    settings.setNightTxPower(buffer.get());
                    settings.setDayInterval(buffer.getInt() / 1000f);
                    settings.setNightInterval(buffer.getInt() / 1000f);
                    settings.setAvailable(buffer.get() != 0);
            }
        } catch (Exception e) {
            Logger.e(TAG, "malformed property " + id + ": " + e);
            return false;
        }

        return true;
    }

    /**
     * One IO frame, [opcode, payload]. With readsReply the reply is read back and must start with
     * the same opcode and pass onReply (else 60023); the command completes with the reply.
     * Otherwise it completes with the write status.
     */
    static class FrameCommand extends Command {

        private final int mOpcode;
        private final byte[] mPayload;
        private final boolean mReadsReply;

        FrameCommand(int opcode, byte[] payload, boolean readsReply) {
            mOpcode = opcode;
            mPayload = payload;
            mReadsReply = readsReply;
        }

        @Override
        public void execute(BluetoothGatt gatt) {
            super.execute(gatt);
            if (completed) {
                return;
            }

            // A reply-reading frame is completed in onCharacteristicRead. A write-only frame is
            // completed by the base class's write handling.
            if (mReadsReply) {
                writeReadCommand(mOpcode, mPayload);
            } else {
                writeCommand(mOpcode, mPayload);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // onWritten runs only for write-only frames that succeeded, and before the base class
            // handles the write, so the stored value is already updated by then.
            if (!mReadsReply && status == BluetoothGatt.GATT_SUCCESS) {
                onWritten();
            }

            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] reply = decryptCharacteristicValue(characteristic);

            if (status != BluetoothGatt.GATT_SUCCESS) {
                failCommand(status);
            } else if (reply == null || reply.length == 0 || (reply[0] & 0xFF) != mOpcode || !onReply(reply)) {
                failCommand(60023);
            } else {
                complete(reply, status);
            }
        }

        /**
         * By default any reply with the right opcode is accepted.
         */
        boolean onReply(byte[] reply) {
            return true;
        }

        void onWritten() {
        }
    }

    /**
     * Reads property id into the configuration, or with a value writes it and then stores it in
     * the configuration.
     */
    private static class PropertyCommand extends FrameCommand {

        private final int mId;
        private final byte[] mValue;

        PropertyCommand(int id, byte[] value) {
            // A null value selects a READ_PROPERTY frame that reads its reply. A value selects a
            // WRITE_PROPERTY frame completed by the write status.
            super(value == null ? OP_READ_PROPERTY : OP_WRITE_PROPERTY, payload(id, value), value == null);
            mId = id;
            mValue = value;
        }

        private static byte[] payload(int id, byte[] value) {
            byte[] payload = new byte[1 + (value == null ? 0 : value.length)];
            // The payload is [id, value...]. Every id used here, up to 0x17, fits in one byte.
            payload[0] = (byte) id;
            if (value != null) {
                System.arraycopy(value, 0, payload, 1, value.length);
            }
            return payload;
        }

        /**
         * [READ_PROPERTY, id] with no value succeeds and leaves the configuration unchanged. A
         * different id or a value that fails to decode gives 60023.
         */
        @Override
        boolean onReply(byte[] reply) {
            // A reply without a value means the beacon does not support the property.
            return reply.length >= 2 && (reply[1] & 0xFF) == mId && (reply.length == 2
                    || decode(mId, Arrays.copyOfRange(reply, 2, reply.length), mConfiguration));
        }

        @Override
        void onWritten() {
            // The written value is decoded as though it had been read back, so the configuration
            // matches the beacon. decode's result is not checked here.
            decode(mId, mValue, mConfiguration);
        }
    }
}
