/*
 * Resolves an app-scheme link into an in-app action. processUrl switches on the URI authority:
 * about, settings, webkit and managenotifications act at once, while content, section and video
 * links become a target type, section id and URL passed to launchTarget. launchTarget wraps its
 * work in the listener's onProgressStart and onProgressEnd and reports whether a screen was
 * opened. Article links are searched first in cached section content, then in freshly fetched
 * content, and are handed to Utils.launchUrl when still not found.
 */
package com.calvabex.pushnotification;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.database.ContentTable;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.fragments.NotificationSettingsFragment;
import com.calvabex.fragments.SectionSelectorFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SchemeUrlHandler {

    /**
     * Once launchTarget starts, onProgressEnd is always called from a finally block, with true
     * only when a section or story was opened.
     */
    public interface OnProgressListener {
        void onProgressStart();

        void onProgressEnd(boolean isLaunched);
    }

    /**
     * An empty link, or one without an authority, returns without calling the listener. An
     * unrecognised authority reaches launchTarget as UNSET, which only reports start and end with
     * false.
     */
    public static void processUrl(final Context context, final String urlStr,
            final OnProgressListener listener) {
        if (TextUtils.isEmpty(urlStr))
            return;

        int targetType = PushType.UNSET;
        String url = null;
        int sectionId = -1;

        Uri uri = Uri.parse(urlStr);
        String authority = uri.getAuthority();
        if (authority == null)
            return;

        // about and settings do something only when the context is SectionFrontActivity; otherwise
        // the link is ignored.
        if ((authority.equalsIgnoreCase("about"))) {
            if (context instanceof SectionFrontActivity) {
                ((SectionFrontActivity) context).showAboutFragment();
            }
            return;
        } else if ((authority.equalsIgnoreCase("settings"))) {
            if (context instanceof SectionFrontActivity) {
                ((SectionFrontActivity) context).showSettingsFragment(true);
            }
            return;
        } else if (authority.equalsIgnoreCase("webkit")) {
            // webkit links open their url query parameter through Utils.launchUrl and never reach
            // launchTarget.
            url = uri.getQueryParameter("url");
            Utils.launchUrl(context, url, "", "");
            return;
        } else if (authority.equalsIgnoreCase("managenotifications")) {
            showManageNotifications(context);
            return;
        } else {
            String levelValue = null;

            url = uri.getQueryParameter("url");
            if (authority.equalsIgnoreCase("content")) {
                targetType = PushType.ARTICLE;
                levelValue = uri.getQueryParameter("sectionId");
                // When sectionId is absent, the section is looked up by the sectionName parameter
                // instead; a section link does the same with name.
                if (levelValue == null) {
                    SectionHandler.NewsSection section = SectionHandler.getSection(uri.getQueryParameter("sectionName"));
                    if (section != null) {
                        sectionId = section.mSectionId;
                    }
                }
            } else if (authority.equalsIgnoreCase("section")) {
                targetType = PushType.SECTION;
                levelValue = uri.getQueryParameter("id");
                if (levelValue == null) {
                    SectionHandler.NewsSection section = SectionHandler.getSection(uri.getQueryParameter("name"));
                    if (section != null) {
                        sectionId = section.mSectionId;
                    }
                }
            } else if (authority.equalsIgnoreCase("video")) {
                targetType = PushType.VIDEO;
                String noPreroll = uri.getQueryParameter("nopreroll");
                // Adds the flag to the video URL: one with a query such as ?id=5 gets
                // &nopreroll=1, and one without a query gets ?nopreroll=1.
                if (noPreroll != null && noPreroll.equals("1")) {
                    Set<String> paramNames = url != null ? Uri.parse(url).getQueryParameterNames() : null;
                    if (paramNames != null && paramNames.size() != 0) {
                        url += "&nopreroll=1";
                    } else {
                        url += "?nopreroll=1";
                    }
                }
            }

            // A numeric id parameter overrides any name lookup. A non-numeric one is printed and
            // leaves sectionId at -1, since names are only tried when the id parameter is absent.
            if (!TextUtils.isEmpty(levelValue)) {
                try {
                    sectionId = Integer.parseInt(levelValue);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        launchTarget(context, targetType, sectionId, url, listener);
    }

    /**
     * From Android O the system notification settings are opened, where channels live. Before O
     * the in-app settings fragment is shown only when topics exist and the context is
     * SectionFrontActivity; adding it to the back stack lets Back return to the list.
     */
    private static void showManageNotifications(Context parentActivity) {
        //open the system notification settings on O and later, otherwise the in-app settings
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Utils.openSystemNotificationSettings(parentActivity);
        } else {
            //show in-app notification settings
            List<?> topics = FCMTopicManager.getPushTopicList();
            if (topics != null && topics.size() > 0) {
                if (parentActivity instanceof SectionFrontActivity) {
                    FragmentManager fm = ((SectionFrontActivity)parentActivity).getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    String tag = "NOTIFICATION_SETTINGS_FRAGMENT";
                    ft.addToBackStack(tag);

                    NotificationSettingsFragment fragment = new NotificationSettingsFragment();
                    ft.replace(R.id.sfListFragmentContainer, fragment, tag);
                    ft.commit();
                }
            }
        }
    }

    /**
     * Runs on the caller's thread and swallows any exception.
     */
    private static void launchTarget(final Context context, @PushType int targetType, final int sectionId,
            String storyUrl, OnProgressListener progressListener) {
        boolean isLaunched = false;

        try {
            if (progressListener != null)
                progressListener.onProgressStart();

            SectionFrontActivity sfActivity = null;
            if (context instanceof SectionFrontActivity)
                sfActivity = (SectionFrontActivity) context;

            // A section target counts as launched before the lookup. The section is loaded only
            // when the context is SectionFrontActivity, and an unresolved id of -1 is still passed
            // to getSection.
            if (targetType == PushType.SECTION) {

                // a section target is reported as launched even if loading it fails
                isLaunched = true;

                SectionHandler.NewsSection section = SectionHandler.getSection(sectionId);

                if (sfActivity != null)
                    SectionSelectorFragment.loadSection(section, context);

            } else if (targetType == PushType.VIDEO) {
                // Starting the video player leaves isLaunched false.
                VideoPlayerActivity.startActivity(context, 1, "", storyUrl, null);

            } else if (targetType == PushType.ARTICLE) {

                String storyFinalUrl = Utils.getExpandedBitlyURL(context, storyUrl);
                if (!TextUtils.isEmpty(storyFinalUrl))
                    storyUrl = storyFinalUrl;

                if (!TextUtils.isEmpty(storyUrl)) {
                    SectionHandler.NewsSection section = null;

                    // An id of 0 or less, or an unknown id, falls back to the first list section.
                    SectionHandler.initSections(MFApp.getContext(), null);
                    if (sectionId > 0)
                        section = SectionHandler.getSection(sectionId);
                    if (section == null)
                        section = SectionHandler.getFirstListSection();

                    // The cached content is tried first, so a fetch happens only for stories not
                    // yet stored locally.
                    ArrayList<ContentTable.ContentItem> data = (new ContentTable()).getAllContentList(section.mSectionId, false);
                    boolean found = openStoryView(context, section, data, storyUrl);
                    if (!found) {
                        // if the story has not been found, force an update of the content and try again
                        data = NetworkHelper.getSectionContents(MFApp.getContext(), section, false);
                        found = openStoryView(context, section, data, storyUrl);
                    }
                    // A story found in neither list is opened through Utils.launchUrl, and the
                    // result stays not launched.
                    if (found) {
                        isLaunched = true;
                    } else {
                        Utils.launchUrl(context, storyUrl, "", "");
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a section that resolves to none, is printed; the finally
            // block still reports onProgressEnd.
            e.printStackTrace();
        } finally {
            if (progressListener != null)
                progressListener.onProgressEnd(isLaunched);
        }
    }

    /**
     * Linear search for the first item whose URI exactly equals storyUrl. The viewer opens with
     * the whole list and that position, so the user can page through neighbouring stories. A null
     * list returns false.
     */
    private static boolean openStoryView(Context context, SectionHandler.NewsSection section,
            ArrayList<ContentTable.ContentItem> data, String storyUrl) {
        boolean found = false;
        if (data != null) {
            for (int pos = 0; pos < data.size(); pos++) {
                ContentTable.ContentItem item = data.get(pos);
                String itemUri = item.getUri();
                if (itemUri.equals(storyUrl)) {
                    found = true;
                    StoryViewActivity.launchActivity(context, section, data, pos);
                    break;
                }
            }
        }
        return found;
    }

}
