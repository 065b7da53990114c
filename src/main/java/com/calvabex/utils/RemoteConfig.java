/*
 * Static front over Firebase Remote Config. init sets a one-hour minimum fetch interval and starts
 * an asynchronous fetch-and-activate whose outcome is only logged. The typed getters read the
 * currently active values; until activation, these are the XML defaults that MFApp applies in
 * onCreate. Each getter catches exceptions and falls back to false, null or 0.
 */
package com.calvabex.utils;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

public class RemoteConfig
{
    public static void init()
    {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // 3600 seconds: a fetch within an hour of the last successful one is served from
        // Firebase's cache instead of the network.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();

        firebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        // Callers are not told when activation finishes; getters called before then still return
        // the previously active values.
        Task<Boolean> task = firebaseRemoteConfig.fetchAndActivate();
        task.addOnCompleteListener((taskResult) ->
        {
            try
            {
                if (taskResult.isSuccessful())
                {
                    // True means newly fetched values were activated; false means the active
                    // values were already current.
                    boolean updated = taskResult.getResult();
                    Utils.log("RemoteConfig fetchAndActivate().onComplete(): " + updated);
                } else
                {
                    Utils.log("RemoteConfig fetchAndActivate() failed.");
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        });
    }

    public static boolean getBoolean(String keyName)
    {
        boolean result = false;
        try
        {
            FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            result = firebaseRemoteConfig.getBoolean(keyName);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    public static String getString(String keyName)
    {
        // Null is returned only when the Firebase call throws.
        String result = null;
        try
        {
            FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            result = firebaseRemoteConfig.getString(keyName);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    public static long getLong(String keyName)
    {
        long result = 0;
        try
        {
            FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            result = firebaseRemoteConfig.getLong(keyName);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Narrows the long to int, so out-of-range values wrap; for example, 4294967301 (2^32 + 5)
     * becomes 5. getGroupId narrows the same way.
     */
    public static int getPubId()
    {
        return (int)getLong("PubId");
    }

    public static int getGroupId()
    {
        return (int)getLong("GroupId");
    }

    public static String getBaseUrl()
    {
        return getString("BaseUrl");
    }

    public static boolean showAnimatedSplash()
    {
        return getBoolean("AnimateSplash");
    }

    public static boolean useCustomISay()
    {
        return getBoolean("UseCustomISay");
    }
}
