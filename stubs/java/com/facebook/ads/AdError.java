// Stand-in for Facebook Audience Network (com.facebook.ads.AdError), which can't be had
// here: Maven Central serves only 5.8.0, which lacks the data-processing options the app sets.
// Only the members the app calls.
package com.facebook.ads;

public class AdError {

    /** What every ad load of this stand-in reports: 1001 is the SDK's NO_FILL_ERROR_CODE. */
    public static final AdError NO_FILL = new AdError(1001, "No Fill");

    private final int mErrorCode;
    private final String mErrorMessage;

    public AdError(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
