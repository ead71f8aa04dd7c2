/*
 * The cooler account that a remote condition monitoring token registers, as the registration
 * service returns it; User keeps at most one stored row.
 */
package com.bratavio.sdk.cloud.domain;

import com.orm.SugarRecord;

public class CoolerUser extends SugarRecord {
    private String token;
    private String email;

    public CoolerUser() {
    }

    public String getToken() {
        return token;
    }

    public String getEmail() {
        return email;
    }
}
