package com.bratavio.bluzone.Utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bratavio.sdk.beacons.Beacon;
import com.bratavio.sdk.beacons.BeaconManager;
import com.bratavio.sdk.beacons.Blufi;
import com.bratavio.sdk.beacons.SBeacon;
import com.bratavio.sdk.constants.Distance;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * One SDK BeaconManager for the whole app. It keeps the devices found so far, blufis apart from
 * other beacons, so a screen can list them before its first callback, and hands the scan events
 * to the one listener that the visible screen sets, always on the main thread.
 */
public class BeaconManagerSingleton implements BeaconManager.BeaconListener {

    public interface BeaconListener {
        void onFound(SBeacon beacon);

        void onLost(SBeacon beacon);

        void onChange(SBeacon beacon);

        void onScanningFail(int error);
    }

    /**
     * Orders by path loss, the drop from the advertised power to the received strength, smallest
     * (nearest) first. Like BeaconAdapter, a positive advertised power is read as negative.
     */
    public static final Comparator<SBeacon> PathLossComparator = new Comparator<SBeacon>() {
        @Override
        public int compare(SBeacon a, SBeacon b) {
            return Integer.compare(pathLoss(a), pathLoss(b));
        }

        private int pathLoss(SBeacon beacon) {
            return -Math.abs(beacon.getTransmissionPower()) - beacon.getRSSI();
        }
    };

    private static BeaconManagerSingleton sInstance;

    private final BeaconManager mBeaconManager;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<Blufi> mBlufis = new ArrayList<>();
    private final ArrayList<SBeacon> mBeacons = new ArrayList<>();
    private BeaconListener mListener;

    private BeaconManagerSingleton(Context context) {
        mBeaconManager = new BeaconManager(context.getApplicationContext(), this);
    }

    public static synchronized BeaconManagerSingleton getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BeaconManagerSingleton(context);
        }
        return sInstance;
    }

    public void startScanning() {
        mBeaconManager.startScanning();
    }

    public void stopScanning() {
        mBeaconManager.stopScanning();
    }

    public boolean isScanning() {
        return mBeaconManager.isScanning();
    }

    /**
     * Replaces the previous listener; null stops the callbacks.
     */
    public void setListener(BeaconListener listener) {
        mListener = listener;
    }

    /**
     * The non-blufi beacons found so far, as a copy.
     */
    public List<SBeacon> getBeacons() {
        return new ArrayList<>(mBeacons);
    }

    public List<Blufi> getBlufis() {
        return new ArrayList<>(mBlufis);
    }

    /**
     * The found device (blufi or beacon) whose decimal identifier is id, or null.
     */
    public SBeacon getBeaconByID(String id) {
        ArrayList<SBeacon> all = new ArrayList<SBeacon>(mBlufis);
        all.addAll(mBeacons);
        for (SBeacon beacon : all) {
            if (beacon.getIdentifier().toString().equalsIgnoreCase(id)) {
                return beacon;
            }
        }
        return null;
    }

    private void onMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mMainHandler.post(runnable);
        }
    }

    @Override
    public void onFound(final Beacon beacon) {
        if (!(beacon instanceof SBeacon)) return;
        onMainThread(new Runnable() {
            @Override
            public void run() {
                if (beacon instanceof Blufi) {
                    if (!mBlufis.contains(beacon)) mBlufis.add((Blufi) beacon);
                } else if (!mBeacons.contains(beacon)) {
                    mBeacons.add((SBeacon) beacon);
                }
                if (mListener != null) mListener.onFound((SBeacon) beacon);
            }
        });
    }

    @Override
    public void onChange(final Beacon beacon, Distance distance) {
        if (!(beacon instanceof SBeacon)) return;
        onMainThread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) mListener.onChange((SBeacon) beacon);
            }
        });
    }

    @Override
    public void onLost(final Beacon beacon) {
        if (!(beacon instanceof SBeacon)) return;
        onMainThread(new Runnable() {
            @Override
            public void run() {
                mBlufis.remove(beacon);
                mBeacons.remove(beacon);
                if (mListener != null) mListener.onLost((SBeacon) beacon);
            }
        });
    }

    @Override
    public void onScanningFail(final int code) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) mListener.onScanningFail(code);
            }
        });
    }
}
