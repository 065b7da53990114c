/*
 * Shows a bottom-sheet prompt that asks the user to allow push notifications, and records the
 * choice. onCreateDialog builds the dialog. Once the dialog is shown, setupFullHeight expands the
 * sheet and turns off dragging, so the two buttons wired in onCreateView are the way out.
 * Accepting sets up topics and turns push, sound and vibration on. Declining turns push off
 * through both WhizFCMInterface and FCMTopicManager. Either button calls the optional listener
 * before dismissing, so the host can carry on its own flow after the choice is stored.
 */
package com.calvabex.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.mflib_common.R;
import com.calvabex.pushnotification.WhizFCMInterface;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.Utils;

public class PushNotificationConsentDialogFragment extends BottomSheetDialogFragment {

    /**
     * Creates the fragment with an empty argument bundle, so arguments are already set when the
     * fragment is attached.
     */
    public static PushNotificationConsentDialogFragment newInstance() {
        Bundle args = new Bundle();
        PushNotificationConsentDialogFragment fragment = new PushNotificationConsentDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.push_notification_confirmation_dialog, container);
        // The try covers formatting the message and wiring both listeners. If a view is missing or
        // the format fails, only a stack trace is printed, and the partly wired view is still
        // returned.
        try {
            ((TextView) v.findViewById(R.id.tvMessage)).setText(getString(R.string.push_dialog_text, Utils.getAppName(getContext())));
            v.findViewById(R.id.btnAccept).setOnClickListener((btnView) -> {
                // The enable broadcast is sent only when the pushSystem resource is something
                // other than "fcm". In both cases the topic and WhizFCMInterface calls below still
                // run.
                if (!getString(R.string.pushSystem).equals("fcm")) {
                    Utils.sendPushEnabledBroadcast(true);
                }

                // Topics are initialised before the push flag is stored as enabled.
                FCMTopicManager.initTopics();
                WhizFCMInterface.setPushEnabled(getContext(), true);
                WhizFCMInterface.setSoundEnabled(getContext(), true);
                WhizFCMInterface.setVibrationEnabled(getContext(), true);
                // The listener runs first and the dialog is dismissed after it. A null listener
                // just skips the callback.
                if (dialogClosedListener!=null) {
                    dialogClosedListener.onDialogClosed();
                }
                dismiss();
            });
            v.findViewById(R.id.btnCancel).setOnClickListener((btnView) -> {
                // Declining still stores sound and vibration as enabled. Only the push flag and
                // the topic manager's push state are turned off.
                WhizFCMInterface.setPushEnabled(getContext(), false);
                FCMTopicManager.enablePush(false);
                WhizFCMInterface.setSoundEnabled(getContext(), true);
                WhizFCMInterface.setVibrationEnabled(getContext(), true);
                if (dialogClosedListener!=null) {
                    dialogClosedListener.onDialogClosed();
                }
                dismiss();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    /**
     * Optional callback set by the host through setOnDialogClosedListener. It is a plain field, so
     * it is not kept if the framework recreates the fragment.
     */
    private OnDialogClosedListener dialogClosedListener;
    public void setOnDialogClosedListener(OnDialogClosedListener listener) {
        dialogClosedListener = listener;
    }
    public interface OnDialogClosedListener {
        public void onDialogClosed();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Only logs, then leaves cancel handling to the superclass.
        Log.d("MF", "Push Notification Consent Dialog.... onCancel() should never get called!");
        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // When MFApp.isPhone() is false, the window gets FLAG_FULLSCREEN, which hides the status
        // bar while the sheet is up.
        if (!MFApp.isPhone()) {
            // Make dialog full screen on tablets/other devices
            Window w = dialog.getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Configure the bottom sheet dialog to always be fully open
        dialog.setOnShowListener(dialogInterface -> {
            // The show listener runs once the sheet's views exist, which setupFullHeight needs in
            // order to find design_bottom_sheet.
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
            setupFullHeight(bottomSheetDialog);
        });
        return dialog;
    }

    private void setupFullHeight(BottomSheetDialog bottomSheetDialog) {
        // design_bottom_sheet is the Material library's id for the frame that holds the sheet
        // content.
        FrameLayout bottomSheet = (FrameLayout) bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();

        // The expanded state plus fit-to-contents opens the sheet to the height of its content.
        // The peek height is taken from the frame's layout height, and with dragging off the user
        // cannot swipe the sheet down or away.
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setFitToContents(true);
        behavior.setPeekHeight(layoutParams.height);

        behavior.setDraggable(false);
    }
}
