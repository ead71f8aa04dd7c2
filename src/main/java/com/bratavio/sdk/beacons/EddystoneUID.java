/*
 * Holds an Eddystone identifier as two byte arrays, a namespace and an instance, and joins them
 * into one 16-byte UUID for display. Equality and hashing compare the contents of the arrays. The
 * Parcel form writes both arrays in a fixed order.
 */
package com.bratavio.sdk.beacons;

import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

import com.bratavio.sdk.utilities.ByteUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class EddystoneUID implements Parcelable {

    private byte[] namespace;
    private byte[] instance;

    /**
     * Returns the stored array itself, so changing its bytes changes the results of this object's
     * equals and hashCode.
     */
    public byte[] getNamespace() {
        return namespace;
    }

    public void setNamespace(byte[] namespace) {
        this.namespace = namespace;
    }

    public byte[] getInstance() {
        return instance;
    }

    public void setInstance(byte[] instance) {
        this.instance = instance;
    }

    public ParcelUuid getUuid() {
        // Namespace bytes fill the buffer first and instance bytes follow. With 10 + 6 bytes the
        // 16 slots are filled exactly; fewer bytes leave trailing zeros, and more make put throw
        // BufferOverflowException.
        ByteBuffer buffer = ByteBuffer.wrap(new byte[16]);
        buffer.put(namespace).put(instance);
        return ByteUtils.bytesToUuid(buffer.array());
    }

    public EddystoneUID(byte[] namespace, byte[] instance) {
        this.namespace = namespace;
        this.instance = instance;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(this.namespace);
        dest.writeByteArray(this.instance);
    }

    /**
     * Reads the arrays in the order writeToParcel wrote them; a null array that was written comes
     * back as null.
     */
    private EddystoneUID(Parcel in) {
        this.namespace = in.createByteArray();
        this.instance = in.createByteArray();
    }

    public static final Creator<EddystoneUID> CREATOR = new Creator<EddystoneUID>() {
        public EddystoneUID createFromParcel(Parcel source) {
            return new EddystoneUID(source);
        }

        public EddystoneUID[] newArray(int size) {
            return new EddystoneUID[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EddystoneUID)) return false;

        EddystoneUID that = (EddystoneUID) o;

        if (!Arrays.equals(getNamespace(), that.getNamespace())) return false;
        return Arrays.equals(getInstance(), that.getInstance());

    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(getNamespace());
        result = 31 * result + Arrays.hashCode(getInstance());
        return result;
    }

    @Override
    public String toString() {
        return "EddystoneUID{" + getUuid() + "}";
    }
}
