// Stand-in for Google Mobile Ads SDK (com.google.android.gms.ads.LoadAdError), which no registry
// serves here. Only the members the app calls.
package com.google.android.gms.ads;

public class LoadAdError {

    private final int mCode;
    private final String mMessage;

    public LoadAdError(int code, String message, String domain) {
        mCode = code;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
