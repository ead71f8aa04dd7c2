package com.bratavio.sdk.cloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.bratavio.sdk.cloud.callbacks.BeaconCallback;
import com.bratavio.sdk.cloud.callbacks.MetadataCallback;
import com.bratavio.sdk.cloud.domain.Beacon;
import com.google.gson.JsonObject;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.dsl.Unique;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Used to manage and store information about a device.
 */
@SuppressWarnings({"WeakerAccess", "unused", "SameParameterValue"})
public class Device extends SugarRecord implements Parcelable {
    
    // deviceId is the unique column of the stored table. Fields marked @Ignore below are not
    // stored, but they are still written to the Parcel.
    @Unique
    String deviceId;
    private long projectId;
    private String status;
    private String name;
    private String notes;
    private double latitude;
    private double longitude;
    private double altitude;
    private int locationId;
    private String templateId;
    private Date dateCreated;
    private Date dateUpdated;
    private Date dateProvisioned;
    private String macAddress;
    private int totalViolations;
    // Not stored by Sugar ORM. The value lasts only as long as the object and any Parcel made from
    // it.
    @Ignore
    private BLEFirmware bleFirmware;
    private String selfieUrl;
    private HashMap<String, String> selfie;
    private boolean assetTrackable;
    private String configType;
    @Ignore
    private DeviceIdentifier deviceType;
    @Ignore
    private List<Tag> tags;
    private String managerType;
    @Ignore
    private Bitmap mSelfie;

    public Device() {
    }

    /**
     * @return Map of selfie Image URLs
     */
    public HashMap<String, String> getSelfie() {
        return selfie;
    }

    /**
     * Set the name of the device.
     * @param name The new name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return The name of the device
     */
    public String getName() {
        return name;
    }

    /**
     * @return Device ID used to reference this beacon on the server.
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * @param deviceId The new Id of the device.
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * @return The project ID this device is associated with.
     */
    public long getProjectId() {
        return projectId;
    }

    /**
     * @param projectId Project ID to be associated with
     */
    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    /**
     * @return The status of the device
     */
    public String getStatus() {
        return status;
    }

    /**
     * @param status The New status of the device.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * @return Notes attached to the device.
     */
    public String getNotes() {
        return notes;
    }

    /**
     * @param notes New notes to attach to the device.
     */
    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * @return The latitude value this device is set to.
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * @param latitude The new latitude value to associate with the device.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * @return The longitude value this device is set to.
     */
    public double getLongitude() {
        return longitude;
    }


    /**
     * @param longitude The new longitude value to associate with the device.
     */
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * @return The altitude value this device is set to.
     */
    public double getAltitude() {
        return altitude;
    }


    /**
     * @param altitude The new altitude value to associate with the device.
     */
    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    /**
     * @return The location ID associated with this beacon.
     */
    public int getLocationId() {
        return locationId;
    }

    /**
     * @param locationId Location ID to associate with the device.
     */
    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    /**
     * @return The template ID of the assigned template if it exists.
     */
    public String getTemplateId() {
        return templateId;
    }

    /**
     * @param templateId Device Template ID to associate with the device.
     */
    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    /**
     * @return The date that the beacon was created.
     */
    public Date getDateCreated() {
        return dateCreated;
    }

    /**
     * @param dateCreated Date that the beacon was created.
     */
    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    /**
     * @return The date that the beacon was updated.
     */
    public Date getDateUpdated() {
        return dateUpdated;
    }

    /**
     * @param dateUpdated Date that the beacon was updated.
     */
    public void setDateUpdated(Date dateUpdated) {
        this.dateUpdated = dateUpdated;
    }

    /**
     * @return The date that the beacon was provisioned.
     */
    public Date getDateProvisioned() {
        return dateProvisioned;
    }

    /**
     * @param dateProvisioned Set the date that the beacon was provisioned.
     */
    public void setDateProvisioned(Date dateProvisioned) {
        this.dateProvisioned = dateProvisioned;
    }

    /**
     * @return The MAC address of the device
     */
    public String getMacAddress() {
        return macAddress;
    }

