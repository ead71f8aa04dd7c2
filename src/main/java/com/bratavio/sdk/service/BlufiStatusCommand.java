/*
 * Sends the blufi status request as a command whose reply is read back, and turns that reply into
 * a BlufiConfig. execute writes the request unless the base Command has already completed.
 * onCharacteristicRead checks the GATT status and the echoed opcode, then parses the little-endian
 * body in a fixed field order. Any missing, mismatched or short reply ends in 60024.
 */
package com.bratavio.sdk.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.bratavio.sdk.beacons.BlufiConfig;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Reads a blufi's Wi-Fi configuration and status counters and completes with a BlufiConfig
 * (60024 for a malformed reply). The reply layout is described in BratavioServiceUUIDs.
 */
class BlufiStatusCommand extends Command {

    @Override
    int commandCode() {
        return BeaconService.BLUFI_CFG;
    }

    @Override
    public void execute(BluetoothGatt gatt) {
        super.execute(gatt);
        // super.execute can already mark the command completed, and then no request frame is
        // written.
        if (completed) {
            return;
        }

        writeReadCommand(BratavioServiceUUIDs.OP_BLUFI_STATUS, null);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = decryptCharacteristicValue(characteristic);

        if (status != BluetoothGatt.GATT_SUCCESS) {
            failCommand(status);
            return;
        }

        BlufiConfig config = null;
        // Parsing starts after the echoed opcode byte. A reply carrying another opcode is treated
        // like a malformed one.
        if (value != null && value.length > 0 && value[0] == BratavioServiceUUIDs.OP_BLUFI_STATUS) {
            try {
                config = parse(ByteBuffer.wrap(value, 1, value.length - 1).order(ByteOrder.LITTLE_ENDIAN));
            } catch (Exception e) {
                Logger.e(TAG, "malformed blufi status: " + e);
            }
        }

        if (config == null) {
            failCommand(60024);
        } else {
            complete(config, status);
        }
    }

    private static BlufiConfig parse(ByteBuffer buffer) throws Exception {
        BlufiConfig config = new BlufiConfig();
        // The masks read the fields as unsigned: bytes FF FF give -1 from getShort and 65535 after
        // the mask.
        config.setBleRevision(buffer.getShort() & 0xFFFF);
        config.setBleHwRevision(buffer.get() & 0xFF);
        config.setWifiRevision(buffer.getShort() & 0xFFFF);
        config.setState(buffer.get() & 0xFF);
        config.setServerStatus(buffer.get() & 0xFF);
        // RSSI values stay signed, so the byte 0xC4 is stored as -60.
        config.setMgmtRSSI(buffer.get());
        config.setDataRSSI(buffer.get());
        config.setIpAddress(address(buffer));
        config.setGateway(address(buffer));
        config.setSubnet(address(buffer));
        config.setDns(address(buffer));
        // The long mask keeps a uint32 positive: 0xFFFFFFFF becomes 4294967295 rather than -1.
        config.setSentPackets(buffer.getInt() & 0xFFFFFFFFL);
        config.setReceivedPackets(buffer.getInt() & 0xFFFFFFFFL);
        config.setSuccessCounter(buffer.getShort() & 0xFFFF);
        config.setFailureCounter(buffer.getShort() & 0xFFFF);
        config.setSSID(string(buffer));
        config.setServerAddress(string(buffer));
        config.setServerType(string(buffer));
        config.setMacAddress(string(buffer));
        config.setSent(string(buffer));
        config.setReceived(string(buffer));
        return config;
    }

    /**
     * The address is always exactly 4 bytes, so getByAddress returns an IPv4 address and never
     * rejects the length.
     */
    private static InetAddress address(ByteBuffer buffer) throws Exception {
        byte[] address = new byte[4];
        buffer.get(address);
        return InetAddress.getByAddress(address);
    }

    private static String string(ByteBuffer buffer) {
        // A one-byte length prefix, read unsigned, so a string can hold at most 255 bytes.
        byte[] text = new byte[buffer.get() & 0xFF];
        buffer.get(text);
        return new String(text, StandardCharsets.UTF_8);
    }
}
