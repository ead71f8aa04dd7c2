/*
 * Connects to BeaconService through a bound Messenger, sends it start and stop commands, and turns
 * its replies into BeaconListener callbacks. IncomingHandler receives each reply, unpacks the
 * Beacon with beaconForMessage, and dispatches on msg.what to the found, change, lost and fail
 * handlers, which keep mBeacons as the record of known beacons. Binding is asynchronous: a
 * startScanning call made before the connection exists only sets mScanAfterServiceIsBound, and
 * onServiceConnected registers mMessenger with the service and then replays startScanning. The
 * filters in mFilters are AND-combined and decide which beacons reach the listener.
 */
package com.bratavio.sdk.beacons;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import com.bratavio.sdk.constants.Distance;
import com.bratavio.sdk.service.BeaconService;

import java.util.ArrayList;
import java.util.List;

public class BeaconManager
{

  static final String TAG = BeaconManager.class.getName();
  /**
   * mIsBound records only whether the bind request was accepted, mScanAfterServiceIsBound holds a
   * scan request waiting for the connection, and mScanning reflects the last start or stop send.
   */
  private boolean mIsBound, mScanAfterServiceIsBound, mScanning;
  private BeaconListener mBeaconListener;
  /**
   * Saved instances are matched by equals through contains and indexOf, so the listener keeps
   * getting the same object across updates.
   */
  private ArrayList<Beacon> mBeacons;
  private Context mContext;
  private Messenger mService = null;
  /**
   * Handed to the service as replyTo, so the service's replies are delivered to IncomingHandler on
   * the looper of the thread that built this manager.
   */
  private final Messenger mMessenger = new Messenger(new IncomingHandler());
  private ArrayList<Filter> mFilters;

  public BeaconManager(Context context, BeaconListener listener) {
    mService = null;
    mFilters = new ArrayList<Filter>();
    mBeacons = new ArrayList<Beacon>();
    mContext = context.getApplicationContext();
    mBeaconListener = listener;
  }

  public void startScanning() {
    if (mIsBound == false) {
      this.bindService();
    }

    // mService is set only in onServiceConnected, so until that callback runs the request is
    // deferred through the flag instead of being sent.
    if (mService != null) {
      Message message = Message.obtain(null, BeaconService.START_SCAN);
      try {
        mService.send(message);
        mScanning = true;
      } catch (RemoteException e) {
        mScanning = false;
      }
    } else { // If the service is not bound yet, flag service that we want to scan
      mScanAfterServiceIsBound = true;
    }
  }

  public void stopScanning() {
    // A scan still waiting for the connection is dropped. While there is no connection nothing is
    // sent and mScanning keeps its old value.
    mScanAfterServiceIsBound = false;
    if (mService != null) {
      try {
        Message message = Message.obtain(null, BeaconService.STOP_SCAN);
        mService.send(message);
        mScanning = false;
      } catch (RemoteException e) {
      }
    }
  }

  private void bindService() {
    mIsBound = mContext.bindService(new Intent(mContext, BeaconService.class), mConnection,
                                    Context.BIND_AUTO_CREATE);
  }

  public void unbindService() {
    try {
      if (mService != null) {
        // Unregisters this client, as the service may outlive this binding and would list it
        // twice once it binds again
        Message msg = Message.obtain(null, BeaconService.UNREGISTER_CLIENT);
        msg.replyTo = mMessenger;
        mService.send(msg);
      }
      if (mIsBound == true) {
        mContext.unbindService(mConnection);
      }
      // No disconnect callback follows an unbind, so the next startScanning binds again.
      mIsBound = false;
      mService = null;

      // Runs even when the service was never bound.
      mContext.stopService(new Intent(mContext, BeaconService.class));
    } catch (Exception e) {
      Log.e(TAG, Log.getStackTraceString(e));
    }
  }

  private void handleOnBeaconFound(Beacon beacon) {

    if (beacon == null) return;
    // Non-SBeacon instances are dropped here, so the change path cannot add them either.
    if (!(beacon instanceof SBeacon)) // only SBeacons are handled
      return;

    // get saved beacon
    if (mBeacons.contains(beacon)) {
      // The stored instance replaces the incoming one so that its notified flag carries over; a
      // beacon is stored even when the filters then reject it.
      beacon = mBeacons.get(mBeacons.indexOf(beacon));
    } else {
      mBeacons.add(beacon);
    }

    if (!beaconIsFiltered(beacon))
      return;

    // The notified flag makes onFound fire once per stored instance: a second found message for an
    // equal beacon reaches the stored copy, which is already marked, and gets no callback.
    if (beacon.isNotified() == false) {
      beacon.setNotified(true);
      mBeaconListener.onFound(beacon);
    }
  }

  private void handleOnBeaconLost(Beacon beacon) {

    if (beacon == null) return;

    // Removal is by equals, and onLost fires even for a beacon that was never stored or never
    // reported as found.
    mBeacons.remove(beacon);
    mBeaconListener.onLost(beacon);
  }