    /**
     * @param macAddress Set the new MAC address of the device
     */
    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * @return Total number of violations that have been seen by this device.
     */
    public int getTotalViolations() {
        return totalViolations;
    }

    /**
     * @param totalViolations The new total number of violations that have been seen by this device.
     */
    public void setTotalViolations(int totalViolations) {
        this.totalViolations = totalViolations;
    }

    /**
     * @return Whether or not this device is being used in asset tracking.
     */
    public boolean isAssetTrackable() {
        return assetTrackable;
    }

    /**
     * @param assetTrackable Whether or not this device is being used in asset tracking.
     */
    public void setAssetTrackable(boolean assetTrackable) {
        this.assetTrackable = assetTrackable;
    }

    /**
     * @return The tags associated with this device if there are records.
     */
    public List<Tag> getTags() {
        return tags;
    }

    /**
     * @return The type of device identifier this device is. Can be used for finding additional details.
     */
    public DeviceIdentifier getDeviceIdentifier() {
        return deviceType;
    }

    /**
     * @param tags The new tags to associate with this device.
     */
    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    /**
     * @return The configuration type used to talk to the device.
     */
    public String getConfigType() {
        return configType;
    }

    /**
     * @return The type of device
     */
    public String getManagerType() {
        return managerType;
    }

    /**
     * @param managerType The type of device.
     */
    public void setManagerType(String managerType) {
        this.managerType = managerType;
    }

    /**
     * @return The firmware details of the device
     */
    public BLEFirmware getBleFirmware() {
        return bleFirmware;
    }

    /**
     * @param bleFirmware New firmware to set
     */
    public void setBleFirmware(BLEFirmware bleFirmware) {
        this.bleFirmware = bleFirmware;
    }


    /**
     * @return The link to the selfie image to download
     */
    public String getSelfieUrl() {
        // A directly set selfieUrl wins over the map. The map's "url" entry is the fallback, and
        // null comes back when neither holds one.
        if (selfieUrl != null)
            return selfieUrl;

        if (selfie != null)
            return selfie.get("url");

        return null;
    }

    /**
     * @param callback getMetadata(JsonObject, Error) Callback
     */
    public void getMetadata(final MetadataCallback callback) {

        // projectId, deviceType() and deviceId all go into the request, so all three must be set
        // first. The callback gets either the body or the error, never both.
        BluzoneClient.getInstance().getBluzoneService().getMetadata(getProjectId(), deviceType(), getDeviceId()).enqueue(new BluzoneCallback<JsonObject>() {
            @Override
            void onSuccess(Response<JsonObject> response) {
                callback.onComplete(response.body(), null);
            }

            @Override
            void onFail(Error error) {
                callback.onComplete(null, error);
            }
        });

    }

    /**
     * @param metadata    JsonObject of new metadata to associate
     * @param callback updateMetadata(JsonObject, Error) Callback
     */
    public void updateMetadata(JsonObject metadata, final MetadataCallback callback) {

        // The reply body goes to the callback. This object's fields are not changed by it.
        BluzoneClient.getInstance().getBluzoneService().updateMetadata(getProjectId(), deviceType(), getDeviceId(), metadata).enqueue(new BluzoneCallback<JsonObject>() {
            @Override
            void onSuccess(Response<JsonObject> response) {
                callback.onComplete(response.body(), null);
            }

            @Override
            void onFail(Error error) {
                callback.onComplete(null, error);
            }
        });

    }

    // Precondition: this must be a Blufi. The cast throws ClassCastException on a plain Device or
    // a Beacon.
    protected void saveBlufi(final Blufi.BlufiCallback callback) {
        BluzoneClient.getInstance().getBluzoneService().updateBlufi(((Blufi) this).getSid64(), this).enqueue(new BluzoneCallback<Blufi>() {
            @Override
            void onSuccess(Response<Blufi> response) {
                callback.onComplete(response.body(), null);
            }

            @Override
            void onFail(Error error) {
                callback.onComplete(null, error);
            }
        });
    }

