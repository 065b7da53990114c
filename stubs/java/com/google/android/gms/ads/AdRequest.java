// Stand-in for Google Mobile Ads SDK (com.google.android.gms.ads.AdRequest), which no registry
// serves here. Only the members the app calls.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
