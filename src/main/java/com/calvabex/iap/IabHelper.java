/*
 * Wraps Play's in-app billing service through its bound interface: startSetup binds and, once
 * connected, checks API v3 support for in-app items and subscriptions, and only then sets
 * mSetupDone. queryInventoryAsync and launchSubscriptionPurchaseFlow need that flag and throw
 * without it. Inventory queries page through getPurchases on a worker thread, keep only purchases
 * whose signature verifies against the key given to the constructor, and post the Inventory to the
 * main thread. A purchase flow stores its request code and listener, which handleActivityResult
 * consumes once, checking the signature before building a Purchase. dispose unbinds and clears the
 * service, context and pending listener; setup and inventory callbacks that arrive later are
 * skipped.
 */
package com.calvabex.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to Play's in-app billing service (API v3): binds to it, lists the reader's purchases and
 * buys a subscription. Every purchase must carry a valid signature for the app's licence key
 * (base64 RSA public key); unsigned or badly signed purchases are dropped.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    /**
     * Codes returned by the billing service itself; 0 is the only success value that
     * IabResult.isSuccess accepts.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * The helper's own codes are negative and never 0, so IabResult.isSuccess reports each of them
     * as a failure.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    /**
     * Passed as the type argument of isBillingSupported, getBuyIntent and getPurchases; SUBS is
     * also stored in each Purchase built here.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Every call to the service passes this version.
     */
    private static final int API_VERSION = 3;
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * getPurchases returns this token when more pages remain, and queryPurchases passes it back to
     * fetch the next page.
     */
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    /**
     * The application context, not the caller's; dispose sets it to null, which is why dispose
     * checks it before unbinding.
     */
    private Context mContext;
    private final String mPackageName;
    private final String mSignatureBase64;
    /**
     * Set when the service connects and set to null on disconnection or dispose;
     * queryInventoryAsync copies it into a local before its thread starts.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * True only after both support checks have run without a failure; startSetup throws if it is
     * already true, and dispose clears it so checkSetupDone rejects later operations.
     */
    private boolean mSetupDone;
    /**
     * Checked by onServiceConnected and by the inventory result post, so neither reaches its
     * listener after dispose.
     */
    private boolean mDisposed;
    /**
     * When false, queryInventoryAsync reports success with an empty inventory and the purchase
     * flow fails with -1009.
     */
    private boolean mSubscriptionsSupported;
    private boolean mDebugLog;

    /**
     * The pending purchase: both fields are set just before the purchase screen starts, and
     * handleActivityResult matches on the code and clears the listener.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * An empty key is accepted here, but verifyPurchase then rejects every purchase, so no
     * inventory entry or purchase is ever reported.
     */
    public IabHelper(Context context, String base64PublicKey) {
        mContext = context.getApplicationContext();
        mPackageName = mContext.getPackageName();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds to the billing service and checks that it supports API v3; the listener hears the
     * result on the main thread.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");

        // The connection object must exist before bindService is called; dispose later passes the
        // same object to unbindService.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Until the service connects again, mService stays null.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is ignored, and the setup listener is
                // never called.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                try {
                    // In-app support is required: any non-OK code ends setup with that code, and
                    // mSetupDone stays false.
                    int response = mService.isBillingSupported(API_VERSION, mPackageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    // Subscription support is optional: a non-OK answer only leaves
                    // mSubscriptionsSupported false, and setup still succeeds.
                    response = mService.isBillingSupported(API_VERSION, mPackageName, ITEM_TYPE_SUBS);
                    mSubscriptionsSupported = response == BILLING_RESPONSE_RESULT_OK;
                    mSetupDone = true;
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                // Sits outside the try, so it runs only when no early return or RemoteException
                // happened.
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Pins the intent to the Play Store package, so only that app's billing service is bound.
        serviceIntent.setPackage("com.android.vending");
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
        // bindService is attempted only when a matching service resolves, because of the
        // short-circuit; either failure ends setup with code 3.
        if (services == null || services.isEmpty()
                || !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // Cleared so that dispose does not try to unbind a connection that was never bound.
            mServiceConn = null;
            // Posted instead of called directly, so the listener hears after startSetup returns
            // and on the main thread, just as on the connected path.
            new Handler(Looper.getMainLooper()).post(() -> listener.onIabSetupFinished(
                    new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.")));
        }
    }

    /** Unbinds from the billing service; the helper can't be used afterwards. */
    public void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        if (mServiceConn != null && mContext != null) {
            mContext.unbindService(mServiceConn);
        }
        mDisposed = true;
        mContext = null;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Lists the owned subscriptions on a worker thread; the listener hears the result on the main
     * thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        final Handler handler = new Handler(Looper.getMainLooper());
        // Captured on the calling thread, so the worker uses the service as it was at call time
        // even if mService changes later.
        final IInAppBillingService service = mService;
        new Thread(() -> {
            // Starts empty; purchases added before a later page fails are still handed to the
            // listener together with the error result.
            Inventory inventory = new Inventory();
            IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
            try {
                if (mSubscriptionsSupported) {
                    int response = queryPurchases(service, inventory, ITEM_TYPE_SUBS);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        result = new IabResult(response, "Error refreshing inventory (querying owned subscriptions).");
                    }
                }
            } catch (RemoteException e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
            }
            final IabResult finalResult = result;
            handler.post(() -> {
                if (!mDisposed) {
                    listener.onQueryInventoryFinished(finalResult, inventory);
                }
            });
        }, "queryInventoryAsync").start();
    }

    /**
     * Starts the store's purchase screen for a subscription. The outcome reaches the listener from
     * handleActivityResult, which the activity must call from its onActivityResult.
     */
    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener) {
        // Throws IllegalStateException before setup finishes or after dispose.
        checkSetupDone("launchSubscriptionPurchaseFlow");
        if (!mSubscriptionsSupported) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE,
                    "Subscriptions are not available."), null);
            return;
        }
        try {
            // The empty string is the developer payload, so no payload goes with the purchase.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mPackageName, sku, ITEM_TYPE_SUBS, "");
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Stored only after a usable buy intent, so a failed call leaves no pending flow
            // behind for handleActivityResult.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The result returns through the activity's onActivityResult with this request code;
            // the fill-in intent is empty and all flags are 0.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Returns true when the result belongs to the purchase flow started here; the purchase is
     * reported only when its signature verifies.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for other request codes, or when no flow is pending, so the activity can
        // handle the result itself.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any callback, so a second result with the same code returns false and the
        // listener hears only once.
        mPurchaseListener = null;

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // getExtras may be null, and a null bundle or one without a code counts as OK; an intent
        // with no code and RESULT_OK therefore goes on to the signature checks.
        int responseCode = getResponseCodeFromBundle(data.getExtras());
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // For example, RESULT_OK with service code 7 reports code 7 as "Problem purchasing item.",
        // while RESULT_CANCELED reports -1005 whatever the service code.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                        "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            // Verification happens before parsing, so JSON that fails the check is never turned
            // into a Purchase.
            if (!verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed."), null);
                return true;
            }
            Purchase purchase;
            try {
                // The type is always subscription here, because this flow only buys subscriptions.
                purchase = new Purchase(ITEM_TYPE_SUBS, purchaseData);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * The first call passes a null token and each later call passes the token just returned. It
     * returns the first non-OK service code, or -1002 when a list is missing. A JSONException from
     * Purchase propagates to queryInventoryAsync, which reports -1002.
     */
    private int queryPurchases(IInAppBillingService service, Inventory inventory, String itemType) throws JSONException, RemoteException {
        String continueToken = null;
        do {
            Bundle ownedItems = service.getPurchases(API_VERSION, mPackageName, itemType, continueToken);
            int response = getResponseCodeFromBundle(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            // All three lists must be present, even if they are empty.
            if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST)
                    || !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
                    || !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
                return IABHELPER_BAD_RESPONSE;
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            for (int i = 0; i < purchaseDataList.size(); i++) {
                String purchaseData = purchaseDataList.get(i);
                // A data entry with no signature at its index gets null and fails verification;
                // with 3 data entries and 2 signatures, the third purchase is dropped.
                String signature = i < signatureList.size() ? signatureList.get(i) : null;
                if (verifyPurchase(mSignatureBase64, purchaseData, signature)) {
                    // Inventory is keyed by product id, so a later purchase of the same product
                    // replaces an earlier one.
                    inventory.addPurchase(new Purchase(itemType, purchaseData));
                } else {
                    Log.w(TAG, "Purchase signature verification FAILED, purchase ignored.");
                }
            }
            // getString gives null when the key is absent, and TextUtils.isEmpty treats both null
            // and "" as the last page.
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** A missing response code means OK, as the billing service documents. */
    private int getResponseCodeFromBundle(Bundle b) {
        // For example, an absent code gives 0, an Integer 3 gives 3, and a value of any other
        // type, such as a Long, gives -1002.
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        if (o == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (o instanceof Integer) {
            return (Integer) o;
        }
        return IABHELPER_BAD_RESPONSE;
    }

    /** SHA1withRSA signature of the purchase JSON, checked against the licence key. */
    private static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Any null or empty input returns false without touching the crypto classes.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is decoded from base64 as an X.509 public key encoding on every call.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the purchase JSON exactly as the service returned it, so it
            // must not be reformatted first.
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Signature check failed: " + e);
            return false;
        }
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    private void logDebug(String msg) {
        // Debug messages appear only after enableDebugLogging(true).
        if (mDebugLog) Log.d(TAG, msg);
    }
}
