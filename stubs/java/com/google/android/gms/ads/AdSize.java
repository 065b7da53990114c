// Stand-in for Google Mobile Ads SDK (com.google.android.gms.ads.AdSize), which no registry
// serves here. Only the members the app calls.
package com.google.android.gms.ads;

public class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize LEADERBOARD = new AdSize(728, 90);

    public AdSize(int width, int height) {
    }
}
