// Stand-in for Facebook Audience Network (com.facebook.ads.Ad), which can't be had
// here: Maven Central serves only 5.8.0, which lacks the data-processing options the app sets.
// Only what the app uses.
package com.facebook.ads;

public interface Ad {
}
