/*
 * Sets up the store billing helper, enables the monthly and annual buttons only after that setup
 * succeeds, starts the purchase flow for the product the user picks, and records a completed
 * purchase in UserPrefs before closing. mHelper is shared by the setup callback, the click
 * handler, the purchase listener, onActivityResult and onDestroy. onDestroy disposes it and sets
 * it to null, and each callback returns early on null. The store's answer arrives through
 * onActivityResult, which offers it to mHelper.handleActivityResult before the base class sees it.
 */
package com.calvabex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calvabex.iap.IABConfig;
import com.calvabex.iap.IabHelper;
import com.calvabex.iap.IabResult;
import com.calvabex.iap.Purchase;
import com.calvabex.loginmanager.LoginManager;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

/**
 * Subscribe screen shown instead of the login page when the publication sells through Play:
 * monthly or annual subscription through the store, or login for readers who already have an
 * account. Only a purchase the store returns, signed for the app's licence key and in state
 * purchased, sets SUBSCRIBED_TO_FREE_CONTENT.
 */
public class SubscriptionActivity extends MFFragmentActivity implements View.OnClickListener {

    /**
     * Passed with the purchase flow so the result that comes back through onActivityResult can be
     * matched to this request.
     */
    private static final int REQ_CODE_SUBSCRIBE = 10001;

    private IabHelper mHelper;
    private IABConfig mIabConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
        mIabConfig = new IABConfig(this);

        findViewById(R.id.subscribeMonthly).setOnClickListener(this);
        findViewById(R.id.subscribeAnnual).setOnClickListener(this);
        findViewById(R.id.subscriptionLogin).setOnClickListener(this);
        // With noLogin set, the login button is hidden and readers get only the two purchase
        // buttons.
        if (getResources().getBoolean(R.bool.noLogin)) {
            findViewById(R.id.subscriptionLogin).setVisibility(View.GONE);
        }
        // Keeps the purchase buttons from starting a flow before startSetup reports success; they
        // stay disabled if setup fails or there is no helper.
        enableSubscribeButtons(false);

        // May return null; then the unavailable message shows and only the login button works.
        mHelper = Utils.getIabHelper(getApplicationContext());
        if (mHelper == null) {
            ((TextView) findViewById(R.id.subscriptionMessage)).setText(R.string.subscriptionUnavailable);
            return;
        }
        mHelper.startSetup(result -> {
            // The setup callback can arrive after onDestroy has disposed and cleared the helper,
            // so it does nothing then.
            if (mHelper == null) return;
            if (!result.isSuccess()) {
                showToast("Problem setting up in-app billing: " + result);
                ((TextView) findViewById(R.id.subscriptionMessage)).setText(R.string.subscriptionUnavailable);
                return;
            }
            enableSubscribeButtons(true);
        });
    }

    /**
     * Only the two purchase buttons; the login button stays usable throughout.
     */
    private void enableSubscribeButtons(boolean enabled) {
        findViewById(R.id.subscribeMonthly).setEnabled(enabled);
        findViewById(R.id.subscribeAnnual).setEnabled(enabled);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.subscriptionLogin) {
            LoginManager.showLoginPage(this, true);
        } else if (mHelper != null) {
            // Any id other than login and subscribeMonthly picks the annual product, so
            // subscribeAnnual gives getProductId1Y().
            String sku = id == R.id.subscribeMonthly ? mIabConfig.getProductId1M() : mIabConfig.getProductId1Y();
            mHelper.launchSubscriptionPurchaseFlow(this, sku, REQ_CODE_SUBSCRIBE, mPurchaseFinishedListener);
        }
    }

    private final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener =
            new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // The listener can fire after onDestroy, so a cleared helper means the result is
            // ignored.
            if (mHelper == null) return;
            if (result.isFailure()) {
                showToast("Subscription not completed: " + result);
                return;
            }
            // Purchase state 0 is the only case that grants access; a success result with a null
            // purchase or any other state leaves the prefs unchanged and keeps the screen open
            // without a message.
            if (purchase != null && purchase.getPurchaseState() == 0) {
                UserPrefs.setSubscribedToFreeContent(true);
                UserPrefs.setRestoreSubscription(false);
                showToast(getString(R.string.subscriptionThanks));
                finish();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper gets the result first; the base class sees it only when there is no helper or
        // the helper does not handle it.
        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHelper != null) {
            // Disposed and then nulled so late setup or purchase callbacks hit their null checks.
            mHelper.dispose();
            mHelper = null;
        }
    }
}
