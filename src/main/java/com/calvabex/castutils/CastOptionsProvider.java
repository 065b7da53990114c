/*
 * Supplies the Cast framework's options when it asks for them. The receiver is the default media
 * receiver, and the media options name the expanded controller activity. No session providers are
 * added beyond the default one.
 */
package com.calvabex.castutils;

import android.content.Context;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.calvabex.activity.ExpandedControlsActivity;

import java.util.List;

/**
 * Cast settings that CastContext reads through the manifest meta-data
 * com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME: videos play in the default
 * media receiver, and the cast notification opens ExpandedControlsActivity.
 */
public class CastOptionsProvider implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(Context context) {
        // The builder takes the activity as a class name string; getName() keeps it right if the
        // class is renamed or moved.
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setExpandedControllerActivityClassName(ExpandedControlsActivity.class.getName())
                .build();
        return new CastOptions.Builder()
                .setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
                .setCastMediaOptions(mediaOptions)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Null here adds no extra session providers.
        return null;
    }
}
