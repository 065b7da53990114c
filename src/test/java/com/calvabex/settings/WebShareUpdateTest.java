package com.calvabex.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.activity.WebkitActivity;
import com.calvabex.host.AppSupport;
import com.calvabex.host.ContentServerProcess;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * J30, J32: links open in the in-app browser, the share sheet carries the story's link, and the
 * in-app update check failing without Play lets the app go on.
 */
@RunWith(RobolectricTestRunner.class)
public class WebShareUpdateTest {

    static WebkitActivity open(Intent intent) {
        assertEquals(WebkitActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WebkitActivity.class, intent).setup().get();
    }

    static String loaded(WebkitActivity page) {
        return shadowOf((WebView) page.findViewById(R.id.webkit)).getLastLoadedUrl();
    }

    @Test
    public void linkOpensWebkitWithItsUrl() throws Exception {
        ServedApp.load(true);
        SectionFrontActivity activity = Robolectric.buildActivity(SectionFrontActivity.class).setup().get();
        SettingsTest.openSettings(activity).requireView().findViewById(R.id.terms).performClick();

        WebkitActivity page = open(AppSupport.nextStarted());
        assertEquals(ContentServerProcess.BASE + "page/terms", loaded(page));
        assertEquals("Terms & Conditions", ((TextView) page.findViewById(android.R.id.title)).getText().toString());
    }

    @Test
    public void whereLinksOpen() throws Exception {
        ServedApp.load(true);
        // a page of another site, without custom tabs: the in-app browser, in a new task when
        // opened from outside an activity (e.g. a notification)
        Utils.launchUrl(ServedApp.context(), "https://www.example.org/report", "Report", "Top News");
        Intent other = AppSupport.nextStarted();
        assertTrue((other.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("https://www.example.org/report", loaded(open(other)));
        // the credits of the settings page are the app's own page
        Utils.launchUrlInWebkit(ServedApp.context(), "/nativeapp/credits", "Licenses", "Settings");
        assertEquals("file:///android_res/raw/credits.html", loaded(open(AppSupport.nextStarted())));
    }

    @Test
    public void shareIntentCarriesTheStoryLink() throws Exception {
        ServedApp.load(true);
        StoryViewActivity story = SettingsTest.openFirstStory(ServedApp.context());
        story.findViewById(R.id.share).performClick();

        Intent chooser = shadowOf(story).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Title:\nCouncil approves new river park")
                && text.contains("Link:\n" + ContentServerProcess.BASE + "article/101"));
        assertEquals("Article from " + Utils.getAppName(story), send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void updateCheckFailingWithoutPlayLetsTheAppGoOn() throws Exception {
        ServedApp.load(true);
        SectionFrontActivity activity = Robolectric.buildActivity(SectionFrontActivity.class).setup().get();
        // the startup chain ends with the update check (after 1 s); Play answers with an error
        ServedApp.waitFor(() -> false, 3000);
        ShadowLooper.idleMainLooper();

        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(0, UserPrefs.getAppUpdateCheckedDate());   // checked again next start
        assertNotNull(activity.findViewById(R.id.sfListFragmentContainer));
    }
}
