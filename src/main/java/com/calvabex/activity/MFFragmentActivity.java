package com.calvabex.activity;

import android.content.pm.ActivityInfo;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.calvabex.utils.ChromeCustomTabsHelper;
import com.calvabex.utils.MFApp;

import java.util.List;

/**
 * Base of every activity: toasts, phone-only portrait, the custom-tabs helper for web content and
 * a count of the app's visible activities.
 */
public class MFFragmentActivity extends AppCompatActivity {

    /**
     * Set by code that is about to take the user out of the app on purpose (web link, login,
     * weather SDK ...), so that coming back is not taken for a return from the background; the next
     * start of an activity clears it.
     */
    public static boolean leaveCalled = false;

    private static int mVisibilityCount = 0;

    public boolean isSettingsPageOpen = false;

    private ChromeCustomTabsHelper mCustomTabsHelper;

    @Override
    protected void onStart() {
        super.onStart();
        // Back from the background, not from a page the app opened itself: the app-start ad is due
        // again, by the section front's rule.
        if (mVisibilityCount++ == 0 && !leaveCalled) {
            MFApp.setAppStartAdFlag(true);
            if (this instanceof SectionFrontActivity) {
                ((SectionFrontActivity) this).showAppStartAd();
            }
        }
        leaveCalled = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mVisibilityCount--;
    }

    @Override
    protected void onDestroy() {
        if (mCustomTabsHelper != null) {
            mCustomTabsHelper.disconnect(this);
            mCustomTabsHelper = null;
        }
        super.onDestroy();
    }

    /**
     * Number of the app's activities that are started and not yet stopped; 0 when the app is in
     * the background.
     */
    public static int getVisibilityCount() {
        return mVisibilityCount;
    }

    public static void removeFragment(FragmentManager fragmentManager, String tag) {
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    public void setPortraitOnlyOnPhone() {
        if (MFApp.isPhone()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Safe to call from any thread.
     */
    public void showToast(final String message) {
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    public void showToastOnUiThread(String message) {
        showToast(message);
    }

    /**
     * Binds the custom-tabs service (when the UseCustomTabs remote flag is on) for launchWebContent.
     */
    public void initChromeTabs() {
        if (mCustomTabsHelper == null) {
            mCustomTabsHelper = new ChromeCustomTabsHelper(this);
        }
    }

    public void addFutureUrl(String url) {
        if (mCustomTabsHelper != null && !TextUtils.isEmpty(url)) {
            mCustomTabsHelper.addFutureUrl(url);
            mCustomTabsHelper.commit();
        }
    }

    public void addFutureUrls(List<String> urls) {
        if (mCustomTabsHelper != null && urls != null) {
            mCustomTabsHelper.addFutureUrls(urls);
        }
    }

    /**
     * Opens the URL in a custom tab. Returns false when custom tabs are not ready, so the caller
     * can open it another way.
     */
    public boolean launchWebContent(String url, String title, String section) {
        return mCustomTabsHelper != null && mCustomTabsHelper.launchUrl(this, url, title, section);
    }
}
