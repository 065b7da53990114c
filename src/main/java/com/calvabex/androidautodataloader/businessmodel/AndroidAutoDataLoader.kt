package com.calvabex.androidautodataloader.businessmodel

import android.content.Context
import android.net.Uri
import android.util.Log

import com.calvabex.androidautodataloader.networkmodel.Api
import com.calvabex.androidautodataloader.networkmodel.AudioData
import com.calvabex.androidautodataloader.presenter.AudioDataLoadingListener

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AndroidAutoDataLoader(context : Context) { // Android Auto Data: Data Loader

    private val mContext : Context = context

    fun getDataFromServer(url : String, audioDataLoadingListener: AudioDataLoadingListener?) { // Start data downloading. On successful data download, data will be saved to Shared Preferences

        // Setup runs off the caller's thread. Any exception before the request is enqueued is
        // swallowed, and no listener method is called.
        Thread(Runnable { // Data download background thread
            try {

                Log.d("Test", "Download thread: started")

                val queryUrl = url
                val uri: Uri = Uri.parse(queryUrl)
                val domain = uri.scheme + "://" + uri.authority + uri.path + "/" // Getting base Url

                // The concatenation is never null, so this block always runs.
                domain?.let {

                    val apiService = Api.getInterface(it)
                    val call = apiService.getData(queryUrl)

                    call?.enqueue(object : Callback<AudioData?> {
                        override fun onResponse(call: Call<AudioData?>, response: Response<AudioData?>?) {

                            Log.d("Test", "Download thread: downloaded")

                            val audioData = response?.body()

                            audioData?.let {

                                Log.d("Test", "Download thread: saving")

                                // Saved before notifying, so a listener that calls getSavedData
                                // sees the new data.
                                AudioDataPrefs.saveAudioData(mContext, it) // Saving downloaded audio data from network to Shared Preferences

                                Log.d("Test", "Download thread: saved")

                                audioDataLoadingListener?.onAudioDataLoadedSuccessfully(it) // Listener to announce on successful data download
                            }
                            // A null body, as Retrofit gives for non-2xx replies, reports failure
                            // and leaves the saved data unchanged.
                            audioData ?: audioDataLoadingListener?.onAudioDataLoadingFailed() // Listener to announce on failure data download
                            return
                        }

                        override fun onFailure(call: Call<AudioData?>, t: Throwable) {
                            Log.d("Test", "Download thread: failed")
                            audioDataLoadingListener?.onAudioDataLoadingFailed() // Listener to announce on failure data download
                        }

                    })
                }

            } catch (e: Exception) {
                // Errors while starting the download are ignored
            }
        }).start()
    }

    fun getSavedData() : AudioData? { // To retrieve data from Shared Preferences
        return AudioDataPrefs.getSavedAudioData(mContext)
    }

    /**
     * Uses the context passed here rather than the one given to the constructor.
     */
    fun deleteData(context: Context) { // To delete data saved in Shared Preferences
        AudioDataPrefs.deleteSavedAudioData(context)
    }

}
