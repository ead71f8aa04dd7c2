package com.bratavio.sdk.beacons;

/**
 * Receives each chunk of data that the beacon sends on its UART lines while a UART read is active.
 */
public interface UartReadCallback {
    void onDataRecieved(byte[] data);
}
