/*
 * Models one mapped location with its map-provider ids, sw, ne and cntr coordinate pairs, overlay
 * data links, calibration flags and timestamps, and moves it between Android components as a
 * Parcelable. Instance methods use the location's own projectId and locationId to ask
 * BluzoneClient's service for the overlay bitmap, for the Blufi devices and beacons at the
 * location, and for the real-time position of one beacon. Each request is enqueued and answers
 * through a callback that gets either a result with a null Error, or null with the Error.
 * RealTimeLocation is the read-only shape of a position reply.
 */
package com.bratavio.sdk.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.bratavio.sdk.cloud.domain.Beacon;

import java.io.InputStream;
import java.util.Date;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Response;

@SuppressWarnings({"unused", "WeakerAccess"})
public class Location implements Parcelable{

    private int locationId;
    private long projectId;
    private String name;
    private String description;
    private String address;
    private int floorNumber;
    private String mapProviderMapId;
    private String mapProviderType;
    private String mapProviderAirportId;
    private String mapProviderBuildingId;
    private String mapProviderApiKey;
    // The coordinates are plain doubles with no range check, so any value set through the setters
    // is parceled and returned exactly as given.
    private double swLatitude;
    private double swLongitude;
    private double neLatitude;
    private double neLongitude;
    private double cntrLatitude;
    private double cntrLongitude;
    private String mapUrl;
    private String dataFileName;
    private String dataFileExt;
    private String dataFileUrl;
    private String dataRoomsUri;
    private String dataFurnitureUri;
    private String dataPortalsUri;
    private String dataLegalSpaceUri;
    // These initializers give defaults to objects built with the no-arg constructor: bearing 0,
    // opacity 1 and every flag false. The Parcel constructor overwrites all of them with what was
    // written.
    private boolean autoCreated = false;
    // bounds is kept as a plain string; nothing in this class parses it.
    private String bounds;
    private double bearing = 0;
    private double opacity = 1;
    private boolean assetTrackingEnabled = false;
    private boolean humanCalibrationComplete = false;
    private boolean metalCalibrationComplete = false;
    private boolean boxCalibrationComplete = false;
    private Date dateCreated;
    private Date dateUpdated;

    // Leaves every field at its default until the setters change it.
    public Location() {
    }

    // Reads the fields in exactly the order writeToParcel writes them. A Parcel carries no field
    // names, so swapping or adding a field on only one side shifts every later value. For example,
    // reading bearing before bounds would interpret string bytes as a double.
    protected Location(Parcel in) {
        this.locationId = in.readInt();
        this.projectId = in.readLong();
        this.name = in.readString();
        this.description = in.readString();
        this.address = in.readString();
        this.floorNumber = in.readInt();
        this.mapProviderMapId = in.readString();
        this.mapProviderType = in.readString();
        this.mapProviderAirportId = in.readString();
        this.mapProviderBuildingId = in.readString();
        this.mapProviderApiKey = in.readString();
        this.swLatitude = in.readDouble();
        this.swLongitude = in.readDouble();
        this.neLatitude = in.readDouble();
        this.neLongitude = in.readDouble();
        this.cntrLatitude = in.readDouble();
        this.cntrLongitude = in.readDouble();
        this.mapUrl = in.readString();
        this.dataFileName = in.readString();
        this.dataFileExt = in.readString();
        this.dataFileUrl = in.readString();
        this.dataRoomsUri = in.readString();
        this.dataFurnitureUri = in.readString();
        this.dataPortalsUri = in.readString();
        this.dataLegalSpaceUri = in.readString();
        this.autoCreated = in.readByte() != 0;
        this.bounds = in.readString();
        this.bearing = in.readDouble();
        this.opacity = in.readDouble();
        this.assetTrackingEnabled = in.readByte() != 0;
        this.humanCalibrationComplete = in.readByte() != 0;
        this.metalCalibrationComplete = in.readByte() != 0;
        this.boxCalibrationComplete = in.readByte() != 0;
        // Dates travel as epoch milliseconds with -1 standing for null: a null dateCreated written
        // as -1 comes back as null, and 1500 comes back as new Date(1500).
        long tmpDateCreated = in.readLong();
        this.dateCreated = tmpDateCreated == -1 ? null : new Date(tmpDateCreated);
        long tmpDateUpdated = in.readLong();
        // The test is written the other way round from the line above but gives the same mapping.
        this.dateUpdated = tmpDateUpdated != -1 ? new Date(tmpDateUpdated) : null;
    }

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getFloorNumber() {
        return floorNumber;
    }

