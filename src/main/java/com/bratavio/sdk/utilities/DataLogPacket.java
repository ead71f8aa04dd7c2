package com.bratavio.sdk.utilities;

import java.io.Serializable;

/**
 * One data-log block read from a beacon, with the beacon's clock at the time of reading so the
 * cloud can place the block's entries in time. ReadDataLog stores lists of these in an app file
 * (Java serialization); RemoteConditionMonitor uploads them as JSON under these field names.
 */
public class DataLogPacket implements Serializable {

    private static final long serialVersionUID = 1L;

    private byte[] data;
    private int index;
    private int startupIndex;
    private int beaconTime;
    private long timestamp;

    /**
     * @param data         the block's bytes
     * @param index        the block's index in the beacon's log
     * @param startupIndex the beacon's current startup (boot) index
     * @param beaconTime   the beacon's clock when the log was read
     * @param timestamp    the phone's clock when the log was read, in seconds since the epoch
     */
    public DataLogPacket(byte[] data, int index, int startupIndex, int beaconTime, long timestamp) {
        this.data = data;
        this.index = index;
        this.startupIndex = startupIndex;
        this.beaconTime = beaconTime;
        this.timestamp = timestamp;
    }
}
