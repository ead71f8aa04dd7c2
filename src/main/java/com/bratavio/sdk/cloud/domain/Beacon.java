/*
 * A beacon as the cloud holds it: the Device fields plus its configuration. Like Blufi, refresh
 * and save merge the server's answer into this instance and hand this instance back.
 */
package com.bratavio.sdk.cloud.domain;

import android.os.Parcel;

import com.bratavio.sdk.cloud.Device;
import com.bratavio.sdk.cloud.Error;
import com.bratavio.sdk.cloud.callbacks.BeaconCallback;
import com.orm.dsl.Ignore;

public class Beacon extends Device {
    @Ignore
    private BeaconConfiguration configuration;

    public Beacon() {
    }

    public BeaconConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Looks the beacon up by device id in the current user's current project.
     */
    public static void getBeacon(String deviceId, BeaconCallback completion) {
        Device.getBeacon(deviceId, completion);
    }

    /**
     * The strength at which the blufis hear this beacon; see Device.getBlufiSignalStrength.
     */
    @Override
    public void getBlufiSignalStrength(SignalCallback callback) {
        super.getBlufiSignalStrength(callback);
    }

    public interface SignalCallback {
        void onComplete(int signal, Error error);
    }

    /**
     * Device's fields, then the configuration; the argument must be a Beacon.
     */
    @Override
    protected void updateProperties(Device device) {
        super.updateProperties(device);
        this.configuration = ((Beacon) device).getConfiguration();
    }

    @Override
    public void refresh(final DeviceCompletion callback) {
        getBeacon(getDeviceId(), new BeaconCallback() {
            @Override
            public void onComplete(Beacon updated, Error error) {
                if (error == null) {
                    updateProperties(updated);
                    callback.onComplete(Beacon.this, null);
                } else {
                    callback.onComplete(null, error);
                }
            }
        });
    }

    @Override
    public void save(final DeviceCompletion callback) {
        saveBeacon(new BeaconCallback() {
            @Override
            public void onComplete(Beacon saved, Error error) {
                if (error == null) {
                    updateProperties(saved);
                    callback.onComplete(Beacon.this, null);
                } else {
                    callback.onComplete(null, error);
                }
            }
        });
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(configuration, flags);
    }

    protected Beacon(Parcel in) {
        super(in);
        configuration = in.readParcelable(BeaconConfiguration.class.getClassLoader());
    }

    public static final Creator<Beacon> CREATOR = new Creator<Beacon>() {
        @Override
        public Beacon createFromParcel(Parcel in) {
            return new Beacon(in);
        }

        @Override
        public Beacon[] newArray(int size) {
            return new Beacon[size];
        }
    };
}