    public void setFloorNumber(int floorNumber) {
        this.floorNumber = floorNumber;
    }

    public String getMapProviderMapId() {
        return mapProviderMapId;
    }

    public void setMapProviderMapId(String mapProviderMapId) {
        this.mapProviderMapId = mapProviderMapId;
    }

    public String getMapProviderType() {
        return mapProviderType;
    }

    public void setMapProviderType(String mapProviderType) {
        this.mapProviderType = mapProviderType;
    }

    public String getMapProviderAirportId() {
        return mapProviderAirportId;
    }

    public void setMapProviderAirportId(String mapProviderAirportId) {
        this.mapProviderAirportId = mapProviderAirportId;
    }

    public String getMapProviderBuildingId() {
        return mapProviderBuildingId;
    }

    public void setMapProviderBuildingId(String mapProviderBuildingId) {
        this.mapProviderBuildingId = mapProviderBuildingId;
    }

    public String getMapProviderApiKey() {
        return mapProviderApiKey;
    }

    public void setMapProviderApiKey(String mapProviderApiKey) {
        this.mapProviderApiKey = mapProviderApiKey;
    }

    public double getSwLatitude() {
        return swLatitude;
    }

    public void setSwLatitude(double swLatitude) {
        this.swLatitude = swLatitude;
    }

    public double getSwLongitude() {
        return swLongitude;
    }

    public void setSwLongitude(double swLongitude) {
        this.swLongitude = swLongitude;
    }

    public double getNeLatitude() {
        return neLatitude;
    }

    public void setNeLatitude(double neLatitude) {
        this.neLatitude = neLatitude;
    }

    public double getNeLongitude() {
        return neLongitude;
    }

    public void setNeLongitude(double neLongitude) {
        this.neLongitude = neLongitude;
    }

    public double getCntrLatitude() {
        return cntrLatitude;
    }

    public void setCntrLatitude(double cntrLatitude) {
        this.cntrLatitude = cntrLatitude;
    }

    public double getCntrLongitude() {
        return cntrLongitude;
    }

    public void setCntrLongitude(double cntrLongitude) {
        this.cntrLongitude = cntrLongitude;
    }

    public String getMapUrl() {
        return mapUrl;
    }

    public void setMapUrl(String mapUrl) {
        this.mapUrl = mapUrl;
    }

    public String getDataFileName() {
        return dataFileName;
    }

    public void setDataFileName(String dataFileName) {
        this.dataFileName = dataFileName;
    }

    public String getDataFileExt() {
        return dataFileExt;
    }

    public void setDataFileExt(String dataFileExt) {
        this.dataFileExt = dataFileExt;
    }

    public String getDataFileUrl() {
        return dataFileUrl;
    }

    public void setDataFileUrl(String dataFileUrl) {
        this.dataFileUrl = dataFileUrl;
    }

    public String getDataRoomsUri() {
        return dataRoomsUri;
    }

    public void setDataRoomsUri(String dataRoomsUri) {
        this.dataRoomsUri = dataRoomsUri;
    }

    public String getDataFurnitureUri() {
        return dataFurnitureUri;
    }

    public void setDataFurnitureUri(String dataFurnitureUri) {
        this.dataFurnitureUri = dataFurnitureUri;
    }

    public String getDataPortalsUri() {
        return dataPortalsUri;
    }

    public void setDataPortalsUri(String dataPortalsUri) {
        this.dataPortalsUri = dataPortalsUri;
    }

    public String getDataLegalSpaceUri() {
        return dataLegalSpaceUri;
    }

    public void setDataLegalSpaceUri(String dataLegalSpaceUri) {
        this.dataLegalSpaceUri = dataLegalSpaceUri;
    }

    public boolean isAutoCreated() {
        return autoCreated;
    }

    public void setAutoCreated(boolean autoCreated) {
        this.autoCreated = autoCreated;
    }

    public String getBounds() {
        return bounds;
    }

    public void setBounds(String bounds) {
        this.bounds = bounds;
    }

    public double getBearing() {
        return bearing;
    }

    public void setBearing(double bearing) {
        this.bearing = bearing;
    }

    public double getOpacity() {
        return opacity;
    }

    public void setOpacity(double opacity) {
        this.opacity = opacity;
    }

    public boolean isAssetTrackingEnabled() {
        return assetTrackingEnabled;
    }