    /**
     * Save a Beacon
     *
     * @param callback getBeacon(Beacon, Error) Callback
     */
    protected void saveBeacon(final BeaconCallback callback) {
        // The server's reply arrives as a separate Beacon object. This instance is not updated
        // from it.
        BluzoneClient.getInstance().getBluzoneService().updateBeacon(getDeviceId(), this).enqueue(new BluzoneCallback<Beacon>() {
            @Override
            void onSuccess(Response<Beacon> response) {
                callback.onComplete(response.body(), null);
            }

            @Override
            void onFail(Error error) {
                callback.onComplete(null, error);
            }
        });
    }

    // Copies only these nine fields. deviceId, projectId, notes, tags, selfie data and the rest
    // keep their current values. existingDevice must not be null.
    protected void updateProperties(Device existingDevice) {
        setName(existingDevice.getName());
        setLocationId(existingDevice.getLocationId());
        setLatitude(existingDevice.getLatitude());
        setLongitude(existingDevice.getLongitude());
        setAltitude(existingDevice.getAltitude());
        setDateUpdated(existingDevice.getDateUpdated());
        setStatus(existingDevice.getStatus());
        setBleFirmware(existingDevice.getBleFirmware());
        setAssetTrackable(existingDevice.isAssetTrackable());
    }

    // Any instance that is not a Beacon, including a plain Device, maps to "blufi". The result
    // selects the endpoint for metadata, scan data, delete and selfie calls.
    private String deviceType() {
        if (this instanceof Beacon) {
            return "beacon";
        } else {
            return "blufi";
        }
    }

    // Looks the beacon up in the current user's current project, so a user with a selected project
    // must exist.
    protected static void getBeacon(String macAddress, final BeaconCallback callback) {

        BluzoneClient.getInstance().getBluzoneService().getBeacon(User.getCurrentUser().getCurrentProject().getProjectId(), macAddress).enqueue(new BluzoneCallback<Beacon>() {
            @Override
            void onSuccess(Response<Beacon> response) {
                callback.onComplete(response.body(), null);
            }

            @Override
            void onFail(Error error) {
                callback.onComplete(null, error);
            }
        });

    }

    protected static void getBlufi(String macAddress, final Blufi.BlufiCallback callback) {

        // The project-scoped Call is built first and replaced below for longer identifiers.
        // Retrofit sends nothing until enqueue, so a discarded Call makes no request. macAddress
        // must not be null.
        Call<Blufi> blufiCall = BluzoneClient.getInstance().getBluzoneService().getBlufi(User.getCurrentUser().getCurrentProject().getProjectId(), macAddress);

        // Identifiers longer than 6 characters are looked up as provisioned BLUFIs
        if (macAddress.length() > 6)
            blufiCall = BluzoneClient.getInstance().getBluzoneService().getProvisionedBlufi(macAddress);

        blufiCall.enqueue(new BluzoneCallback<Blufi>() {
            @Override
            void onSuccess(Response<Blufi> response) {
                callback.onComplete(response.body(), null);
            }

            @Override
            void onFail(Error error) {
                callback.onComplete(null, error);
            }
        });

    }

    public void save(final DeviceCompletion callback){

    }

    public void refresh(final DeviceCompletion callback){

    }

    /**
     * @param callback Callback to determine success
     */
    public void delete(final Completion callback) {
        // The delete endpoint takes a list of IDs; this sends a list of one. Success is reported
        // as true without looking at the body.
        ArrayList<String> deviceIds = new ArrayList<>();
        deviceIds.add(getDeviceId());
        BluzoneClient.getInstance().getBluzoneService().deleteDevices(projectId, deviceType(), deviceIds).enqueue(new BluzoneCallback<ResponseBody>() {
            @Override
            void onSuccess(Response<ResponseBody> response) {
                callback.onComplete(true, null);
            }

            @Override
            void onFail(Error error) {
                callback.onComplete(false, error);
            }
        });
    }


