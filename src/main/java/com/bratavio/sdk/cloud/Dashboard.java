/*
 * Holds the summary counts that getDashboard returns for one project. The totals cover devices,
 * blufis and beacons, each split into active, inactive and violation figures, with a parallel set
 * of View counts. There is no constructor or setter, so every value comes from deserializing the
 * response into the private fields. A key missing from the response leaves its count at 0 and type
 * at null.
 */
package com.bratavio.sdk.cloud;

public class Dashboard {

    private int totalDevices;
    private String type;
    private int totalBlufis;
    private int totalBeacons;
    private int totalActive;
    private int totalActiveBlufis;
    private int totalActiveBeacons;
    private int totalInactive;
    private int totalInactiveBlufis;
    private int totalInactiveBeacons;
    private int totalViolations;
    private int totalViolationsBlufi;
    private int totalViolationsBeacons;
    /**
     * The totalView fields repeat the same active, inactive, violations and devices breakdown as a
     * separate group; nothing here ties them to the plain totals.
     */
    private int totalViewActive;
    private int totalViewActiveBlufi;
    private int totalViewActiveBeacons;
    private int totalViewInactive;
    private int totalViewInactiveBlufi;
    /**
     * Unlike its neighbours, this name ends in singular Beacon, and its getter follows the same
     * spelling.
     */
    private int totalViewInactiveBeacon;
    private int totalViewViolations;
    private int totalViewViolationsBlufi;
    private int totalViewViolationsBeacons;
    private int totalViewDevices;
    private int totalViewDevicesBlufi;
    private int totalViewDevicesBeacons;
    /**
     * The totalViolating counts sit beside the totalViolations counts, and both are stored exactly
     * as received, without cross-checks.
     */
    private int totalViolatingBeacons;
    private int totalViolatingBlufis;
    /**
     * Stored as a primitive long, so an absent value reads as 0 rather than null.
     */
    private long projectId;

    public long getProjectId() {
        return projectId;
    }

    public String getType() {
        return type;
    }

    public int getTotalDevices() {
        return totalDevices;
    }

    public int getTotalBlufis() {
        return totalBlufis;
    }

    public int getTotalBeacons() {
        return totalBeacons;
    }

    public int getTotalActive() {
        return totalActive;
    }

    public int getTotalActiveBlufis() { return totalActiveBlufis; }

    public int getTotalActiveBeacons() {
        return totalActiveBeacons;
    }

    public int getTotalInactive() {
        return totalInactive;
    }

    public int getTotalInactiveBlufis() {
        return totalInactiveBlufis;
    }

    public int getTotalInactiveBeacons() {
        return totalInactiveBeacons;
    }

    public int getTotalViolations() {
        return totalViolations;
    }

    public int getTotalViolationsBlufi() {
        return totalViolationsBlufi;
    }

    public int getTotalViolationsBeacons() {
        return totalViolationsBeacons;
    }

    public int getTotalViewActive() {
        return totalViewActive;
    }

    public int getTotalViewActiveBlufi() {
        return totalViewActiveBlufi;
    }

    public int getTotalViewActiveBeacons() {
        return totalViewActiveBeacons;
    }

    public int getTotalViewInactive() {
        return totalViewInactive;
    }

    public int getTotalViewInactiveBlufi() {
        return totalViewInactiveBlufi;
    }

    public int getTotalViewInactiveBeacon() {
        return totalViewInactiveBeacon;
    }

    public int getTotalViewViolations() {
        return totalViewViolations;
    }

    public int getTotalViewViolationsBlufi() {
        return totalViewViolationsBlufi;
    }

    public int getTotalViewViolationsBeacons() {
        return totalViewViolationsBeacons;
    }

    public int getTotalViewDevices() {
        return totalViewDevices;
    }

    public int getTotalViewDevicesBlufi() {
        return totalViewDevicesBlufi;
    }

    public int getTotalViewDevicesBeacons() {
        return totalViewDevicesBeacons;
    }

    public int getTotalViolatingBeacons() {
        return totalViolatingBeacons;
    }

    public int getTotalViolatingBlufis() {
        return totalViolatingBlufis;
    }
}
