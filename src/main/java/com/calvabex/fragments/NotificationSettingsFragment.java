/*
 * Builds the notification settings screen from the push state stored through PushMessageHandler,
 * WhizFCMInterface and FCMTopicManager, and writes each toggle straight back through the same
 * helpers as the user flips it. The push switch drives the rest: it also updates FCMTopicManager
 * and, through enableOptions, enables or disables the sound, vibration and topic controls. Topic
 * checkboxes are created from FCMTopicManager's topic list during view creation, so enableOptions
 * has to run after they are added.
 */
package com.calvabex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.mflib_common.R;
import com.calvabex.pushnotification.PushMessageHandler;
import com.calvabex.pushnotification.WhizFCMInterface;
import com.calvabex.utils.Utils;

import java.util.List;

/**
 * In-app notification settings: push on/off, sound, vibration and the push topics (tags) the user
 * wants to receive.
 */
public class NotificationSettingsFragment extends Fragment {

    /**
     * Kept so enableOptions can reach the switches and topic checkboxes after onCreateView
     * returns; it is set again on each view creation.
     */
    private View rootView;

    public NotificationSettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.notification_settings_fragment, container, false);
        // Taps must not reach the screen underneath.
        rootView.setOnClickListener(null);
        rootView.findViewById(R.id.notifSettingsBack).setOnClickListener(v -> getParentFragmentManager().popBackStack());

        CompoundButton pushSwitch = rootView.findViewById(R.id.notifSettingsPush);
        // Checked before the listener is attached, so showing the stored state neither writes it
        // back nor sends the broadcast.
        pushSwitch.setChecked(PushMessageHandler.isPushEnabled());
        pushSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // As in the push consent dialog, the broadcast is for push systems other than fcm.
            if (!getString(R.string.pushSystem).equals("fcm")) {
                Utils.sendPushEnabledBroadcast(isChecked);
            }
            WhizFCMInterface.setPushEnabled(requireContext(), isChecked);
            FCMTopicManager.enablePush(isChecked);
            enableOptions(isChecked);
        });

        CompoundButton soundSwitch = rootView.findViewById(R.id.notifSettingsSound);
        soundSwitch.setChecked(WhizFCMInterface.isSoundEnabled(requireContext()));
        soundSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> WhizFCMInterface.setSoundEnabled(requireContext(), isChecked));

        CompoundButton vibrationSwitch = rootView.findViewById(R.id.notifSettingsVibration);
        vibrationSwitch.setChecked(WhizFCMInterface.isVibrationEnabled(requireContext()));
        vibrationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> WhizFCMInterface.setVibrationEnabled(requireContext(), isChecked));

        LinearLayout topicsLayout = rootView.findViewById(R.id.notifSettingsTopics);
        List<String> tags = FCMTopicManager.getPushTopicList();
        String[] labels = getResources().getStringArray(R.array.pushTopicLabels);
        // Labels pair with tags by position. With three tags and two labels, the third checkbox
        // shows its raw tag as text.
        for (int i = 0; i < tags.size(); i++) {
            final String tag = tags.get(i);
            CheckBox checkBox = new CheckBox(requireContext());
            checkBox.setText(i < labels.length ? labels[i] : tag);
            checkBox.setTag(tag);
            checkBox.setChecked(FCMTopicManager.isTopicEnabled(tag));
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> FCMTopicManager.setTopicEnabled(tag, isChecked));
            topicsLayout.addView(checkBox);
        }
        // The topics heading is hidden when the list is empty, since no checkboxes would follow
        // it.
        rootView.findViewById(R.id.notifSettingsTopicsTitle).setVisibility(tags.isEmpty() ? View.GONE : View.VISIBLE);

        // Runs after the topic checkboxes exist, so they also start disabled when push is off.
        enableOptions(pushSwitch.isChecked());
        return rootView;
    }

    /**
     * Sound, vibration and topics apply only while push is on.
     */
    private void enableOptions(boolean enabled) {
        rootView.findViewById(R.id.notifSettingsSound).setEnabled(enabled);
        rootView.findViewById(R.id.notifSettingsVibration).setEnabled(enabled);
        ViewGroup topicsLayout = rootView.findViewById(R.id.notifSettingsTopics);
        // Every child of the topics layout is toggled; it holds the checkboxes added in
        // onCreateView.
        for (int i = 0; i < topicsLayout.getChildCount(); i++) {
            topicsLayout.getChildAt(i).setEnabled(enabled);
        }
    }
}