    /**
     * @param callback getScanData(HashMap<String, ScanData>, Error) Callback
     */
    public void getScanData(final ScanDataCallback callback) {
        BluzoneClient.getInstance().getBluzoneService().scanData(getProjectId(), deviceType(), getDeviceId()).enqueue(new BluzoneCallback<Device.ScanDataResponse>() {
            @Override
            void onSuccess(Response<ScanDataResponse> response) {
                // Gson leaves data null when the reply has no such field, so the callback can get
                // a null map with a null error.
                callback.onComplete(response.body().data, null);
            }

            @Override
            void onFail(Error error) {
                callback.onComplete(null, error);
            }
        });
    }

    /**
     * BLUFI only!
     *
     * @param callback getBlufiSignalStrength(int, Error) Callback
     */
    protected void getBlufiSignalStrength(final Beacon.SignalCallback callback) {
        // The request carries one device ID, so only the first entry of the reply is read.
        BluzoneClient.getInstance().getBluzoneService().getSignal(new SignalRequest(getDeviceId())).enqueue(new BluzoneCallback<SignalResponse>() {
            @Override
            void onSuccess(Response<SignalResponse> response) {
                // An empty device list gives 0 with no error. A failure also gives 0, so callers
                // must check the error rather than the value.
                if (response.body().devices.size() > 0)
                    callback.onComplete(response.body().devices.get(0).rssi, null);
                else
                    callback.onComplete(0, null);
            }

            @Override
            void onFail(Error error) {
                callback.onComplete(0, error);
            }
        });
    }

    /**
     * Used for passing a list of devices to the server to start scanning.
     */
    class SignalRequest {
        ArrayList<String> deviceIds = new ArrayList<>();

        public SignalRequest(String deviceId) {
            deviceIds.add(deviceId);
        }
    }

    /**
     * Used for signal strength response
     */
    class SignalResponse {
        List<ScannedDevice> devices;

        /**
         * RSSI values
         */
        class ScannedDevice {
            int rssi;
        }
    }

    /**
     * Callback for interpreting the uploading progress.
     */
    public interface Progress {
        void onProgress(int percent);
    }

    /**
     * Completion callback for an action
     */
    public interface Completion {
        void onComplete(boolean success, Error error);
    }

    /**
     * @param callback getScanData(HashMap, Error)
     */
    public interface ScanDataCallback {
        void onComplete(HashMap<String, ScanData> scanData, Error error);
    }

    /**
     * Used for uploading selfies
     */
    class SelfieRequest {
        String contentType = "image/png";
        String data;

