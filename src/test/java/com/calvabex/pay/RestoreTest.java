package com.calvabex.pay;

import static com.calvabex.pay.PayApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J24: Play subscription restore. This build holds no Play licence key, so the splash screen's inventory
 * check gets no billing helper and asks the store nothing: the settings screen offers no restore and the
 * reader stays unpaid, also for a publication that sells through Play.
 */
@RunWith(RobolectricTestRunner.class)
public class RestoreTest {

    @Test
    public void withoutALicenceKeyNothingIsRestored() throws Exception {
        PayApp.start();
        PayApp.config("iap_config", new JSONObject(AppConfig.getIAPconfig()).put("use_iap", true));
        assertNull(Utils.getIabHelper(PayApp.ctx()));   // SplashScreenActivity.initIAB stops here
        assertFalse(UserPrefs.isRestoreSubscription());

        SectionFrontActivity front = Robolectric.buildActivity(SectionFrontActivity.class).setup().get();
        front.showSettingsFragment(true);
        waitFor(() -> front.findViewById(R.id.restoreSubButton) != null, "settings");
        assertFalse(front.findViewById(R.id.restoreSubButton).isEnabled());
        assertEquals(0, Subscription.getStatus(PayApp.ctx(), PayApp.paidStory()));
    }
}