    public void setAssetTrackingEnabled(boolean assetTrackingEnabled) {
        this.assetTrackingEnabled = assetTrackingEnabled;
    }

    public boolean isHumanCalibrationComplete() {
        return humanCalibrationComplete;
    }

    public void setHumanCalibrationComplete(boolean humanCalibrationComplete) {
        this.humanCalibrationComplete = humanCalibrationComplete;
    }

    public boolean isMetalCalibrationComplete() {
        return metalCalibrationComplete;
    }

    public void setMetalCalibrationComplete(boolean metalCalibrationComplete) {
        this.metalCalibrationComplete = metalCalibrationComplete;
    }

    public boolean isBoxCalibrationComplete() {
        return boxCalibrationComplete;
    }

    public void setBoxCalibrationComplete(boolean boxCalibrationComplete) {
        this.boxCalibrationComplete = boxCalibrationComplete;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Date getDateUpdated() {
        return dateUpdated;
    }

    public void setDateUpdated(Date dateUpdated) {
        this.dateUpdated = dateUpdated;
    }

    /**
     * Get Bitmap for Location overlay
     *
     * @param completion Callback that will be executed when server responds
     */
    public void getOverlayImage(final OverlayCompletion completion) {
        // Without a data file link there is nothing to fetch, so the callback runs at once, before
        // this method returns, with a null bitmap and code 404. This path needs
        // User.getCurrentUser() to supply a Context for the localized message.
        if (this.dataFileUrl == null) {
            // Don't make request just return error
            Context context = User.getCurrentUser().getContext();
            completion.onComplete(null, new Error(context.getString(R.string.bzc_overlay_error), 404));
            return;
        }


        // The stored dataFileUrl is passed straight to getImage; the bitmap is produced later from
        // the raw response body.
        BluzoneClient.getInstance().getBluzoneService().getImage(this.dataFileUrl).enqueue(new BluzoneCallback<ResponseBody>() {
            @Override
            void onSuccess(Response<ResponseBody> response) {
                // The body is read as a stream while it is decoded, inside onSuccess and before
                // the callback runs.
                InputStream inputStream = response.body().byteStream();
                // BitmapFactory.decodeStream returns null when the bytes are not a decodable
                // image, so a successful request can still reach the callback as a null bitmap
                // with a null error.
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                completion.onComplete(bitmap, null);
            }

            @Override
            void onFail(Error error) {
                completion.onComplete(null, error);
            }
        });
    }

    @Override
    public String toString() {
        // Lists only the id, name, description and the two dates, so a logged Location shows none
        // of its map or coordinate fields.
        return "Location{" +
                "locationId=" + locationId +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", dateCreated=" + dateCreated +
                ", dateUpdated=" + dateUpdated +
                '}';
    }

    // Gets either the decoded overlay with a null error, or a null overlay with the Error from the
    // missing link or the failed request.
    public interface OverlayCompletion {
        void onComplete(Bitmap overlay, Error error);
    }

    @Override
    public int describeContents() {
        // Returns 0 because nothing written needs special handling such as a file descriptor.
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the fields in the order the Parcel constructor reads them; any change here must
        // be mirrored there.
        dest.writeInt(this.locationId);
        dest.writeLong(this.projectId);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.address);
        dest.writeInt(this.floorNumber);
        dest.writeString(this.mapProviderMapId);
        dest.writeString(this.mapProviderType);
        dest.writeString(this.mapProviderAirportId);
        dest.writeString(this.mapProviderBuildingId);
        dest.writeString(this.mapProviderApiKey);
        dest.writeDouble(this.swLatitude);
        dest.writeDouble(this.swLongitude);
        dest.writeDouble(this.neLatitude);
        dest.writeDouble(this.neLongitude);
        dest.writeDouble(this.cntrLatitude);
        dest.writeDouble(this.cntrLongitude);
        dest.writeString(this.mapUrl);
        dest.writeString(this.dataFileName);
        dest.writeString(this.dataFileExt);
        dest.writeString(this.dataFileUrl);
        dest.writeString(this.dataRoomsUri);
        dest.writeString(this.dataFurnitureUri);
        dest.writeString(this.dataPortalsUri);
        dest.writeString(this.dataLegalSpaceUri);
        // Each boolean becomes one byte, 1 for true and 0 for false; the reader treats any nonzero
        // byte as true.
        dest.writeByte(this.autoCreated ? (byte) 1 : (byte) 0);
        dest.writeString(this.bounds);
        dest.writeDouble(this.bearing);
        dest.writeDouble(this.opacity);
        dest.writeByte(this.assetTrackingEnabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.humanCalibrationComplete ? (byte) 1 : (byte) 0);
        dest.writeByte(this.metalCalibrationComplete ? (byte) 1 : (byte) 0);
        dest.writeByte(this.boxCalibrationComplete ? (byte) 1 : (byte) 0);
        // A null date is written as -1 so the reader can restore null; any other date is written
        // as its millisecond time.
        dest.writeLong(this.dateCreated != null ? this.dateCreated.getTime() : -1);
        dest.writeLong(this.dateUpdated != null ? this.dateUpdated.getTime() : -1);
    }

