/*
 * Models a label with a display name, project id, numeric id and value, and offers two static
 * calls that reach the cloud service through the shared client singleton. TagsContainingString and
 * CreateTag each enqueue one request and return at once. The result arrives later, only through
 * the supplied completion, with either the data or the error set. Tags can also travel between
 * Android components in a Parcel, where writeToParcel and the Parcel constructor must keep the
 * same field order. Equality and hashing cover all four fields.
 */
package com.bratavio.sdk.cloud;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * Tag is for customizable labels that can be applied to the beacons for sorting and filtering.
 *
 * To list all the existing tags like autocomplete in the dropdown list
 *
 *     Tag.TagsContainingString("thermo", new Tag.TagsCompletion() {
 *              @Override
 *              public void onComplete(List<Tag> tags, Error error) {
 *              if (error == null) {
 *                      Log.d(TAG, "getTagsWithString: " + tags.toString());
 *              } else {
 *                      Log.e(TAG, "getTagsWithString: ", error);
 *              }
 *          }
 *     });
 *
 */
public class Tag implements Parcelable {

    private String displayName;
    private long projectId;
    /**
     * Boxed Integer so an absent id can stay null; equals and the parcel code both accept null
     * here.
     */
    private Integer tagId;
    private String value;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getProjectId() {
        return projectId;
    }

    public Integer getTagId() {
        return tagId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * A list of tags matching the given string
     *
     * @param tagString The tag to match
     */
    public static void TagsContainingString(String tagString, TagsCompletion completion) {
        // The lookup runs asynchronously, so this method returns before the server answers; the
        // completion then gets the list from the response body with a null error, or a null list
        // with the error.
        BluzoneClient.getInstance().getBluzoneService().getTags(tagString).enqueue(new BluzoneCallback<List<Tag>>() {
            @Override
            void onSuccess(Response<List<Tag>> response) {
                completion.onComplete(response.body(), null);
            }

            @Override
            void onFail(Error error) {
                completion.onComplete(null, error);
            }
        });
    }

    /**
     * Creates a tag with the given value.
     *
     * @param tagValue Value of tag to create.
     * @param completion A boolean for whether the creation succeeded along with any errors.
     */
    public static void CreateTag(String tagValue, Device.Completion completion) {
        // The value is sent as a one-entry map under the key "value"; the completion learns only
        // whether the request succeeded, not the created tag.
        HashMap<String, String> queryTagMap = new HashMap<>();
        queryTagMap.put("value", tagValue);
        BluzoneClient.getInstance().getBluzoneService().createTag(queryTagMap).enqueue(new BluzoneCallback<ResponseBody>() {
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Tag)) return false;

        Tag tag = (Tag) o;

        // The primitive project id is compared first; the other fields use the null-aware pattern
        // in which two nulls count as equal.
        if (getProjectId() != tag.getProjectId()) return false;
        if (getTagId() != null ? !getTagId().equals(tag.getTagId()) : tag.getTagId() != null) return false;
        if (getDisplayName() != null ? !getDisplayName().equals(tag.getDisplayName()) : tag.getDisplayName() != null)
            return false;
        return getValue() != null ? getValue().equals(tag.getValue()) : tag.getValue() == null;

    }

    @Override
    public int hashCode() {
        int result = getDisplayName() != null ? getDisplayName().hashCode() : 0;
        // Folds the 64-bit project id into 32 bits by XORing its high and low halves; for example
        // an id of (1L << 32) + 5 gives 1 ^ 5 = 4.
        result = 31 * result + (int) (getProjectId() ^ (getProjectId() >>> 32));
        result = 31 * result + (getTagId() != null ? getTagId().hashCode() : 0);
        result = 31 * result + (getValue() != null ? getValue().hashCode() : 0);
        return result;
    }

    public interface TagsCompletion {
        void onComplete(List<Tag> tags, Error error);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.displayName);
        dest.writeLong(this.projectId);
        // writeValue stores a type marker with the Integer, so a null tag id survives the round
        // trip; the constructor reads it back with readValue in the same slot.
        dest.writeValue(this.tagId);
        dest.writeString(this.value);
    }

    public Tag() {
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; moving one line on either side
     * shifts every later field.
     */
    protected Tag(Parcel in) {
        this.displayName = in.readString();
        this.projectId = in.readLong();
        this.tagId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.value = in.readString();
    }

    /**
     * Android finds this static field by name to rebuild Tag objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Tag> CREATOR = new Parcelable.Creator<Tag>() {
        @Override
        public Tag createFromParcel(Parcel source) {
            return new Tag(source);
        }

        @Override
        public Tag[] newArray(int size) {
            return new Tag[size];
        }
    };
}
