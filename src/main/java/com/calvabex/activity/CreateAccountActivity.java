package com.calvabex.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

/**
 * Links the Play subscription on this device to the device's primary Google account
 * (LINKED_GOOGLE_ACCOUNT). Only a subscribed reader can link; the splash screen's inventory check
 * clears the link again when the subscription or the account goes away.
 */
public class CreateAccountActivity extends MFFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);

        final String googleAccount = Utils.getPrimaryGoogleAccount(this);
        TextView message = findViewById(R.id.createAccountMessage);
        if (!UserPrefs.isSubscribedToFreeContent()) {
            message.setText(R.string.linkAccountNoSubscription);
            findViewById(R.id.linkAccount).setEnabled(false);
        } else if (TextUtils.isEmpty(googleAccount)) {
            message.setText(R.string.linkAccountNoGoogleAccount);
            findViewById(R.id.linkAccount).setEnabled(false);
        } else {
            message.setText(getString(R.string.linkAccountPrompt, googleAccount));
            findViewById(R.id.linkAccount).setOnClickListener(v -> {
                UserPrefs.setLinkedGoogleAccount(googleAccount);
                showToast(getString(R.string.linkAccountDone, googleAccount));
                finish();
            });
        }
    }
}