        public SelfieRequest(Bitmap selfie) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try {
                // PNG is lossless, so Android ignores the quality argument. 50 here and 100 in the
                // fallback encode a given bitmap the same way.
                selfie.compress(Bitmap.CompressFormat.PNG, 50, stream);
                // NO_WRAP keeps the Base64 text on one line, with no line breaks inside the JSON
                // string.
                data = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
            } catch (OutOfMemoryError e) {
                // On OutOfMemoryError the longer side is scaled to 1024 and the other side kept in
                // proportion, using integer division. 4000x3000 becomes 1024x768, 3000x4000
                // becomes 768x1024, and a square becomes 1024x1024. Images smaller than that are
                // scaled up.
                int width = selfie.getWidth();
                int height = selfie.getHeight();
                int newWidth = 1024;
                int newHeight = 1024;
                if (width > height) {
                    newHeight = height * newWidth / width;
                } else {
                    newWidth = width * newHeight / height;
                }
                // filter false means no bilinear filtering, which is the cheaper scaling.
                Bitmap resizedBitmap = Bitmap.createScaledBitmap(selfie, newWidth, newHeight, false);
                // Drops whatever the failed first compress already wrote.
                stream.reset();
                resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                data = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
            } finally {
                try {
                    // Closing a ByteArrayOutputStream has no effect, so any exception here is
                    // dropped.
                    stream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    class ScanDataResponse {
        HashMap<String, ScanData> data;
    }

    public interface DeviceCompletion {
        void onComplete(Device device, Error error);
    }


    public interface SelfieCompletion {
        void onComplete(Bitmap bitmap, Error error);
    }

    @Override
    public String toString() {
        return "Device{" +
                "deviceId='" + deviceId + '\'' +
                ", projectId=" + projectId +
                ", status='" + status + '\'' +
                ", name='" + name + '\'' +
                ", notes='" + notes + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", altitude=" + altitude +
                ", locationId='" + locationId + '\'' +
                ", templateId='" + templateId + '\'' +
                ", dateCreated=" + dateCreated +
                ", dateUpdated=" + dateUpdated +
                ", dateProvisioned=" + dateProvisioned +
                ", macAddress='" + macAddress + '\'' +
                ", totalViolations=" + totalViolations +
                ", managerType='" + managerType + '\'' +
                '}';
    }


    /**
     * Upload a selfie as a multipart stream, doesn't do much error checks at the moment.
     *
     * @param image            File of the selfie
     * @param progressCallback Upload progress callback, may be null
     * @param completion       uploadImage(boolean, Error) Callback, may be null
     */
    public void uploadStreamingSelfie(File image, final Progress progressCallback, final Completion completion) {

        // Sent as a text/plain part beside the image part. The content type in it is fixed to
        // image/png.
        String descriptionString = "{\"contentType\":\"image/png\", \"name\":\"" + image.getName() + "\"}";


        // Percentages are forwarded only when a listener was given. Both the progress callback and
        // the completion may be null here, unlike in uploadSelfie.
        ProgressRequestBody requestFile =
                new ProgressRequestBody(image, new ProgressRequestBody.UploadCallbacks() {
                    @Override
                    public void onProgressUpdate(int percentage) {
                        if (progressCallback != null) {
                            progressCallback.onProgress(percentage);
                        }
                    }
                });

        MultipartBody.Part body =
                MultipartBody.Part.createFormData("image", image.getName(), requestFile);

        RequestBody description = RequestBody.create(MediaType.parse("text/plain"), descriptionString);


        BluzoneClient.getInstance().getBluzoneService().streamUploadSelfie(getProjectId(), deviceType(), getDeviceId(), body, description).enqueue(new BluzoneCallback<ResponseBody>() {
            @Override
            void onSuccess(Response<ResponseBody> response) {
                if (completion != null) {
                    completion.onComplete(true, null);
                }
            }

            @Override
            void onFail(Error error) {
                if (completion != null) {
                    completion.onComplete(false, error);
                }
            }
        });
    }


    /**
     * Upload a selfie, doesn't do much error checks at the moment.
     *
     * @param selfie    Bitmap of the selfie
     * @param completion uploadImage(boolean, Error) Callback
     */
    public void uploadSelfie(final Bitmap selfie, final Completion completion) {

        // A null bitmap fails at once, on the caller's thread, with code -404 and no request.
        // completion must not be null in either path.
        if (selfie == null) {
            completion.onComplete(false, new Error(User.getCurrentUser().getContext().getString(R.string.bzc_null_bitmap), -404));
            return;
        }

        // PNG and Base64 encoding run on AsyncTask's shared serial executor, off the calling
        // thread. The request is queued from there.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                SelfieRequest request = new SelfieRequest(selfie);
                BluzoneClient.getInstance().getBluzoneService().uploadSelfie(projectId, deviceType(), deviceId, request).enqueue(new BluzoneCallback<ResponseBody>() {
                    @Override
                    void onSuccess(Response<ResponseBody> response) {
                        completion.onComplete(true, null);
                    }

                    @Override
                    void onFail(Error error) {
                        completion.onComplete(false, error);
                    }
                });
            }
        });
    }

    /**
     * @return Bitmap of the selfie if fetched via downloadSelfie
     * @see #downloadSelfie(SelfieCompletion)
     */
    public Bitmap getSelfieBitmap() {
        return mSelfie;
    }

