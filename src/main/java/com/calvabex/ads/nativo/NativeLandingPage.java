/*
 * Supplies the Nativo SDK with the views of a sponsored article landing page through
 * NtvLandingPageInterface. bindViews stores the views found in the given view, and the getters
 * hand those same views back. NativeLandingPageActivity passes this class to
 * NativoSDK.initLandingPage. No preview text or author image is provided, the date formats to an
 * empty string, and the share and error callbacks do nothing.
 */
package com.calvabex.ads.nativo;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvabex.mflib_common.R;

import java.util.Date;

import net.nativo.sdk.ntvadtype.landing.NtvLandingPageInterface;

public class NativeLandingPage implements NtvLandingPageInterface {

    private View adContainerView;
    private WebView webView;
    private ProgressBar progressBar;
    private TextView tvTitleLabel;
    private TextView tvAuthorNameLabel;
    private ImageView ivPreviewImageView;
    private TextView tvDateLabel;


    @Override
    public WebView getContentWebView() {
        return webView;
    }

    @Override
    public TextView getTitleLabel() {
        return tvTitleLabel;
    }

    @Override
    public TextView getAuthorNameLabel() {
        return tvAuthorNameLabel;
    }

    @Override
    public ImageView getPreviewImageView() {
        return ivPreviewImageView;
    }

    @Override
    public boolean contentWebViewShouldScroll() {
        return true;
    }

    @Override
    public void setShareAndTrackingUrl(String shareUrl, String trackingUrl) {
    }

    /**
     * Requires bindViews to have run first, since progressBar is set only there; hides the spinner
     * once the article page has loaded.
     */
    @Override
    public void contentWebViewOnPageFinished() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void contentWebViewOnReceivedError(String s) {

    }

    @Override
    public TextView getPreviewTextLabel() {
        return null;
    }

    @Override
    public int getLayout(Context context) {
        return R.layout.native_landing_page;
    }

    @Override
    public void bindViews(View view) {
        adContainerView = view;
        webView = view.findViewById(R.id.webView);
        progressBar = view.findViewById(R.id.progress);
        tvTitleLabel = view.findViewById(R.id.tvTitle);
        tvAuthorNameLabel = view.findViewById(R.id.tvAuthor);
        ivPreviewImageView = view.findViewById(R.id.ivPreviewImage);
        tvDateLabel = view.findViewById(R.id.tvPubDate);
    }

    @Override
    public View getAdContainerView() {
        return adContainerView;
    }

    @Override
    public TextView getDateLabel() {
        return tvDateLabel;
    }

    @Override
    public String formatDate(Date date) {
        return "";
    }

    @Override
    public ImageView getAuthorImageView() {
        return null;
    }

    int boapIndex = 0;
}
