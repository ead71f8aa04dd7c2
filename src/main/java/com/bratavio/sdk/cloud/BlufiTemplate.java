/*
 * A Wi-Fi template for blufis: the Template fields plus the network's SSID, passphrase and
 * security type. The security type is set from the form's spinner index (open, WEP, WPA2,
 * enterprise), the same index SecurityType.getBlufiTemplateSecurityType gives back.
 */
package com.bratavio.sdk.cloud;

import android.os.Parcel;

public class BlufiTemplate extends Template {
    /**
     * Security type keys by spinner index; only the last one is an enterprise network.
     */
    private static final String[] SECURITY_TYPE_KEYS = {"open", "WEP", "WPA2", "enterprise"};

    private String ssid;
    private String passphrase;
    private SecurityType securityType;

    public BlufiTemplate() {
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSSID(String ssid) {
        this.ssid = ssid;
    }

    public String getPassphrase() {
        return passphrase;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }

    public SecurityType getSecurityType() {
        return securityType;
    }

    /**
     * Takes a BLUFI_TEMPLATE_SECURITY_* index; any other value clears the security type.
     */
    public void setSecurityType(int index) {
        if (index < 0 || index >= SECURITY_TYPE_KEYS.length) {
            securityType = null;
        } else {
            securityType = new SecurityType(SECURITY_TYPE_KEYS[index], index == BLUFI_TEMPLATE_SECURITY_ENTERPRISE);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.ssid);
        dest.writeString(this.passphrase);
        dest.writeParcelable(this.securityType, flags);
    }

    protected BlufiTemplate(Parcel in) {
        super(in);
        this.ssid = in.readString();
        this.passphrase = in.readString();
        this.securityType = in.readParcelable(SecurityType.class.getClassLoader());
    }

    public static final Creator<BlufiTemplate> CREATOR = new Creator<BlufiTemplate>() {
        @Override
        public BlufiTemplate createFromParcel(Parcel source) {
            return new BlufiTemplate(source);
        }

        @Override
        public BlufiTemplate[] newArray(int size) {
            return new BlufiTemplate[size];
        }
    };
}