    /**
     * Downloads the selfie in bitmap form
     */
    public void downloadSelfie(final SelfieCompletion completion) {

        // Takes the link from getSelfieUrl. When there is none the completion gets code 404 and no
        // request is made.
        if (getSelfieUrl() == null) {
            completion.onComplete(null, new Error(User.getCurrentUser().getContext().getString(R.string.bzc_no_selfie_to_download), 404));
            return;
        }

        BluzoneClient.getInstance().getBluzoneService().getImage(getSelfieUrl()).enqueue(new BluzoneCallback<ResponseBody>() {
            @Override
            void onSuccess(Response<ResponseBody> response) {
                // decodeStream returns null for data it cannot decode. That null is cached and
                // passed on with a null error.
                Bitmap selfie = BitmapFactory.decodeStream(response.body().byteStream());

                // Kept so getSelfieBitmap can return it after the download.
                mSelfie = selfie;
                completion.onComplete(selfie, null);
            }

            @Override
            void onFail(Error error) {
                completion.onComplete(null, error);
            }
        });
    }


    @Override
    public int describeContents() {
        return 0;
    }

    // The write order here must match the read order in Device(Parcel) field for field. A new
    // field goes at the same position in both.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.deviceId);
        dest.writeLong(this.projectId);
        dest.writeString(this.status);
        dest.writeString(this.name);
        dest.writeString(this.notes);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeDouble(this.altitude);
        dest.writeInt(this.locationId);
        dest.writeString(this.templateId);
        // Null dates are written as -1, so a Date exactly one millisecond before the epoch reads
        // back as null.
        dest.writeLong(this.dateCreated != null ? this.dateCreated.getTime() : -1);
        dest.writeLong(this.dateUpdated != null ? this.dateUpdated.getTime() : -1);
        dest.writeLong(this.dateProvisioned != null ? this.dateProvisioned.getTime() : -1);
        dest.writeString(this.macAddress);
        dest.writeInt(this.totalViolations);
        dest.writeParcelable(this.bleFirmware, flags);
        dest.writeString(this.selfieUrl);
        dest.writeSerializable(this.selfie);
        dest.writeByte(this.assetTrackable ? (byte) 1 : (byte) 0);
        dest.writeString(this.configType);
        dest.writeParcelable(this.deviceType, flags);
        dest.writeTypedList(this.tags);
        dest.writeString(this.managerType);
        // The bitmap is parceled with its pixel data, which can make the Parcel large.
        dest.writeParcelable(this.mSelfie, flags);
    }

    // Reads fields in exactly the order writeToParcel writes them, including the -1 markers for
    // null dates.
    protected Device(Parcel in) {
        this.deviceId = in.readString();
        this.projectId = in.readLong();
        this.status = in.readString();
        this.name = in.readString();
        this.notes = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.altitude = in.readDouble();
        this.locationId = in.readInt();
        this.templateId = in.readString();
        long tmpDateCreated = in.readLong();
        this.dateCreated = tmpDateCreated == -1 ? null : new Date(tmpDateCreated);
        long tmpDateUpdated = in.readLong();
        this.dateUpdated = tmpDateUpdated == -1 ? null : new Date(tmpDateUpdated);
        long tmpDateProvisioned = in.readLong();
        this.dateProvisioned = tmpDateProvisioned == -1 ? null : new Date(tmpDateProvisioned);
        this.macAddress = in.readString();
        this.totalViolations = in.readInt();
        this.bleFirmware = in.readParcelable(BLEFirmware.class.getClassLoader());
        this.selfieUrl = in.readString();
        // Unchecked cast: readSerializable returns what was written, a HashMap or null.
        this.selfie = (HashMap<String, String>) in.readSerializable();
        this.assetTrackable = in.readByte() != 0;
        this.configType = in.readString();
        this.deviceType = in.readParcelable(DeviceIdentifier.class.getClassLoader());
        // writeTypedList of null reads back as null here, not as an empty list.
        this.tags = in.createTypedArrayList(Tag.CREATOR);
        this.managerType = in.readString();
        this.mSelfie = in.readParcelable(Bitmap.class.getClassLoader());
    }

    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel source) {
            return new Device(source);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };
}
