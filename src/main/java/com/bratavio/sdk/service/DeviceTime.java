package com.bratavio.sdk.service;

/**
 * The beacon's clock as read by DeviceTimeCommand: its time counter and how many times it has
 * started up, which together place the data log entries in time.
 */
class DeviceTime {

    private final int mBeaconTime;
    private final int mCurrentStartupIndex;

    DeviceTime(int beaconTime, int currentStartupIndex) {
        mBeaconTime = beaconTime;
        mCurrentStartupIndex = currentStartupIndex;
    }

    int getBeaconTime() {
        return mBeaconTime;
    }

    int getCurrentStartupIndex() {
        return mCurrentStartupIndex;
    }
}
