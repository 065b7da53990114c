/*
 * Reads and writes three on/off push settings (push, sound and vibration) held in UserPrefs, and
 * logs each call through Utils.logPush. Each setter stores a resource integer chosen by its flag,
 * and each getter reports enabled for any stored value other than -1.
 */
package com.calvabex.pushnotification;

import android.content.Context;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

public class WhizFCMInterface {
    public static boolean isPushEnabled(Context context) {
        Utils.logPush("WhizFCMInterface.isPushEnabled()");

        // Any stored value except -1 counts as enabled, so the result depends on what
        // R.integer.pushDisabled holds when the setter writes it.
        return UserPrefs.getWhizPushEnabled() != -1;
    }

    public static void setPushEnabled(Context context, boolean pushEnabled) {
        Utils.logPush("WhizFCMInterface.setPushEnabled() " + pushEnabled);

        // The stored number comes from app resources rather than a literal, and the getter above
        // compares it only against -1.
        int enable = context.getResources().getInteger(pushEnabled? R.integer.pushEnabled : R.integer.pushDisabled);

        UserPrefs.setWhizPushEnabled(enable);
    }

    public static boolean isSoundEnabled(Context context) {
        Utils.logPush("WhizFCMInterface.isSoundEnabled()");

        return UserPrefs.getWhizPushSoundEnabled() != -1;
    }

    public static void setSoundEnabled(Context context, boolean soundEnabled) {
        Utils.logPush("WhizFCMInterface.setSoundEnabled() " + soundEnabled);

        int enable = context.getResources().getInteger(soundEnabled?R.integer.pushEnabled:R.integer.pushDisabled);

        UserPrefs.setWhizPushSoundEnabled(enable);
    }

    public static boolean isVibrationEnabled(Context context) {
        Utils.logPush("WhizFCMInterface.isVibrationEnabled()");

        return UserPrefs.getWhizPushVibrationEnabled() != -1;
    }

    public static void setVibrationEnabled(Context context, boolean vibrationEnabled) {
        Utils.logPush("WhizFCMInterface.setVibrationEnabled()" + vibrationEnabled);

        int enable = context.getResources().getInteger(vibrationEnabled?R.integer.pushEnabled:R.integer.pushDisabled);

        UserPrefs.setWhizPushVibrationEnabled(enable);
    }
}
