package com.bratavio.sdk.service;

import java.util.UUID;

/**
 * The beacon's GATT protocol: UUIDs, opcodes and property ids. Multi-byte numbers are
 * little-endian unless said otherwise; "->" is what the phone writes, "<-" the reply it then reads
 * from the same characteristic.
 *
 * COMBINED_SERVICE_UUID holds IO_CHARACTERISTIC_UUID (command frames: write with response, read),
 * STREAM_CHARACTERISTIC_UUID (data log notifications) and UART_CHARACTERISTIC_UUID (raw UART bytes:
 * written as they are, received as notifications). Notifications are switched on with
 * setCharacteristicNotification alone. An IO frame is [opcode, payload...]. Once a connection is
 * authenticated, every IO frame in both directions is encrypted whole by CommandCrypto (a raw IO
 * read or write that a client sends without encryption excepted); before that, frames are clear.
 *
 * Authentication (AuthenticateCommand): K = CommandCrypto.baseKey(password, key).
 *   -> [AUTH_CHALLENGE]            <- [AUTH_CHALLENGE, N (16 random bytes)]
 *   -> [AUTH_RESPONSE, R]          <- [AUTH_RESPONSE, status]  (R = AES(K, N); status 0 = accepted)
 *   After an accepted response both sides switch to a new CommandCrypto with the session key
 *   AES(K, R) (so counters restart at 0); the reply itself still uses the previous session, if any.
 * Configuration read (ConfigurationCommands, in this order):
 *   -> [DEVICE_INFO]  <- [DEVICE_INFO, deviceType, batteryType, firmwareRevision int32,
 *                         sensors int32, capabilities int32]
 *   -> [FIRMWARE_HEADER, i] for i = 0, 1  <- [FIRMWARE_HEADER, i, 32-byte FirmwareHeader] or
 *                         [FIRMWARE_HEADER, i] when there is no header i (0 = running image)
 *   -> [READ_PROPERTY, id] for every PROPERTY_ id  <- [READ_PROPERTY, id, value] or
 *                         [READ_PROPERTY, id] when not supported; and for each advertisement type t
 *                         also RSPCommand: -> [0x29, 0x02, t]  <- [0x29, 0x02, t, nonConnectRate,
 *                         rspRate, connectionRate]
 * Configuration write: -> [WRITE_PROPERTY, id, value] for each changed property, RSPCommand
 *   -> [0x29, 0x02, t, nonConnectRate, 0, connectionRate] for changed rates, then -> [SAVE].
 * Property values: IBEACON uuid (16, big-endian) + major uint16 + minor uint16; SBEACON_ID uint64;
 *   EDDYSTONE_URL the URL as UTF-8; EDDYSTONE_UID namespace (10) + instance (6); GLOBAL energy
 *   saving timeout int32 + disconnect advertisement interval, its timeout and advertisement
 *   interval as int32 ms; PAIRING_RSSI int8; SLEEP_TIMEOUT int32; ADVANCED + t: day and night tx
 *   power int8, day and night interval int32 ms, available uint8.
 * Password: -> [SET_PASSWORD, UTF-8 password], then a new authentication with that password.
 * Alert: -> [ALERT, speaker 0/1, led 0/1].
 * Time: -> [READ_TIME]  <- [READ_TIME, beaconTime uint32, startupIndex uint16]; -> [SET_TIME, int32].
 * Blufi status: -> [BLUFI_STATUS]  <- [BLUFI_STATUS, bleRevision uint16, bleHwRevision uint8,
 *   wifiRevision uint16, state uint8, serverStatus uint8, mgmtRSSI int8, dataRSSI int8, ip, gateway,
 *   subnet, dns (4 bytes each, network order), sentPackets uint32, receivedPackets uint32,
 *   successCounter uint16, failureCounter uint16, then SSID, serverAddress, serverType, macAddress,
 *   sent, received each as length uint8 + UTF-8].
 * Firmware update: -> [FIRMWARE_START, 32-byte header of the new image]  <- [FIRMWARE_START, status];
 *   -> [FIRMWARE_BLOCK, block index uint16, blockSize bytes] for every block (blockSize from the
 *   running image's header, last block zero-padded); -> [FIRMWARE_FINISH, 16-byte checksum]
 *   <- [FIRMWARE_FINISH, status]. Status 0 = accepted; the beacon then restarts.
 * Data log (ReadDataLog): -> [CONNECTION_PARAMETERS, 4 x int16], -> [CONNECTION_WATCHER, int16],
 *   then READ_TIME, then -> [DATA_LOG, 0x01, 0x01]  <- [DATA_LOG, 0x01, version int16, blocks,
 *   lastBlock]. Firmware revision 401 and later: -> [DATA_LOG, 0x07, 32-byte key], then per block
 *   -> [DATA_LOG, 0x08, index, 0x06, 16-byte iv] and the beacon notifies on the stream
 *   characteristic 4096 bytes AES-CFB(key[0..16], iv) plus a 16-byte AES-CBC-MAC (key[16..32]) of
 *   the plain block, or one byte 0xFE (no data) / 0xFF (log off). Older firmware: -> [DATA_LOG,
 *   0x04, index, offset, 0x10]  <- [x, x, reason, up to 16 data bytes]. -> [DATA_LOG] clears/starts.
 * Raw frames sent by SBeacon: [0x29, 0x5C, baud int32, ...] (UART baud rate), [0x5A, antenna, ...].
 */
