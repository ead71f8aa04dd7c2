/*
 * Represents a configuration template stored in the cloud, holding its id, name, description,
 * config type, two beacon-format flags, creation and update dates and project id. Static fetches
 * list the templates for one beacon or all Blufi templates. The instance delete call
 * removes this template. All three enqueue a request through the shared client and answer through
 * a callback. Delete picks the beacon or the Blufi endpoint by whether configType is present, and
 * takes the project from the currently signed-in user. The Parcelable pair writes and reads the
 * fields in one fixed order, with -1 standing for a missing date.
 */
package com.bratavio.sdk.cloud;

import android.os.Parcel;
import android.os.Parcelable;

import com.bratavio.sdk.cloud.callbacks.Callback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class Template implements Parcelable {
    /**
     * Integer codes 0 to 3 for the security mode of a Blufi template.
     */
    public static final int BLUFI_TEMPLATE_SECURITY_OPEN = 0;
    public static final int BLUFI_TEMPLATE_SECURITY_WEP = 1;
    public static final int BLUFI_TEMPLATE_SECURITY_WPA2 = 2;
    public static final int BLUFI_TEMPLATE_SECURITY_ENTERPRISE = 3;

    private int templateId;
    protected String name;
    protected String description;
    /**
     * When null, delete treats this template as a Blufi template and uses the Blufi endpoint.
     */
    private String configType;
    private boolean iBeacon;
    private boolean sBeacon;
    private Date dateCreated;
    private Date dateUpdated;
    private long projectId;

    public interface TemplateCallback {
        void onComplete(Template template, Error error);
    }

    /**
     * The wildcard element type lets one callback receive both List<Template> and
     * List<BlufiTemplate> results.
     */
    public interface TemplateListCallback {
        void onComplete(List<? extends Template> templates, Error error);
    }

    /**
     * Gets the templates available to one beacon
     * @param beaconId Identifier of the beacon whose templates are listed
     */
    public static void getBeaconTemplates(String beaconId, TemplateListCallback completion) {
        // The beacon id is passed to the service unchanged; the completion gets the response
        // body with a null error, or null with the error.
        BluzoneClient.getInstance().getBluzoneService().getBeaconTemplates(beaconId).enqueue(new BluzoneCallback<List<Template>>() {
            @Override
            void onSuccess(Response<List<Template>> response) {
                completion.onComplete(response.body(), null);
            }

            @Override
            void onFail(Error error) {
                completion.onComplete(null, error);
            }
        });
    }

    /**
     * Gets Blufi templates.
     */
    public static void getBlufiTemplates(TemplateListCallback completion) {
        BluzoneClient.getInstance().getBluzoneService().getBlufiTemplates().enqueue(new BluzoneCallback<List<BlufiTemplate>>() {
            @Override
            void onSuccess(Response<List<BlufiTemplate>> response) {
                completion.onComplete(response.body(), null);
            }

            @Override
            void onFail(Error error) {
                completion.onComplete(null, error);
            }
        });
    }

    /**
     * Deletes current template
     *
     * @param completion A boolean for whether the deletion was successful along with any errors.
     */
    public void delete(Callback completion) {
        // The delete endpoints take a list of ids as strings, so this template's id is wrapped in
        // a one-element list; id 42 becomes ["42"].
        ArrayList<String> templateIds = new ArrayList<>();
        templateIds.add("" + getTemplateId());

        // Needs a signed-in user with a current project; the project id comes from there, not from
        // this template's own projectId field.
        final long projectId = User.getCurrentUser().getCurrentProject().getProjectId();
        Call<ResponseBody> call = BluzoneClient.getInstance().getBluzoneService().deleteBeaconTemplate(projectId, templateIds);

        // The beacon call built above is replaced here; a Retrofit Call sends nothing until it is
        // enqueued, so only the chosen endpoint is hit.
        if (getConfigType() == null) {
            call = BluzoneClient.getInstance().getBluzoneService().deleteBlufiTemplate(projectId, templateIds);
        }

        // Success and failure are reduced to true or false on the generic Callback.
        call.enqueue(new BluzoneCallback<ResponseBody>() {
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

    public int getTemplateId() {
        return templateId;
    }

    public String getName() {
        return name;
    }

    public String getConfigType() {
        return configType;
    }

    public String getDescription() {
        return description;
    }

    public boolean hasIBeacon() {
        return iBeacon;
    }

    public boolean hasSBeacon() {
        return sBeacon;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public Date getDateUpdated() {
        return dateUpdated;
    }

    public long getProjectId() {
        return projectId;
    }

    @Override
    public String toString() {
        return "Template{" +
                "templateId=" + templateId +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", configType=" + configType +
                ", iBeacon=" + iBeacon +
                ", sBeacon=" + sBeacon +
                ", dateCreated=" + dateCreated +
                ", dateUpdated=" + dateUpdated +
                '}';
    }

    public Template() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.templateId);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.configType);
        // Booleans are written as one byte each, 1 or 0; the reader treats any non-zero byte as
        // true.
        dest.writeByte(this.iBeacon ? (byte) 1 : (byte) 0);
        dest.writeByte(this.sBeacon ? (byte) 1 : (byte) 0);
        // Dates go in as epoch milliseconds, with -1 written for a null date and turned back into
        // null when read.
        dest.writeLong(this.dateCreated != null ? this.dateCreated.getTime() : -1);
        dest.writeLong(this.dateUpdated != null ? this.dateUpdated.getTime() : -1);
        dest.writeLong(this.projectId);
    }

    /**
     * Must read in the order writeToParcel writes: id, name, description, configType, both flags,
     * both dates, then projectId.
     */
    protected Template(Parcel in) {
        this.templateId = in.readInt();
        this.name = in.readString();
        this.description = in.readString();
        this.configType = in.readString();
        this.iBeacon = in.readByte() != 0;
        this.sBeacon = in.readByte() != 0;
        long tmpDateCreated = in.readLong();
        this.dateCreated = tmpDateCreated == -1 ? null : new Date(tmpDateCreated);
        long tmpDateUpdated = in.readLong();
        this.dateUpdated = tmpDateUpdated == -1 ? null : new Date(tmpDateUpdated);
        this.projectId = in.readLong();
    }

    /**
     * Android looks up this static field by name to rebuild Template objects and arrays from a
     * Parcel.
     */
    public static final Creator<Template> CREATOR = new Creator<Template>() {
        @Override
        public Template createFromParcel(Parcel source) {
            return new Template(source);
        }

        @Override
        public Template[] newArray(int size) {
            return new Template[size];
        }
    };
}
