/*
 * Watches shared preference changes and, when the push-enabled key changes, re-sends the setting
 * as a broadcast whose action is the package name plus that key, with a boolean extra under the
 * same key.
 */
package com.calvabex.utils;

import android.content.Intent;
import android.content.SharedPreferences;

import com.calvabex.mflib_common.R;

public class PushNotificationSettingsChangedListener implements SharedPreferences.OnSharedPreferenceChangeListener
{
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        try
        {
            // The key can be null, for example when preferences are cleared on newer Android
            // versions, hence the null check.
            if (key != null && key.equals("WHIZ_PUSH_ENABLED"))
            {
                //Broadcast an intent indicating this change.
                int status = sharedPreferences.getInt(key, R.integer.pushNotConfigured);
                // Uses the static MFApp context, so MFApp.onCreate must have run before this
                // listener fires.
                Intent intent = new Intent(MFApp.getContext().getPackageName() + ".WHIZ_PUSH_ENABLED");
                intent.putExtra("WHIZ_PUSH_ENABLED", (status == R.integer.pushEnabled)); //Put a boolean true/false for convenience.
                MFApp.getContext().sendBroadcast(intent);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
