// Stand-in for the Nativo SDK (net.nativo.sdk.ntvadtype.landing.NtvLandingPageInterface), which
// no registry serves here. Only the members the app implements.
package net.nativo.sdk.ntvadtype.landing;

import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import net.nativo.sdk.ntvadtype.NtvBaseInterface;

import java.util.Date;

public interface NtvLandingPageInterface extends NtvBaseInterface {

    WebView getContentWebView();

    TextView getTitleLabel();

    TextView getAuthorNameLabel();

    ImageView getPreviewImageView();

    boolean contentWebViewShouldScroll();

    void setShareAndTrackingUrl(String shareUrl, String trackingUrl);

    void contentWebViewOnPageFinished();

    void contentWebViewOnReceivedError(String error);

    TextView getPreviewTextLabel();

    TextView getDateLabel();

    String formatDate(Date date);

    ImageView getAuthorImageView();
}
