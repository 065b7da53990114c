package com.calvabex.androidautodataloader.presenter;

import com.calvabex.androidautodataloader.networkmodel.AudioData;

/**
 * Told by AndroidAutoDataLoader how a feed download ended; on success the data is already saved.
 */
public interface AudioDataLoadingListener {
    void onAudioDataLoadedSuccessfully(AudioData audioData);

    void onAudioDataLoadingFailed();
}
