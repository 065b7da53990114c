package com.calvabex.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvabex.utils.AppConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The config of the sections download as the start keeps it and the screens read it. */
@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    private static final int DEFAULT_COLOR = 0xFF1F4E8C;

    @Test
    public void configIsStoredAndRestoredAtTheNextStart() throws Exception {
        AppConfig.readFromJson(new JSONObject("{\"search_url\":\"http://127.0.0.1:8765/search?q=\","
                + "\"ccpa_enabled\":true,\"foreground_time_limit\":30,\"paper_name\":\"Sample Courier\","
                + "\"banner_ads\":{\"section_inline_freq\":\"5\"}}"));

        // the next process starts with nothing in memory; MFApp.onCreate calls init()
        StartSupport.setStatic(AppConfig.class, "mConfig", new JSONObject());
        assertEquals("", AppConfig.getSearchUrl());
        AppConfig.init();

        assertEquals("http://127.0.0.1:8765/search?q=", AppConfig.getSearchUrl());
        assertTrue(AppConfig.isCCPAEnabled());
        assertEquals(30, AppConfig.getForegroundTimeLimit());
        assertEquals("Sample Courier", AppConfig.getPaperName());
        assertEquals("5", new JSONObject(AppConfig.getBannerAds()).getString("section_inline_freq"));
        // keys the config does not carry
        assertEquals("", AppConfig.getLoginUrl());
        assertFalse(AppConfig.isOfflineModeEnabled());

        // a config without a paper name keeps the chosen paper's name; a null config changes nothing
        AppConfig.readFromJson(new JSONObject("{\"login_type\":\"whiz\"}"));
        AppConfig.readFromJson(null);
        assertEquals("Sample Courier", AppConfig.getPaperName());
        assertEquals("whiz", AppConfig.getLoginType());
        assertEquals("", AppConfig.getSearchUrl());
    }

    @Test
    public void appColorIsParsedFromTheConfigOrFallsBackToTheDefault() throws Exception {
        String[] values = {"#1565C0", "#801565C0", "1565C0", "#12", "", null};
        int[] colors = {0xFF1565C0, 0x801565C0, DEFAULT_COLOR, DEFAULT_COLOR, DEFAULT_COLOR, DEFAULT_COLOR};
        for (int i = 0; i < values.length; i++) {
            JSONObject config = new JSONObject();
            if (values[i] != null) config.put("app_color_scheme", values[i]);
            AppConfig.readFromJson(config);
            assertEquals(String.valueOf(values[i]), colors[i], AppConfig.getAppColorScheme());
        }
    }
}
