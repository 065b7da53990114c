/*
 * Builds the dialog from PaymeterModel's singleton config and routes both buttons through one
 * onClick, while back or a tap outside arrives through onCancel instead. Both ways of closing
 * without login call countFreeView, and the login button never counts a view.
 */
package com.calvabex.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.calvabex.mflib_common.R;
import com.calvabex.model.PaymeterModel;
import com.calvabex.utils.UserPrefs;

/**
 * The metered paywall's dialog: shows the paymeter config's messages for the reader's current
 * free-view count, and a login button with the config's text. Closing it (button or back) reports
 * onPaymeterDismissed, the login button onLoginButtonClicked; the caller decides what either opens.
 * Callers count only the free views shown without the dialog: closing it while free views remain
 * opens the item, so the dialog counts that view.
 */
public class PayMeterDialogFragment extends DialogFragment implements View.OnClickListener {

    public static final String TAG = "PAYMETER_DIALOG_FRAGMENT";

    /**
     * May stay null; events are then dropped after the dialog has closed and the view has been
     * counted.
     */
    private OnPaymeterDialogEventListener mEventListener;

    public interface OnPaymeterDialogEventListener {
        void onPaymeterDismissed();

        void onLoginButtonClicked();
    }

    public PayMeterDialogFragment setEventListener(OnPaymeterDialogEventListener listener) {
        mEventListener = listener;
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pay_meter_dialog, container, false);

        // No config is read while canUsePaymeter is false. The dialog then adds no messages and
        // keeps the layout's own login text.
        PaymeterModel paymeterModel = PaymeterModel.getInstance();
        PaymeterModel.PaymeterConfig config = null;
        if (paymeterModel.canUsePaymeter()) {
            // The config is picked by the reader's current free-view count, so the messages can
            // change from one view to the next.
            config = paymeterModel.getPaymeterConfig(UserPrefs.getFreeStoryViewedCount());
        }

        Button login = view.findViewById(R.id.paymeterLogin);
        if (config != null) {
            LinearLayout messages = view.findViewById(R.id.paymeterMessages);
            for (String message : config.getMessageList()) {
                // Blank entries in the message list are skipped rather than shown as empty rows.
                if (!TextUtils.isEmpty(message)) {
                    TextView textView = new TextView(getContext());
                    textView.setText(message);
                    messages.addView(textView);
                }
            }
            if (!TextUtils.isEmpty(config.getLoginButtonText())) {
                login.setText(config.getLoginButtonText());
            }
        }
        login.setOnClickListener(this);
        view.findViewById(R.id.paymeterClose).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // dismiss() does not go through onCancel, so the close button's view is counted here and
        // only once.
        dismiss();
        // Any id other than the login button counts as closing; only paymeterClose is wired here
        // besides login.
        if (v.getId() != R.id.paymeterLogin) {
            countFreeView();
        }
        if (mEventListener == null) {
            return;
        }
        if (v.getId() == R.id.paymeterLogin) {
            mEventListener.onLoginButtonClicked();
        } else {
            mEventListener.onPaymeterDismissed();
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Back or a tap outside cancels the dialog and lands here; the view is counted like a tap
        // on the close button.
        super.onCancel(dialog);
        countFreeView();
        if (mEventListener != null) {
            mEventListener.onPaymeterDismissed();
        }
    }

    private void countFreeView() {
        PaymeterModel paymeterModel = PaymeterModel.getInstance();
        // The counter grows only while canUseFreeContent holds.
        if (paymeterModel.canUseFreeContent()) {
            paymeterModel.incrementFreeContentUsedCount();
        }
    }
}
