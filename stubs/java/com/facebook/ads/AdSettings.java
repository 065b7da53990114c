// Stand-in for Facebook Audience Network (com.facebook.ads.AdSettings), which can't be had
// here: Maven Central serves only 5.8.0, which lacks the data-processing options the app sets.
// Only the members the app calls. The options are kept, but no ad request uses them.
package com.facebook.ads;

public class AdSettings {

    private static String[] sDataProcessingOptions = new String[]{};
    private static int sDataProcessingCountry;
    private static int sDataProcessingState;

    private AdSettings() {
    }

    public static void setDataProcessingOptions(String[] options) {
        setDataProcessingOptions(options, 0, 0);
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        sDataProcessingOptions = options;
        sDataProcessingCountry = country;
        sDataProcessingState = state;
    }
}
