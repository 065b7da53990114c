package com.calvabex.pay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.calvabex.activity.StoryViewActivity;
import com.calvabex.database.ContentTable;
import com.calvabex.database.ProductsTable;
import com.calvabex.host.ContentServerProcess;
import com.calvabex.mflib_common.R;
import com.calvabex.model.PaymeterModel;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The app brought up on the content stand-in server as the splash screen does it, and story pages read back. */
final class PayApp {
    static final int PREMIUM = 8;          // section with product NEWS_PLUS
    static final String PAID_TEXT = "The city budget grows by four percent";
    static final String PAID_DESCRIPTION = "An in-depth look at the city budget.";

    private static SSLSocketFactory sDefaultFactory;
    private static HostnameVerifier sDefaultVerifier;

    private PayApp() {
    }

    static Application ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** Served config and sections (the splash's downloadAppConfig); consent given; nothing bought. */
    static void start() throws Exception {
        ContentServerProcess.ensureStarted();
        UserPrefs.setIsUserConsentAccepted(true);
        UserPrefs.setIsCCPAAccpeted(true);
        SectionHandler.initSections(ctx(), NetworkHelper.getSections(ctx(), true));
        // Robolectric keeps the app's statics between tests: start from a PaymeterModel built on
        // this config and an empty products table, as a fresh process would.
        Field f = PaymeterModel.class.getDeclaredField("paymeterModel");
        f.setAccessible(true);
        f.set(null, null);
        new ProductsTable().deleteAll();
    }

    /** The served config with keys changed (key, value, ...), applied as a sections download applies it. */
    static void config(Object... keyValues) throws Exception {
        JSONObject config = new JSONObject(NetworkHelper.getDataAsString(RemoteConfig.getBaseUrl() + "sections/1"))
                .getJSONObject("response").getJSONObject("config");
        for (int i = 0; i < keyValues.length; i += 2) config.put((String) keyValues[i], keyValues[i + 1]);
        AppConfig.readFromJson(config);
    }

    /** The month's free views, each counted as the app counts one. */
    static void useUpFreeViews() {
        PaymeterModel meter = PaymeterModel.getInstance();
        while (meter.canUseFreeContent()) meter.incrementFreeContentUsedCount();
    }

    /** The premium section's item with that id, as served (and stored, as the section front stores it). */
    static ContentTable.ContentItem premiumItem(String assetId) {
        for (ContentTable.ContentItem item : NetworkHelper.getSectionContents(ctx(), SectionHandler.getSection(PREMIUM), false)) {
            if (item.getAssetId().equals(assetId)) return item;
        }
        throw new AssertionError("not served: " + assetId);
    }

    static ContentTable.ContentItem paidStory() {
        return premiumItem("asset-111");
    }

    /** Opens the story page as the section front does, once its web view has loaded the story. */
    static StoryViewActivity openStory(ContentTable.ContentItem story) {
        ArrayList<ContentTable.ContentItem> list = new ArrayList<>();
        list.add(story);
        StoryViewActivity.launchActivity(ctx(), SectionHandler.getSection(PREMIUM), list, 0);
        StoryViewActivity page = Robolectric.buildActivity(StoryViewActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        waitFor(() -> page.findViewById(R.id.webView) != null
                && shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadDataWithBaseURL() != null, "story page");
        return page;
    }

    static String html(StoryViewActivity page) {
        return shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
    }

    /** What the web view does when the reader taps a link of the page. */
    static boolean tapLink(StoryViewActivity page, String href) {
        WebView webView = page.findViewById(R.id.webView);
        Uri url = Uri.parse(URI.create(shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl).resolve(href).toString());
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    /** Trusts the stand-in server's self-signed certificate for 127.0.0.1 (its https login). */
    static void trustServer() throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        try (InputStream in = new FileInputStream("stubs/server/data/server.crt")) {
            ks.setCertificateEntry("stand-in", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        sDefaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        sDefaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> "127.0.0.1".equals(host));
    }

    static void restoreTrust() {
        if (sDefaultFactory != null) HttpsURLConnection.setDefaultSSLSocketFactory(sDefaultFactory);
        if (sDefaultVerifier != null) HttpsURLConnection.setDefaultHostnameVerifier(sDefaultVerifier);
    }

    /** Lets the main looper and the app's worker threads run until cond holds (10 s at most). */
    static boolean waitFor(BooleanSupplier cond, String what) {
        long end = System.currentTimeMillis() + 10000;
        ShadowLooper.idleMainLooper();
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        return true;
    }
}