    // The platform uses this to rebuild a Location from a Parcel and to size arrays of them;
    // Android requires it to be a public static field named CREATOR.
    public static final Creator<Location> CREATOR = new Creator<Location>() {
        @Override
        public Location createFromParcel(Parcel source) {
            return new Location(source);
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };

    // Gets a position reply with a null error, or a null reply with the Error.
    public interface RealTimeLocationCallback {
        void onComplete(RealTimeLocation rt, Error error);
    }

    // A position fix for one beacon, read from the getRealTimeLocation reply. It has no setters or
    // constructor, so its private fields keep their defaults unless they are filled when the reply
    // is parsed.
    public class RealTimeLocation {

        private String type;
        private long projectId;
        private int locationId;
        private String generatorType;
        private String beaconId;
        private String mac;
        private long timestamp;
        private double latitude;
        private double longitude;
        private double altitude;
        private double varianceX;
        private double varianceY;
        private double varianceZ;
        private double dispaleyRadius;
        private int windowCalculationRange;

        public String getType() {
            return type;
        }

        public long getProjectId() {
            return projectId;
        }

        public int getLocationId() {
            return locationId;
        }

        public String getGeneratorType() {
            return generatorType;
        }

        public String getBeaconId() {
            return beaconId;
        }

        public String getMac() {
            return mac;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public double getAltitude() {
            return altitude;
        }

        public double getVarianceX() {
            return varianceX;
        }

        public double getVarianceY() {
            return varianceY;
        }

        public double getVarianceZ() {
            return varianceZ;
        }

        public double getDispaleyRadius() {
            return dispaleyRadius;
        }

        public int getWindowCalculationRange() {
            return windowCalculationRange;
        }
    }

    // Sends this location's projectId, not the current user's, together with beacon.getDeviceId();
    // locationId is not part of the request. A null beacon throws before any request is made.
    public void realTimeLocationForBeacon(Beacon beacon, final RealTimeLocationCallback callback)
    {
        BluzoneClient.getInstance().getBluzoneService().getRealTimeLocation(getProjectId(), beacon.getDeviceId()).enqueue(new BluzoneCallback<RealTimeLocation>() {
            @Override
            void onSuccess(Response<RealTimeLocation> response) {
                callback.onComplete(response.body(), null);
            }

            @Override
            void onFail(Error error) {
                // Unlike DeviceJob's lookups, a failure here hands the callback null instead of an
                // empty value.
                callback.onComplete(null,error);
            }
        });
    }



    // Asks for the Blufi devices filtered by this location's projectId and locationId. On failure
    // the list argument is null, not empty, so callers must check the error before iterating.
    public void getBlufis(final Project.BlufiListCallback callback)
    {
        BluzoneClient.getInstance().getBluzoneService().getBlufis(getProjectId(), getLocationId()).enqueue(new BluzoneCallback<List<Blufi>>() {
            @Override
            void onSuccess(Response<List<Blufi>> response) {
                callback.onComplete(response.body(), null);
            }

            @Override
            void onFail(Error error) {
                callback.onComplete(null, error);
            }
        });
    }

    // Same request shape as getBlufis but for beacons, and likewise with a null list on failure.
    public void getBeacons(final Project.BeaconListCallback callback)
    {
        BluzoneClient.getInstance().getBluzoneService().getBeacons(getProjectId(), getLocationId()).enqueue(new BluzoneCallback<List<Beacon>>() {
            @Override
            void onSuccess(Response<List<Beacon>> response) {
                callback.onComplete(response.body(), null);
            }

            @Override
            void onFail(Error error) {
                callback.onComplete(null, error);
            }
        });
    }




}
