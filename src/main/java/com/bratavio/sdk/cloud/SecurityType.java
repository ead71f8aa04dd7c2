/*
 * Describes a Wi-Fi security setting by a key name and an enterprise flag, maps it to a numeric
 * template code, and can be passed between Android components as a Parcelable.
 */
package com.bratavio.sdk.cloud;

import android.os.Parcel;
import android.os.Parcelable;

public class SecurityType implements Parcelable {
    private String securityTypeKey;
    private boolean enterprise;

    public SecurityType(String securityTypeKey, boolean enterprise) {
        this.securityTypeKey = securityTypeKey;
        this.enterprise = enterprise;
    }

    public SecurityType() {

    }

    public String getSecurityTypeKey() {
        return securityTypeKey;
    }

    public void setSecurityTypeKey(String securityTypeKey) {
        this.securityTypeKey = securityTypeKey;
    }

    public boolean isEnterprise() {
        return enterprise;
    }

    public void setEnterprise(boolean enterprise) {
        this.enterprise = enterprise;
    }

    /**
     * Keys compare case-insensitively: open gives 0, WEP 1, WPA2 2. Any other key gives 3 when
     * enterprise is set and -1 otherwise. The named keys are checked first, so "wpa2" with
     * enterprise set still gives 2. A null key throws.
     */
    public int getBlufiTemplateSecurityType() {
        if (securityTypeKey.equalsIgnoreCase("open"))
            return Template.BLUFI_TEMPLATE_SECURITY_OPEN;
        else if (securityTypeKey.equalsIgnoreCase("WEP")) {
            return Template.BLUFI_TEMPLATE_SECURITY_WEP;
        } else if (securityTypeKey.equalsIgnoreCase("WPA2"))
            return Template.BLUFI_TEMPLATE_SECURITY_WPA2;
        else if (enterprise)
            return Template.BLUFI_TEMPLATE_SECURITY_ENTERPRISE;
        else
            return -1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.securityTypeKey);
        // The boolean is written as one byte, 1 or 0, and the Parcel constructor reads the fields
        // back in this same order.
        dest.writeByte(this.enterprise ? (byte) 1 : (byte) 0);
    }

    protected SecurityType(Parcel in) {
        this.securityTypeKey = in.readString();
        this.enterprise = in.readByte() != 0;
    }

    /**
     * Parcelable requires CREATOR to rebuild single instances and arrays from a Parcel.
     */
    public static final Creator<SecurityType> CREATOR = new Creator<SecurityType>() {
        @Override
        public SecurityType createFromParcel(Parcel source) {
            return new SecurityType(source);
        }

        @Override
        public SecurityType[] newArray(int size) {
            return new SecurityType[size];
        }
    };
}