  private void handleOnBeaconChange(Beacon beacon) {

    if (beacon == null) return;

    if (!beaconIsFiltered(beacon))
      return;

    int index = mBeacons.indexOf(beacon);

    // An unknown beacon goes through the found path, and no onChange is sent for that message.
    if (index < 0) { // If the beacon was NOT stored in saved list of beacons
      handleOnBeaconFound(beacon);
      return;
    }

    Beacon beaconInList = mBeacons.get(index);

    // Update values
    beaconInList.setRSSI(beacon.getRSSI());
    beaconInList.setLastSeen(beacon.getLastSeen());
    beaconInList.updateProperties(beacon.mScanData);

    // A stored beacon that passed no filter earlier is reported through onFound first, so the
    // listener always sees onFound before the first onChange for it.
    if (beaconInList.isNotified() == false)
      handleOnBeaconFound(beaconInList);

    mBeaconListener.onChange(beaconInList, beaconInList.getDistance());
  }

  private void handleOnFail(int errorCode) {
    mBeaconListener.onScanningFail(errorCode);
  }

  private Beacon beaconForMessage(Message msg) {
    // Unparceling needs the SDK's class loader to rebuild Beacon subclasses from the bundle.
    msg.getData().setClassLoader(getClass().getClassLoader());
    Parcelable rawBeacon = msg.getData().getParcelable("Beacon");
    Beacon beacon = null;

    if (rawBeacon instanceof SBeacon) { // sbeacon
      beacon = (SBeacon) rawBeacon;
    }

    if (rawBeacon instanceof Beacon) { // any other beacon
      beacon = (Beacon) rawBeacon;
    }

    // Rejected beacons come back as null, and each beacon handler returns on null, so such
    // messages raise no callback. A stored beacon's lost message passes, so a beacon that a filter
    // added since rejects still leaves mBeacons and is reported lost.
    if (!beaconIsFiltered(beacon) && !(msg.what == BeaconService.ON_LOST && mBeacons.contains(beacon)))
      return null;

    return beacon;
  }

  class IncomingHandler extends Handler
  {

    @Override
    public void handleMessage(Message msg) {
      Beacon beacon;
      beacon = beaconForMessage(msg);

      switch (msg.what) {
      case BeaconService.ON_FOUND:
        handleOnBeaconFound(beacon);
        break;

      case BeaconService.ON_DISTANCE_CHANGE:
        handleOnBeaconChange(beacon);
        break;

      case BeaconService.ON_LOST:
        handleOnBeaconLost(beacon);
        break;

      case BeaconService.ON_FAIL:
        handleOnFail(msg.arg1);
        break;
      default:
        super.handleMessage(msg);
      }
    }
  };

  /**
   * Check if service is currently scanning
   * 
   * @return true if scanning, false if not
   */
  public boolean isScanning() {
    // Reflects the last send attempt, not a confirmation from the service.
    return mScanning;
  }

  @Override
  protected void finalize() throws Throwable {
    mContext.unbindService(mConnection);
    super.finalize();
  }

  private ServiceConnection mConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder service) {
      mService = new Messenger(service);
      try {
        Message msg = Message.obtain(null, BeaconService.REGISTER_CLIENT);
        msg.replyTo = mMessenger;
        mService.send(msg);

        // If service asked to scan, scan
        if (mScanAfterServiceIsBound == true) {
          // The flag is cleared before the replay so that the deferred scan runs only once.
          mScanAfterServiceIsBound = false;
          startScanning();
        }
      } catch (RemoteException e) {
        Log.e(TAG, e.getMessage());
      }
    }

    public void onServiceDisconnected(ComponentName className) {
      // mIsBound stays true, so later startScanning calls do not rebind; they set the deferred
      // flag, and the scan is replayed if onServiceConnected runs again.
      mService = null;
    }
  };

  /** BEACON FILTERS */

  /**
   * Add an {@link Filter} to the filter list.
   * 
   * @param filter the Filter to add
   */
  public void addFilter(Filter filter) {
    mFilters.add(filter);
  }

  /**
   * Remove an {@link Filter} from the filter list.
   * 
   * @param filter the Filter to remove
   */
  public void removeFilter(Filter filter) {
    mFilters.remove(filter);
  }

  /** Remove all {@link Filter}s from the filter list. */
  public void removeAllFilters() {
    mFilters.clear();
  }

  /**
   * Tests whether a beacon should be filtered or not according to the current {@link Filter}.
   * 
   * @param b the {@link Beacon} to filter
   * @return true if the beacon is being filtered, false if not
   */
  public boolean beaconIsFiltered(Beacon b) {
    // Starts at true, so with no filters every beacon passes; each filter is ANDed in, so one
    // filter returning false rejects the beacon.
    boolean filtered = true;
    for (Filter f : mFilters) {
      filtered &= f.filteredBeacon(b);
    }
    return filtered;
  }

  /**
   * Get the list of {@link Beacon}s currently in range filtered according to the current {@link Filter}s in effect.
   * 
   * @return the current beacons in range
   */
  public List<Beacon> getBeacons() {
    // With no filters this returns the mBeacons list itself; otherwise each filter's output is
    // passed to the next.
    List<Beacon> filteredSignals = mBeacons;

    for (Filter f : mFilters) {
      filteredSignals = f.filteredBeacons(filteredSignals);
    }

    return filteredSignals;
  }

  public interface BeaconListener
  {

    void onFound(Beacon beacon);

    void onChange(Beacon beacon, Distance distance);

    void onLost(Beacon beacon);

    void onScanningFail(int code);

  }

}
