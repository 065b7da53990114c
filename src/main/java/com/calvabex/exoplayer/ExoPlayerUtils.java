package com.calvabex.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.calvabex.mflib_common.R;

/**
 * Helpers shared by the ExoPlayer based players.
 */
public class ExoPlayerUtils {

    /**
     * Reads http(s) media with the app's user agent, following redirects between http and https,
     * and local files, assets and content URIs.
     */
    public static DataSource.Factory getDataSourceFactory(Context context) {
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(Util.getUserAgent(context, context.getString(R.string.app_name)))
                .setAllowCrossProtocolRedirects(true);
        return new DefaultDataSource.Factory(context, httpDataSourceFactory);
    }
}
