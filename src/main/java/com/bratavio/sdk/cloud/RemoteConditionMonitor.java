/*
 * Reads a sensor beacon's data log over Bluetooth, saves it as an RCMQueue row in the local Sugar
 * ORM database and uploads every queued row to the cloud service. One instance drives one beacon.
 * startConditionMonitoring takes a partial wake lock, then either reads the log at once or
 * connects first, with a timer that retries stalled connects. processLogs saves the row and calls
 * the static syncCache, which all instances share through static counters and a single completion.
 * For each row, syncCache uploads the packets, fetches the beacon's metadata, appends a sync
 * record, writes it back and deletes the row. Static helpers also export the stored Datalog files
 * as JSON into the public Downloads folder.
 */
package com.bratavio.sdk.cloud;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.bratavio.sdk.beacons.BeaconConfiguration;
import com.bratavio.sdk.beacons.CommandCompletion;
import com.bratavio.sdk.beacons.ConfigurableBeacon;
import com.bratavio.sdk.beacons.ProgressListener;
import com.bratavio.sdk.beacons.SBeacon;
import com.bratavio.sdk.cloud.callbacks.RemoteConditionMonitoringCallback;
import com.bratavio.sdk.cloud.domain.CoolerUser;
import com.bratavio.sdk.cloud.domain.RCMQueue;
import com.bratavio.sdk.utilities.DataLogPacket;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.orm.SugarContext;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class RemoteConditionMonitor {

    private static final String TAG = RemoteConditionMonitor.class.getName();
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Permissions asked for by verifyStoragePermissions; REQUEST_EXTERNAL_STORAGE is the request
     * code sent with them, so the activity's result handler sees code 1.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private Context mContext;
    private long mProjectId;
    /**
     * Passed to SBeacon.connect; it stays null unless setPassword is called before
     * startConditionMonitoring.
     */
    private String mPassword;
    /**
     * Start of the run in whole seconds since the epoch; processLogs uses it as the sync date and
     * as the base for the sync duration.
     */
    private long mStartDate;
    private SBeacon mBeacon;
    private RemoteConditionMonitoringCallback mCallback;
    /**
     * Set by the connection timer when a connect stalls. The next onDisconnect consumes it and
     * connects again, instead of reporting an error and releasing the wake lock.
     */
    private boolean mReconnect = false;

    /**
     * Keeps the CPU running during the Bluetooth session; released once the log is read, or in
     * onDisconnect.
     */
    private PowerManager.WakeLock mWakeLock;
    private Timer connectTimer;

    public RemoteConditionMonitor(SBeacon beacon, long projectId) {
        mBeacon = beacon;
        mProjectId = projectId;
    }

    /**
     * Perform remote condition monitoring
     * @param context app context
     * @param callback to inform the state
     */
    public void startConditionMonitoring(Context context, RemoteConditionMonitoringCallback callback) {
        mCallback = callback;
        mContext = context;

        // Converted to seconds by truncation, e.g. 12,345 ms becomes 12 s.
        mStartDate = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

        // The Sugar database must be initialised before processLogs saves an RCMQueue. A context
        // already there (the app's, or an earlier run's) is kept: a new one would leave the
        // earlier database, which other threads may still be using, to be closed under them.
        try {
            SugarContext.getSugarContext();
        } catch (Exception e) {
            SugarContext.init(mContext);
        }

        acquireWakeLock();

        // An already connected beacon skips connect and its timer and reads the log straight away.
        if(mBeacon.getConnectionState() == ConfigurableBeacon.STATE_CONNECTED)
            readDataLog();
        else
            connect();
    }

    private void acquireWakeLock() {
        PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // No timeout is given, so the lock stays held until readDataLog or onDisconnect releases
        // it.
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RCMWakeLock");
        mWakeLock.acquire();
    }

    private void connect() {
        // The timer starts before connecting so that a connect stuck in STATE_CONNECTING is
        // retried; reaching readDataLog stops it.
        startConnectionTimer();

        mBeacon.connect(mContext, mPassword, new ConfigurableBeacon.ConfigurableBeaconListener() {
            @Override
            public void onConnect(BeaconConfiguration beaconConfiguration) {
                readDataLog();
            }

            @Override
            public void onStateChange(int state) {
                // Connection states are reported as progress steps with zero progress; readDataLog
                // later reports STATE_READING with fractional progress.
                mCallback.onProgress(state, 0);
            }

            @Override
            public void onDisconnect(int status) {
                // Every disconnect ends the current timer; a retry below starts a new one through
                // connect.
                stopConnectionTimer();

                if (mReconnect) {
                    // Cleared before reconnecting, so each timer-forced disconnect yields exactly
                    // one new connect.
                    mReconnect = false;
                    connect();
                    return;
                }
                
                // Only a disconnect whose status differs from STATE_DISCONNECTED is reported as
                // an error; an ordinary disconnect after readDataLog has already reported through
                // onComplete.
                if (status != BluetoothProfile.STATE_DISCONNECTED) {
                    mCallback.onComplete(new Error(mContext.getString(R.string.bzc_unexpected_disconnection), status));
                }

                // Releasing a lock that is not held throws, so isHeld is checked first.
                if(mWakeLock.isHeld())
                    mWakeLock.release();
            }

            @Override
            public void onFail(int error) {

            }

            @Override
            public void onWrite(BeaconConfiguration beaconConfiguration) {

            }
        });
    }

    private void readDataLog() {
        // Once connected the retry timer is not needed; on the direct path from
        // startConditionMonitoring there is no timer and this does nothing.
        stopConnectionTimer();

        mBeacon.readDataLog(new ProgressListener() {
            @Override
            public void onProgress(double progress) {
                mCallback.onProgress(ConfigurableBeacon.STATE_READING, progress);
            }
        }, new CommandCompletion() {
            @Override
            public void onComplete(Object result, int responseCode) {

                // Only a String result is treated as a log; anything else, including null, reports
                // bzc_rcm_error_read with the response code.
                if (result instanceof String)
                    processLogs((String) result);
                else
                    mCallback.onComplete(new Error(mContext.getString(R.string.bzc_rcm_error_read), responseCode));

                // Disconnects after either outcome and releases the wake lock, which on the direct
                // path no onDisconnect of this monitor would release.
                mBeacon.disconnect();
                if (mWakeLock.isHeld())
                    mWakeLock.release();
            }
        });
    }

    private void processLogs(String log) {
        // Elapsed seconds since the run began, e.g. a start of 100 s and a current time of 142 s
        // give 42 s.
        long syncDuration = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - mStartDate;
        String clientId = BluzoneClient.getInstance().getClientId(mContext);
        String sid = mBeacon.getIdentifier().toString();

        // The log is stored locally first, so a failed upload leaves it queued for any later
        // syncCache.
        RCMQueue queue = new RCMQueue(new Date(), sid, mProjectId, clientId, log);
        queue.setSyncDate(mStartDate);
        queue.setSyncDuration(syncDuration);
        queue.save();

        // The caller hears success as soon as the log is stored, before any upload. Upload results
        // go only to a syncCache completion, and that is null here.
        mCallback.onComplete(null);
        syncCache(mContext, null);
    }

    /**
     * Static state shared by every instance and every caller: the number of rows loaded, the
     * number finished (uploaded or failed), the code of the last failure, a busy flag, and the one
     * completion to report to.
     */
    private static int mSyncCount = 0;
    private static int mSyncIndex = 0;
    private static int sSyncErrorCode = 0;
    private static boolean mSyncInProgress = false;
    private static CommandCompletion sSyncCacheCompletion;
    /**
     * Uploads every queued RCMQueue row. Completion gets -1 when no user is signed in, 0 when the
     * queue is empty or every row was uploaded, and otherwise, once every row finished, the error
     * code of a failing request. A call made while a sync is running returns without ever calling
     * its completion.
     */
    public static void syncCache(Context context, CommandCompletion completion) {
        if (mSyncInProgress) {
            Logger.e(TAG, "syncing cache is already in progress");
            return;
        }

        mSyncInProgress = true;

        // getSugarContext throws when Sugar was never initialised, so a static caller without a
        // monitor instance initialises it here.
        try {
            SugarContext.getSugarContext();
        } catch (Exception e) {
            SugarContext.init(context);
        }

        List<RCMQueue> sensorData = RCMQueue.listAll(RCMQueue.class);
        mSyncCount = sensorData.size();
        mSyncIndex = 0;
        sSyncErrorCode = 0;

        // With no signed-in user the rows are left in place for a later call.
        if (User.getCurrentUser() == null) {
            mSyncInProgress = false;
            if (completion != null)
                completion.onComplete(null, -1);
            return;
        }
        if (mSyncCount == 0) {
            mSyncInProgress = false;
            if (completion != null)
                completion.onComplete(null, 0);
            return;
        }

        // Stored statically so the network callbacks, which outlive this call, can report to it.
        sSyncCacheCompletion = completion;

        // All uploads are enqueued at once, not one after another. Each success continues on its
        // own through getMetadata and updateMetadata, and mSyncIndex counts the rows that
        // finished.
        for (final RCMQueue queue: sensorData) {

            Logger.d(TAG, "syncing rcm data ts:" + queue.getTimestamp() + " sid: " + queue.getSid() + " fileName:" + queue.getFileName());

            // The row holds only a file name; the packets are read back from app storage when the
            // row is sent.
            RCMRequest request = getRequest(packetsForFile(context, queue.getFileName()), queue.getClientId(), queue.getSid());

            BluzoneClient.getInstance().getBluzoneService().uploadRCM(queue.getProjectId(), request).enqueue(new BluzoneCallback<ResponseBody>() {
                @Override
                void onSuccess(Response<ResponseBody> response) {
                    Logger.i(TAG, "synced rcm for " + queue.getSid());
                    getMetadata(queue);
                }

                @Override
                void onFail(Error error) {
                    Logger.i(TAG, error.toString());
                    // A failure finishes its row; requests for other rows that are already
                    // enqueued keep running, and the last row to finish reports.
                    syncRowFinished(null, error.getCode());
                }
            });
        }
    }

    /**
     * Reads the beacon's current metadata so that updateMetadata appends to its sync history
     * instead of replacing it.
     */
    private static void getMetadata(final RCMQueue queue) {
        if (queue == null) {
            mSyncInProgress = false;
            return;
        }

        BluzoneClient.getInstance().getBluzoneService().getMetadata(queue.getProjectId(), "beacon", queue.getSid()).enqueue(new BluzoneCallback<JsonObject>() {
            @Override
            void onSuccess(Response<JsonObject> response) {
                updateMetadata(response.body(), queue);
            }

            @Override
            void onFail(Error error) {
                Logger.i(TAG, error.toString());
                syncRowFinished(null, error.getCode());
            }
        });
    }

    /**
     * Appends one entry to the metadata's sync array and writes the whole object back. A missing
     * body or missing array starts a new one, e.g. {} becomes {"sync":[{"date":…,"duration":…}]}.
     */
    private static void updateMetadata(JsonObject meta, final RCMQueue queue) {

        if (meta == null)
            meta = new JsonObject();

        JsonArray sync;
        if (meta.getAsJsonArray("sync") != null)
            sync = meta.getAsJsonArray("sync");
        else
            sync = new JsonArray();


        JsonObject syncItem = new JsonObject();

        // The email is added only when a CoolerUser is stored, and it is taken from the first one
        // listed.
        if (CoolerUser.count(CoolerUser.class) > 0)
            syncItem.addProperty("email", CoolerUser.listAll(CoolerUser.class).get(0).getEmail());

        syncItem.addProperty("date", queue.getSyncDate());
        syncItem.addProperty("duration", queue.getSyncDuration());

        sync.add(syncItem);
        meta.add("sync", sync);

        BluzoneClient.getInstance().getBluzoneService().updateMetadata(queue.getProjectId(), "beacon", queue.getSid(), meta).enqueue(new BluzoneCallback<JsonObject>() {
            @Override
            void onSuccess(Response<JsonObject> response) {
                // The row is deleted only after the metadata is written, so a failure at any step
                // leaves it queued for the next sync.
                queue.delete();
                syncRowFinished(response.body(), 0);
            }

            @Override
            void onFail(Error error) {
                syncRowFinished(null, error.getCode());
            }
        });
    }

    /**
     * Completion fires when the finished count reaches the loaded count, e.g. 3 rows report after
     * the third finished, passing on the last response body, or the last failure's code if any
     * row failed. Only then is the busy flag cleared.
     */
    private static void syncRowFinished(Object body, int errorCode) {
        mSyncIndex ++;
        if (errorCode != 0)
            sSyncErrorCode = errorCode;
        if (mSyncIndex >= mSyncCount) {
            mSyncInProgress = false;
            if (sSyncCacheCompletion != null)
                sSyncCacheCompletion.onComplete(sSyncErrorCode == 0 ? body : null, sSyncErrorCode);
        }
    }


    /**
     * Disconnecting leads to onDisconnect, which stops the retry timer and releases the wake lock
     * unless a timer-forced retry is pending.
     */
    public void cancel() {
        mBeacon.disconnect();
    }

    /**
     * Lists app-private files whose names start with Datalog. Returns null when the directory
     * can't be listed and an empty array when no file matches.
     */
    public static String[] getFilesNames(Activity activity) {
        File files[] = activity.getApplicationContext().getFilesDir().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith("Datalog");
            }
        });
        if (files == null)
            return null;

        String[] names = new String[files.length];

        try {
            for (int i = 0; i < files.length; i++) {
                names[i] = files[i].getName();
            }

        } catch (Exception e) {

        }

        return names;
    }

    /**
     * Exports each Datalog file as JSON, named after the file plus .json, into public Downloads.
     * The client id is FORCED and there is no sensor id; writeJSONToFile skips files that were
     * already exported.
     */
    public static void writeStoredDataAsJSONToDownloads(Activity activity) {
        final File files[] = activity.getApplicationContext().getFilesDir().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith("Datalog");
            }
        });
        if (files == null)
            return;

        // The permission request is asynchronous, so the writes below go ahead in this same call
        // whether or not it is granted.
        verifyStoragePermissions(activity);

        try {

            for (File file: files) {
                RCMRequest request = getRequest(packetsForFile(activity.getApplicationContext(), file.getName()), "FORCED", null);
                Gson gson = new GsonBuilder().create();
                String json = gson.toJson(request);
                writeJSONToFile(activity.getApplicationContext(), json, file.getName() + ".json");
            }

        } catch (Exception e) {
            Logger.e(TAG, Log.getStackTraceString(e));
        }
    }

    private static void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    /**
     * Reads one serialized ArrayList of DataLogPacket from an app-private file. Any failure is
     * logged and yields an empty list, which getRequest turns into null.
     */
    private static List<DataLogPacket> packetsForFile(Context context, String fileName) {
        ArrayList<DataLogPacket> packets = new ArrayList<>();

        try {
            FileInputStream fis = context.openFileInput(fileName);
            ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(fis));
            packets = (ArrayList<DataLogPacket>) in.readObject();
        } catch (Exception e) {
            Logger.e(TAG, Log.getStackTraceString(e));
        }

        return packets;
    }

    private static void writeJSONToFile(Context context, String json, String fileName) {
        File path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS
        );
        File file = new File(path, fileName);

        // Never overwrites: an existing file with the same name makes the method return early.
        if (file.exists())
            return;

        try {

            // Creates Downloads if it is absent; the media scan after the write makes the file
            // visible to other apps.
            path.mkdirs();
            FileOutputStream out = new FileOutputStream(file);

            OutputStreamWriter outWriter = new OutputStreamWriter(out);
            outWriter.write(json);

            outWriter.close();
            out.close();

            MediaScannerConnection.scanFile(context, new String[] { file.toString() }, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                    Logger.i("ExternalStorage", "Scanned " + path + ":");
                    Logger.i("ExternalStorage", "-> uri=" + uri);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a null or empty packet list, so no request is built for a log that could
     * not be read.
     */
    private static RCMRequest getRequest(List<DataLogPacket> packets, String clientId, String sensorId) {
        if (packets == null || packets.size() == 0)
            return null;

        return new RCMRequest(clientId, sensorId, packets);
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    /**
     * Cancels any earlier timer first. The task runs every 10 seconds, the first time 10 seconds
     * after the connect, and acts only while the beacon is still in STATE_CONNECTING.
     */
    private void startConnectionTimer() {
        stopConnectionTimer();
        connectTimer = new Timer();
        connectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(mBeacon.getConnectionState() == ConfigurableBeacon.STATE_CONNECTING) {
                    Logger.i(TAG, "connection timer did fire");
                    // The flag is set before disconnecting so that onDisconnect reconnects instead
                    // of reporting an error.
                    mReconnect = true;
                    mBeacon.disconnect();
                }
            }
        }, TimeUnit.SECONDS.toMillis(10), TimeUnit.SECONDS.toMillis(10));
    }

    private void stopConnectionTimer() {
        if(connectTimer != null) {
            // cancel stops further runs and purge drops cancelled tasks; nulling the field makes
            // repeated calls do nothing.
            connectTimer.cancel();
            connectTimer.purge();
            connectTimer = null;
        }
    }

    /**
     * Request body for the upload and the JSON export; in the export, Gson writes the fields under
     * their names clientId, sid64 and packets.
     */
    static class RCMRequest {
        private String clientId;
        private String sid64;
        private List<DataLogPacket> packets;

        public RCMRequest(String clientId, String sid64, List<DataLogPacket> packets) {
            this.clientId = clientId;
            this.sid64 = sid64;
            this.packets = packets;
        }

        public String getClientId() {
            return clientId;
        }

        public void setClientId(String clientId) {
            this.clientId = clientId;
        }

        public String getSid64() {
            return sid64;
        }

        public void setSid64(String sid64) {
            this.sid64 = sid64;
        }

        public List<DataLogPacket> getPackets() {
            return packets;
        }

        public void setPackets(List<DataLogPacket> packets) {
            this.packets = packets;
        }
    }

}
