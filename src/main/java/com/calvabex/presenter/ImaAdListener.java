package com.calvabex.presenter;

import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;

/**
 * Receives the preroll ads that AudioAdsPlayerManager gets from IMA: audio ads to play in the
 * audio player, video ads to show in VideoAdPlayer, or the error that ends the ad break.
 */
public interface ImaAdListener {
    void playAudioAd(AdMediaInfo adMediaInfo);

    void playVideoAd(AdMediaInfo adMediaInfo, String clickThroughUrl);

    /**
     * adErrorEvent is null when the ad's media type is not playable.
     */
    void onAdError(AdErrorEvent adErrorEvent);
}
