/*
 * Carries a message and a numeric code describing a failed request; the package's callbacks pass
 * it as their second argument, and pass null there on success.
 */
package com.bratavio.sdk.cloud;

@SuppressWarnings({"unused", "WeakerAccess"})
/**
 * Wrapper class for Error
 */
public class Error
{
    String mMessage;
    int mCode;

    public String getMessage () {
        return mMessage;
    }
    public int getCode () {
        return mCode;
    }


    // The setters are package-private, so code outside this package can read an Error but cannot
    // change it.
    void setMessage (String message) {
        mMessage = message;
    }
    void setCode (int code) {
        mCode = code;
    }

    public Error(String message, int code) {
        mMessage = message;
        mCode = code;
    }

    @Override
    public String toString()
    {
        return
                "Error{" +
                        "mMessage='" + mMessage + '\'' +
                        ", mCode=" + mCode +
                        '}';
    }
}
