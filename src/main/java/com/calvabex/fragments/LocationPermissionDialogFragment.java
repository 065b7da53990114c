/*
 * Shows a bottom sheet that explains why the app wants location access, with background-access
 * wording that depends on the OS release, and reports the user's choice. onCreateView builds the
 * message and wires the two action buttons. Each button notifies the listener registered through
 * the setter and then dismisses the sheet. Two link views open legal pages in an in-app web view.
 * onCreateDialog installs a show listener that forces the sheet fully expanded and non-draggable
 * once its container exists.
 */
package com.calvabex.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.Utils;

public class LocationPermissionDialogFragment extends BottomSheetDialogFragment {
    /**
     * Returns the hosting activity. This is null while the fragment is detached, and it is passed
     * straight to the URL launcher.
     */
    private androidx.fragment.app.FragmentActivity getLifecycleActivity() {
        return getActivity();
    }


    /**
     * Optional receiver of the button choices. While it is null, the buttons only dismiss the
     * sheet. It is read at click time, so it can be set any time before the user taps.
     */
    private LocationPermissionEventListener eventListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.location_permission_info_dialog, container);
        try {
            TextView tvMessage2 = root.findViewById(R.id.tvMessage2);
            // On Android 10 and later, a formatted sentence naming the settings option that grants
            // background location is appended to the base message. Older releases show only the
            // base message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                String allowLabel;
                // From Android 11, the label is read from the system so it matches the wording
                // shown in settings. On Android 10, a fixed English label is used instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    PackageManager packageManager = getContext().getPackageManager();
                    allowLabel = packageManager.getBackgroundPermissionOptionLabel().toString();
                } else {
                    allowLabel = "Allow all the time";
                }
                String secondMessage = getString(R.string.bgLocationMessageQ, allowLabel);
                String desc = getString(R.string.bgLocationMessage2) + " " + secondMessage;
                tvMessage2.setText(desc);
            } else {
                tvMessage2.setText(R.string.bgLocationMessage2);
            }

            // The listener runs before dismiss, so it is called while the fragment is still
            // attached.
            root.findViewById(R.id.btnShareLocation).setOnClickListener(view -> {
                if (null != eventListener) {
                    eventListener.onPositiveButtonClicked();
                }
                dismiss();
            });
            root.findViewById(R.id.btnCancel).setOnClickListener(view -> {
                if (null != eventListener) {
                    eventListener.onNegativeButtonClicked();
                }
                dismiss();
            });

            root.findViewById(R.id.tvTermsLink).setOnClickListener(vw -> {
                String url = AppConfig.getTermsConditionsUrl();
                Utils.launchUrlInWebkit(getLifecycleActivity(), url, "Terms & Conditions", "");
            });

            root.findViewById(R.id.tvPrivacyLink).setOnClickListener(vw -> {
                String url = AppConfig.getPrivacyPolicyUrl();

                Utils.launchUrlInWebkit(getLifecycleActivity(), url, "Privacy Policy", "");
            });

        } catch (Exception e) {
            // A failure while binding views is only logged. The sheet is still shown, with
            // whatever was set up before the error.
            e.printStackTrace();
        }

        return root;
    }

    public void setLocationPermissionDialogEventListener(LocationPermissionEventListener listener) {
        this.eventListener = listener;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        Log.d("MF", "Location permission info dialog cancelled");
        super.onCancel(dialog);
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The bottom-sheet container only exists once the dialog is shown, so sizing is deferred
        // to the show listener. The cast holds because the bottom-sheet superclass creates a
        // BottomSheetDialog.
        dialog.setOnShowListener(dialogInterface -> {
            setupFullHeight((BottomSheetDialog) dialogInterface);
        });

        return dialog;
    }

    /**
     * Finds the Material bottom-sheet container by its library id and opens it fully. It then uses
     * the container's layout height as the peek height and disables dragging, so the sheet cannot
     * be swiped down.
     */
    private void setupFullHeight(BottomSheetDialog dialog) {

        FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();

        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setFitToContents(true);
        behavior.setPeekHeight(layoutParams.height);
        behavior.setDraggable(false);
    }

    /**
     * Positive fires for the share-location button and negative for cancel. Each fires once per
     * tap, just before the sheet dismisses.
     */
    public interface LocationPermissionEventListener {
        void onPositiveButtonClicked();

        void onNegativeButtonClicked();
    }

}