public final class BratavioServiceUUIDs {

    public static final UUID COMBINED_SERVICE_UUID = UUID.fromString("ea780001-3325-4691-9022-3fa6e09c83a2");
    public static final UUID IO_CHARACTERISTIC_UUID = UUID.fromString("ea780002-3325-4691-9022-3fa6e09c83a2");
    public static final UUID STREAM_CHARACTERISTIC_UUID = UUID.fromString("ea780003-3325-4691-9022-3fa6e09c83a2");
    public static final UUID UART_CHARACTERISTIC_UUID = UUID.fromString("ea780004-3325-4691-9022-3fa6e09c83a2");

    public static final int OP_AUTH_CHALLENGE = 0x01;
    public static final int OP_AUTH_RESPONSE = 0x02;
    public static final int OP_SET_PASSWORD = 0x03;
    public static final int OP_CONNECTION_PARAMETERS = 0x04;
    public static final int OP_ALERT = 0x05;
    public static final int OP_READ_TIME = 0x06;
    public static final int OP_SET_TIME = 0x07;
    public static final int OP_CONNECTION_WATCHER = 0x08;
    public static final int OP_DEVICE_INFO = 0x10;
    public static final int OP_FIRMWARE_HEADER = 0x11;
    public static final int OP_READ_PROPERTY = 0x12;
    public static final int OP_WRITE_PROPERTY = 0x13;
    public static final int OP_SAVE = 0x14;
    public static final int OP_SETTINGS = 0x29;
    public static final int OP_DATA_LOG = 0x2B;
    public static final int OP_BLUFI_STATUS = 0x30;
    public static final int OP_FIRMWARE_START = 0x40;
    public static final int OP_FIRMWARE_BLOCK = 0x41;
    public static final int OP_FIRMWARE_FINISH = 0x42;
    public static final int OP_ANTENNA = 0x5A;

    public static final int PROPERTY_IBEACON = 0x01;
    public static final int PROPERTY_SBEACON_ID = 0x02;
    public static final int PROPERTY_EDDYSTONE_URL = 0x03;
    public static final int PROPERTY_EDDYSTONE_UID = 0x04;
    public static final int PROPERTY_GLOBAL = 0x05;
    public static final int PROPERTY_PAIRING_RSSI = 0x06;
    public static final int PROPERTY_SLEEP_TIMEOUT = 0x07;
    /**
     * Advanced settings of one advertisement type: this id plus the type.
     */
    public static final int PROPERTY_ADVANCED = 0x10;

    /**
     * Advertisement types, as RSPCommand and PROPERTY_ADVANCED name them.
     */
    public static final int ADVERTISEMENT_IBEACON = 0;
    public static final int ADVERTISEMENT_EDDYSTONE_UID = 1;
    public static final int ADVERTISEMENT_EDDYSTONE_URL = 2;
    public static final int ADVERTISEMENT_EDDYSTONE_TLM = 3;
    public static final int ADVERTISEMENT_SBEACON = 4;
    public static final int ADVERTISEMENT_SBEACON_V1 = 5;
    public static final int ADVERTISEMENT_MOTION = 6;
    public static final int ADVERTISEMENT_LIGHT = 7;
    public static final int ADVERTISEMENT_TYPES = 8;

    private BratavioServiceUUIDs() {
    }
}
