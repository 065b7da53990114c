package com.calvabex.pay;

import static com.calvabex.pay.PayApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.view.View;
import android.widget.Button;

import com.android.vending.billing.IInAppBillingService;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.SplashScreenActivity;
import com.calvabex.iap.IabHelper;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.UserPrefs;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * J24: Play subscription restore. The splash screen's inventory check asks the store (through IabHelper)
 * what the reader owns; the settings screen offers a restore only for a purchase the store reports.
 * The billing stand-in owns nothing; only the store made here holds a purchase, signed with this test's key.
 */
@RunWith(RobolectricTestRunner.class)
public class RestoreTest {
    private static final Intent BIND = new Intent("com.android.vending.billing.InAppBillingService.BIND")
            .setPackage("com.android.vending");
    private KeyPair storeKey;

    @Before
    public void setUp() throws Exception {
        PayApp.start();
        // a publication that sells through Play
        PayApp.config("iap_config", new JSONObject(AppConfig.getIAPconfig()).put("use_iap", true));
        ResolveInfo store = new ResolveInfo();
        store.serviceInfo = new ServiceInfo();
        store.serviceInfo.packageName = "com.android.vending";
        store.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(PayApp.ctx().getPackageManager()).addResolveInfoForIntent(BIND, store);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        storeKey = generator.generateKeyPair();
    }

    @Test
    public void restoreWithoutAPurchaseLeavesTheReaderUnpaid() throws Exception {
        UserPrefs.setSubscribedToFreeContent(true);   // restored on this device before; the store no longer has it
        inventoryCheck(new Binder());                  // answered by the billing stand-in: nothing owned
        assertFalse(UserPrefs.isSubscribedToFreeContent());
        assertFalse(settingsRestoreButton().isEnabled());

        // a purchase whose signature is not the store's is no purchase
        KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        inventoryCheck(new TestStore(other.getPrivate()));
        assertFalse(UserPrefs.isRestoreSubscription());
        assertFalse(settingsRestoreButton().isEnabled());
        assertEquals(0, Subscription.getStatus(PayApp.ctx(), PayApp.paidStory()));
    }

    @Test
    public void storePurchaseIsRestoredFromTheSettings() throws Exception {
        inventoryCheck(new TestStore(storeKey.getPrivate()));
        assertTrue(UserPrefs.isRestoreSubscription());
        View restore = settingsRestoreButton();
        assertTrue(restore.isEnabled());

        restore.performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        AlertDialog restored = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Subscription Restored Successfully", shadowOf(restored).getMessage().toString());
        Button ok = restored.getButton(AlertDialog.BUTTON_NEGATIVE);   // the dialog's only button
        assertEquals("Ok", ok.getText().toString());
        ok.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(UserPrefs.isSubscribedToFreeContent());
        assertEquals(2, Subscription.getStatus(PayApp.ctx(), PayApp.paidStory()));   // not signed in
    }

    /** SplashScreenActivity.initIAB's steps, with a helper holding the store's key (this build has none). */
    private void inventoryCheck(IBinder storeBinder) throws Exception {
        shadowOf(PayApp.ctx()).setComponentNameAndServiceForBindServiceForIntent(BIND,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), storeBinder);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).get();
        IabHelper helper = new IabHelper(PayApp.ctx(), Base64.encodeToString(storeKey.getPublic().getEncoded(), Base64.NO_WRAP));
        Field mHelper = SplashScreenActivity.class.getDeclaredField("mHelper");
        Field listener = SplashScreenActivity.class.getDeclaredField("mGotInventoryListener");
        mHelper.setAccessible(true);
        listener.setAccessible(true);
        mHelper.set(splash, helper);
        helper.startSetup(result -> {
            assertTrue(result.toString(), result.isSuccess());
            helper.queryInventoryAsync((IabHelper.QueryInventoryFinishedListener) get(listener, splash));
        });
        waitFor(() -> get(mHelper, splash) == null, "inventory check");   // its listener disposes the helper
    }

    private static View settingsRestoreButton() {
        SectionFrontActivity front = Robolectric.buildActivity(SectionFrontActivity.class).setup().get();
        front.showSettingsFragment(true);
        waitFor(() -> front.findViewById(R.id.restoreSubButton) != null, "settings");
        return front.findViewById(R.id.restoreSubButton);
    }

    private static Object get(Field field, Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** A store holding one monthly subscription, its purchase data signed with the given key. */
    private static final class TestStore extends IInAppBillingService.Stub {
        private final ArrayList<String> data = new ArrayList<>();
        private final ArrayList<String> signatures = new ArrayList<>();

        TestStore(PrivateKey key) throws Exception {
            String purchase = new JSONObject().put("productId", new JSONObject(AppConfig.getIAPconfig()).getString("product_id_1m"))
                    .put("purchaseState", 0).put("purchaseToken", "token-1").toString();
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(key);
            signature.update(purchase.getBytes());
            data.add(purchase);
            signatures.add(Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return 0;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 3);
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            boolean subs = IabHelper.ITEM_TYPE_SUBS.equals(type);
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", subs ? new ArrayList<>(java.util.List.of("sub")) : new ArrayList<>());
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", subs ? data : new ArrayList<>());
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", subs ? signatures : new ArrayList<>());
            return bundle;
        }
    }
}
