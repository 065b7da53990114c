/*
 * Shows a Nativo sponsored article full screen. onCreate reads the section URL, campaign id and
 * container hash from the intent and hands the ad container to NativoSDK.initLandingPage, with
 * NativeLandingPage as the view binder. It then wires up the header, sharing, font size and
 * gestures. The header slides away while scrolling down and returns while scrolling up, a double
 * tap closes the screen, and text zoom comes from UserPrefs or from FontSettingsFragment.
 */
package com.calvabex.ads.nativo;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.fragments.FontSettingsFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SharingHelper;
import com.calvabex.utils.UserPrefs;

import net.nativo.sdk.NativoSDK;
import net.nativo.sdk.ntvcore.NtvCache;

public class NativeLandingPageActivity extends MFFragmentActivity implements FontSettingsFragment.OnFontSizeChangedListener {

    /**
     * Intent extra keys; the section URL, campaign id and container hash together identify the ad,
     * and a missing int extra defaults to 0.
     */
    public static final String SP_SECTION_URL = "SECTION_URL";
    public static final String SP_CONTAINER_HASH = "CONTAINER_HASH";
    public static final String SP_CAMPAIGN_ID = "CAMPAIGN_ID";
    public static final String MF_SECTION_LABEL = "MF_SECTION_LABEL";

    private WebView webView;
    private String sectionUrl;
    private int campaignId;
    private Integer containerHash;
    private View headerLayout;
    private String articleToShare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPortraitOnlyOnPhone();
        setContentView(R.layout.native_landing_page);
        sectionUrl = getIntent().getStringExtra(SP_SECTION_URL);
        campaignId = getIntent().getIntExtra(SP_CAMPAIGN_ID, 0);
        // A missing hash becomes 0 and is boxed into the Integer field.
        containerHash = getIntent().getIntExtra(SP_CONTAINER_HASH, 0);
        NativoSDK.initLandingPage(findViewById(R.id.adContainer), sectionUrl, containerHash, campaignId, NativeLandingPage.class);
        setupUI();
    }

    private void setupUI() {
        headerLayout = findViewById(R.id.headerLayout);
        TextView back = findViewById(R.id.back);
        UIUtils.setAppColor(back);
        TextViewCompat.setCompoundDrawableTintList(back, ColorStateList.valueOf(AppConfig.getAppColorScheme()));
        back.setOnClickListener(view -> finish());
        UIUtils.setAppColor(findViewById(R.id.progress));
        ImageView share = findViewById(R.id.share);
        UIUtils.setAppColor(share);
        share.setOnClickListener(v -> {
            // Looks up the ad by campaign id and container hash at tap time, so it assumes the
            // section and ad are still in NtvCache. The sponsored article URL is what gets shared.
            articleToShare = NtvCache.getInstance()
                    .getSectionForUrl(sectionUrl)
                    .getAdByAdid(campaignId, containerHash).getSponsoredArticleURL();
            shareContent();
        });

        ImageView fontSize = findViewById(R.id.fontSize);
        if (fontSize != null) {
            UIUtils.setAppColor(fontSize);
            fontSize.setOnClickListener(view -> {
                FontSettingsFragment dialog = new FontSettingsFragment();
                dialog.show(getSupportFragmentManager(), "FONT_SETTINGS_DIALOG_FRAGMENT");
            });
        }

        TextView tvAuthor = findViewById(R.id.tvAuthor);
        // Prefixes whatever text the author label holds when setupUI runs, once per onCreate.
        tvAuthor.setText("By " + tvAuthor.getText());

        ScrollView scrollView = findViewById(R.id.scrollLayout);

        scrollView.setOnScrollChangeListener((view, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // A 10 pixel threshold ignores small jitter. Scrolling from 200 to 185 shows the
            // header, 200 to 215 hides it, and 200 to 205 changes nothing.
            if (oldScrollY - scrollY > 10) {
                showHeader();
            } else if (scrollY - oldScrollY > 10) {
                hideHeader();
            }
        });

        webView = findViewById(R.id.webView);
        GestureDetector gestureDetector = new GestureDetector(this, new GestureListener());
        // The listener returns the detector's result, so touches the detector reports as handled
        // are consumed before the WebView's own handling.
        webView.setOnTouchListener((view, motionEvent) -> gestureDetector.onTouchEvent(motionEvent));
        // Restore saved font size
        int storedFontSize = UserPrefs.getFontSize();
        // A stored size of 0 or less means none was saved, so the resource default is used.
        // setTextZoom treats the value as a percentage.
        int keyCode = storedFontSize > 0 ? storedFontSize : getResources().getInteger(R.integer.defaultFont);
        webView.getSettings().setTextZoom(keyCode);
    }

    private void shareContent() {
        // The extra may be absent, in which case null is passed as the section name.
        String sectionTitle = getIntent().getStringExtra(NativeLandingPageActivity.MF_SECTION_LABEL);
        new SharingHelper(this).setTitle(webView.getTitle())
                .setContentUrl(articleToShare)
                .setSectionName(sectionTitle)
                .setContentType("Sponsored Article")
                .share();
    }

    private void showHeader() {
        // The visibility check keeps repeated scroll events from restarting the animation.
        if (headerLayout.getVisibility() != View.VISIBLE) {
            Animation slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down_show);
            headerLayout.startAnimation(slideDownAnimation);
            headerLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hideHeader() {
        if (headerLayout.getVisibility() != View.GONE) {
            Animation slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up_hide);
            headerLayout.startAnimation(slideUpAnimation);
            headerLayout.setVisibility(View.GONE);
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }

        /**
         * Closes the screen on the second tap of a double tap; onDoubleTap returns true so the
         * detector treats the gesture as consumed.
         */
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            finish();
            return true;
        }
    }

    @Override
    public void onFontSizeChanged(int fontSize) {
        webView.getSettings().setTextZoom(fontSize);
    }
}
