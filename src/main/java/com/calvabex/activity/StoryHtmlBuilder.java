package com.calvabex.activity;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.calvabex.database.ContentTable;
import com.calvabex.iap.IABConfig;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.model.PaymeterModel;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.ArticleTimeStamp;
import com.calvabex.utils.CCPAHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.sql.Timestamp;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoryHtmlBuilder {

    private StoryViewActivity storyViewActivity;
    private final SectionHandler.NewsSection storySection;

    /**
     * Stays null when no story is found, when the story has empty content, or when building throws
     * before the final assignment.
     */
    public String storyHtml = null;
    public String storyTitle = null;
    /**
     * Set only by prepareMediaDetails: the first media entry's thumbnail or media URL, or the
     * story icon path as a fallback; null when that value is empty.
     */
    public String imgUrl = null;
    /**
     * Counts every entry in the media JSON array, null entries included, or 1 when only the icon
     * path is available; mediaList skips null entries, so the two can differ.
     */
    public int mediaCount = 0;
    public boolean hasVideo = false;
    /**
     * Stays null when the story has neither a usable first media entry nor an icon path.
     */
    public ArrayList<MediaViewerActivity.Media> mediaList = null;

    /**
     * True when the effective subscription status is 2, which includes paymeter free content; it
     * decides between full content and description.
     */
    public boolean isSubscribed = false;

    public StoryHtmlBuilder(final Context context, final SectionHandler.NewsSection section, final String storyGuid) {
        // The context must be a StoryViewActivity, or this cast throws out of the constructor; the
        // activity's htmlCopyrightText, timeZone, loginUrl and ad fields are read during the
        // build, so they must already be set.
        storyViewActivity = (StoryViewActivity)context;
        storySection = section;

        buildStoryHtml(storyGuid);
    }

    /**
     * Returns an empty string when the md5 script URL resource is empty; otherwise it returns four
     * script tags, the second defining str and refLink from the placeholders replaced at the end.
     */
    private String getPixelTrackingScript(final ContentTable.ContentItem story) {
        if (storyViewActivity.getString(R.string.pixel_tracker_md5_js_url).length() > 0) {
            String jsAppend = "<script src='"+storyViewActivity.getString(R.string.pixel_tracker_md5_js_url)+"' ></script>" +
                 "<script>var str='#gigya#';var refLink='#storylink#';</script>" +
                 "<script src='"+storyViewActivity.getString(R.string.pixel_tracker_cookies_js_url)+"'> </script>" +
                 "<script src='"+storyViewActivity.getString(R.string.pixel_tracker_cookies_js_url_new)+"'> </script>";

            String pCookies = UserPrefs.getGigyaAccountInfoJson();
            try {
                JSONObject wCookies = null;
                // Starts from the stored account JSON, or from an empty object when none is
                // stored; if the stored text fails to parse, the catch leaves pCookies as the raw
                // stored text.
                if (TextUtils.isEmpty(pCookies)) {
                    wCookies = new JSONObject();
                } else {
                    wCookies = new JSONObject(pCookies);
                }

                // put replaces any same-named key from the stored JSON, so UID, data, PushToken,
                // PushChannel and OSVersion always reflect current values.
                wCookies.put("UID", UserPrefs.getPianoUid());

                JSONObject data = new JSONObject();
                // activePaidUser is the string "true" or "false", chosen by the configured login
                // type; for any other login type data stays an empty object.
                if (!TextUtils.isEmpty(AppConfig.getLoginType()) &&
                        AppConfig.getLoginType().equalsIgnoreCase("piano")) {
                    data.put("activePaidUser", (!UserPrefs.getAuthorisation() ? "false" : "true"));
                } else if  (!TextUtils.isEmpty(AppConfig.getLoginType()) &&
                        AppConfig.getLoginType().equalsIgnoreCase("auth0")) {
                    data.put("activePaidUser", (!UserPrefs.isAuth0LoggedIn() ? "false" : "true"));
                } else if  (!TextUtils.isEmpty(AppConfig.getLoginType()) &&
                        AppConfig.getLoginType().equalsIgnoreCase("whiz")) {
                    data.put("activePaidUser", (!UserPrefs.isLoggedIn() ? "false" : "true"));
                }
                wCookies.put("data", data);

                wCookies.put("PushToken", storyViewActivity.getFirebaseInstanceId());

                String channelID = UserPrefs.getUAChannelID();
                wCookies.put("PushChannel", (channelID == null ? "" : channelID));

                wCookies.put("OSVersion", "Android " + Build.VERSION.RELEASE + " (" + Build.DISPLAY + ")");

                pCookies = wCookies.toString();

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Both values go inside single-quoted JS literals, so they are escaped first; a null
            // story URI becomes an empty string.
            return jsAppend.replace("#gigya#", escapeJsString(pCookies)).replace("#storylink#", escapeJsString(story.getUri() == null ? "" : story.getUri()));
        }
        return "";
    }

    private static String escapeJsString(final String value) {
        if (value == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (c == '\\' || c == '\'' || c == '"') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04X", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private String getHtmlCopyrightText(final String cmsHtmlCopyright, final ContentTable.ContentItem story) {
        String htmlCopyrightCopyright = cmsHtmlCopyright;
        // An empty CMS value or the literal text "null" falls back to a default notice built from
        // the app name.
        htmlCopyrightCopyright = (TextUtils.isEmpty(htmlCopyrightCopyright) || htmlCopyrightCopyright.equalsIgnoreCase("null") ? "&copy; Copyright " + storyViewActivity.getString(R.string.appName) + ", All Rights Reserved" : htmlCopyrightCopyright);

        String pixelAppendString = getPixelTrackingScript(story);

        // This piece closes BODY and HTML, so it must come last; the tracking scripts sit just
        // before the rule.
        return pixelAppendString + "<HR/>" + "<P style='margin-top:0px; margin-bottom:0px;'><B><FONT color='GREY' size='2'>" + htmlCopyrightCopyright + "</FONT></B></P><P>&nbsp;</P>" + "</BODY></HTML>";
    }

    private void buildStoryHtml(final String storyGuid) {
        try {
            ContentTable.ContentItem story = null;
            String storyTitle;
            // section type 4 reads the story from the saved stories
            if (storySection.mSectionType == 4){
                story = new ContentTable().getSavedStoryContent(storyGuid, 0);
            } else {
                story = new ContentTable().getStoryContent(storyGuid, storySection.mSectionId);
            }

            String imgUrl = null;
            // When no story is found, no field is set and storyHtml stays null.
            if (story != null) {
                final Timestamp createdDate = story.getPubDate();
                final Timestamp modifiedDate = story.getModifiedPubDate();
                final boolean useTimeZoneOffset = story.getUseOffset();
                String author = story.getAuthor();
                if (author != null) {
                    // The author is trimmed again after its tags are removed.
                    author = Utils.stripHTMLTags(author.trim());
                    if (author != null) {
                        author = author.trim();
                    }
                }
                storyTitle = Utils.stripHTMLTags(story.getTitle());

                String storyContent = null;

                imgUrl = story.getIconPath();

                // Runs before the content check, so the media fields are filled even when no HTML
                // is built.
                prepareMediaDetails(story.getMediaList(), imgUrl);

                this.storyTitle = storyTitle;

                // status 2 means subscribed; free paymeter content is treated as subscribed
                int subStatus = Subscription.getStatus(storyViewActivity, story);
                // Example: status 1 with paymeter usable and free content available becomes 2, so
                // the reader is treated as subscribed; status 0 without paymeter stays 0.
                final int isPaymeterFreeContent = (subStatus != 2 && PaymeterModel.getInstance().canUsePaymeter() && PaymeterModel.getInstance().canUseFreeContent() ? 2 : subStatus);

                if (isPaymeterFreeContent == 2) {
                    isSubscribed = true;
                }

                // Empty content means nothing is built and storyHtml stays null.
                if (!TextUtils.isEmpty(story.getContent())) {
                    // Defines the whiz constants for page scripts. The CCPA values are added only
                    // when settings exist. String values are escaped, while the category id is
                    // written as an unquoted number.
                    StringBuilder scriptTagBuilder = new StringBuilder("<script>");
                    final CCPAHelper.Settings ccpaSettings = CCPAHelper.getSettings();
                    if (ccpaSettings != null) {
                        scriptTagBuilder.append("const whizRdp=").append((ccpaSettings.rdpValue == 0 ? "false" : "true")).append("; ");
                        scriptTagBuilder.append("const whizIab='").append(ccpaSettings.iabValue).append("'; ");
                    }
                    scriptTagBuilder.append("const whizArticleUrl='").append(escapeJsString(story.getUri())).append("'; ");
                    scriptTagBuilder.append("const whizArticleGuid='").append(escapeJsString(storyGuid)).append("'; ");
                    scriptTagBuilder.append("const whizCategoryId=").append(storySection.mSectionId).append("; ");
                    scriptTagBuilder.append("const whizCategoryName='").append(escapeJsString(storySection.mLabel)).append("';");
                    String whizUser = null;
                    // The first login kind that matches supplies the user name; when none matches,
                    // whizUser is omitted from the script.
                    if (UserPrefs.isLoggedIn()) {
                        whizUser = UserPrefs.getLoginName();
                    } else if (UserPrefs.getAuthorisation()) {
                        whizUser = UserPrefs.getUser();
                    } else if (UserPrefs.isAuth0LoggedIn()) {
                        whizUser = UserPrefs.getAuth0UserName();

                    }
                    if (whizUser != null) {
                        scriptTagBuilder.append("const whizUser='").append(escapeJsString(whizUser)).append("';");
                    }
                    scriptTagBuilder.append("</script>");

                    // Readers who are not subscribed see only the description; getHtmlStory then
                    // adds the login or subscribe stub.
                    if (isSubscribed) {

                        storyContent = story.getContent();
                    } else {
                        storyContent = story.getDescription();
                    }
                    int inlineAdFrequency = 0;
                    int sectionID = (int) story.getSectionID();
                    // Only real sections are looked up; the -99, -98 and push-story ids keep
                    // frequency 0, so no inline ads are inserted.
                    if(sectionID!=-99 && sectionID!=-98 && sectionID!=SectionHandler.NewsSection.PUSH_STORY_SECTION_ID) {
                        SectionHandler.NewsSection section = SectionHandler.getSection(sectionID);
                        inlineAdFrequency = section.mInlineAdFrequency;
                    }
                    this.storyHtml = getHtmlHeader(scriptTagBuilder.toString()) + getHtmlTitle(storyTitle) + getAuthorAndDate(author, createdDate, modifiedDate, useTimeZoneOffset) + getHtmlStory(storyContent, inlineAdFrequency, isPaymeterFreeContent) + getHtmlCopyrightText(storyViewActivity.htmlCopyrightText, story);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getHtmlHeader(final String ccpaJS) {
        // Horizontal body margin is 8px on phones and 12px otherwise.
        int leftRightMargin = (MFApp.isPhone() ? 8 : 12);
        return "<HTML><HEAD>" + "<meta name='viewport' content='width=device-width' />" +
                "<script type='text/javascript'>" +
                "  document.addEventListener('play', function(e){" +
                "    var videos = document.getElementsByTagName('video');" +
                "    for(var i = 0, len = videos.length; i < len;i++){" +
                "        if(videos[i] != e.target){" +
                "            videos[i].pause();" +
                "        }" +
                "    }" +
                "  }, true);" +
                "</script>" +
                "<script type='text/javascript'>" +
                "  document.addEventListener('play', function(e){" +
                "    var audios = document.getElementsByTagName('audio');" +
                "    for(var i = 0, len = audios.length; i < len;i++){" +
                "        if(audios[i] != e.target){" +
                "            audios[i].pause();" +
                "        }" +
                "    }" +
                "  }, true);" +
                "</script>" +
                "<style type='text/css'> " +
                "iframe {max-width: 100%;} " +
                "figure {max-width: 90% !important;} " +
                "img {max-width: 100% !important;} " +
                "video {max-width: 100% !important;} " +
                "div {max-width: 100% !important;}" +
                "</style> " +
                "<script type='text/javascript' src='https://code.jquery.com/jquery-3.2.1.min.js'></script>" +
                ccpaJS +
                " </HEAD>" +
                "<BODY style= 'margin-left:" + leftRightMargin + "px; margin-right:" + leftRightMargin + "px; word-wrap: break-word; background: white; display:block;' id='bodyId'>";
    }

    private String getHtmlTitle(final String storyTitle) {
        // The title is inserted as given; buildStoryHtml has already stripped its tags.
        return "<H2 style='margin-top:5px; margin-bottom:4px;'>" + storyTitle + "</H2>";
    }

    private String getHtmlTimestamp(Timestamp pubDateTime, final String keyword, boolean useTimeZoneOffset) {
        String timeStampString = null;
        if (pubDateTime != null) {
            try {
                // Converts to the activity's timezone only when that zone is non-empty and either
                // the story uses an offset or the section has no URL.
                if ((useTimeZoneOffset || storySection.mUrl == null) && storyViewActivity.timeZone != null && storyViewActivity.timeZone.length() > 0) {
                    pubDateTime = ArticleTimeStamp.convertToLocalTime(pubDateTime, storyViewActivity.timeZone);
                }
                String pubDateTimeString = ArticleTimeStamp.getTimeStamp(storyViewActivity, pubDateTime, true);
                timeStampString = "<FONT color='" + ArticleTimeStamp.getTimeStampColor(storyViewActivity, pubDateTime) + "' size='2'>" + keyword + " " + pubDateTimeString + "</FONT>";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Null when the date is null or formatting throws; callers rely on null to skip the line.
        return timeStampString;
    }

    private String getAuthorAndDate(final String author, final Timestamp pubDateTime, final Timestamp modifiedDate, boolean useTimeZoneOffset) {
        // Opens the P and B tags in both cases; they are closed in the return.
        String authorAndDate = (TextUtils.isEmpty(author) ? "<P style='margin-top:4px; margin-bottom:4px;'><B>" : "<P style='margin-top:4px; margin-bottom:4px;'><B><FONT color='GREY' size='2'>" + author + "</FONT>");

        String timeStamp = getHtmlTimestamp(pubDateTime, "Published", useTimeZoneOffset);
        if (timeStamp != null) {
            authorAndDate += ("<BR/>" + timeStamp);
            // pubDateTime is non-null here because its timestamp was built. An Updated line is
            // added only when the modified date is strictly later; for example, published 10:00
            // and modified 09:00 shows only Published.
            if (modifiedDate != null && !pubDateTime.equals(modifiedDate)) {
                if (modifiedDate.after(pubDateTime)) {
                    String updateStamp = getHtmlTimestamp(modifiedDate, "Updated", useTimeZoneOffset);
                    if (updateStamp != null) {
                        authorAndDate += ("<BR/>" + updateStamp);
                    }
                }
            }
        } else {
            // With no usable publish date, the modified date is shown under the Published label
            // instead.
            if (modifiedDate != null) {
                String updatedStamp = getHtmlTimestamp(modifiedDate, "Published", useTimeZoneOffset);
                if (updatedStamp != null) {
                    authorAndDate += ("<BR/>" + updatedStamp);
                }
            }
        }

        return authorAndDate + "</B></P>";
    }

    private void prepareMediaDetails(final String mediaJson, final String storyIconPath) {
        try {
            JSONArray mediaArray = null;
            mediaCount = 0;
            // An empty value or the literal text "null" means no media array, so mediaCount stays
            // 0.
            if (mediaJson != null && mediaJson.length() > 0 && !mediaJson.equalsIgnoreCase("null")) {
                mediaArray = new JSONArray(mediaJson);
                mediaCount += mediaArray.length();
            }

            // Only a non-null first entry enables the array path; if entry 0 is null, the icon
            // fallback is used even when later entries exist.
            if (mediaArray != null && mediaArray.length() > 0 && !mediaArray.isNull(0)) {
                final JSONObject mediajsonObject = mediaArray.getJSONObject(0);
                final String type = mediajsonObject.optString("type");
                // For video or audio the thumbnail is the preview image, and hasVideo is set.
                if (type.equalsIgnoreCase("video") || type.equalsIgnoreCase("audio")) {
                    imgUrl = mediajsonObject.optString("thumbnail");
                    hasVideo = true;
                } else {
                    imgUrl = mediajsonObject.optString("media");
                }
                // optString returns an empty string for missing keys, which is turned into null
                // here.
                if (TextUtils.isEmpty(imgUrl)) {
                    this.imgUrl = null;
                }

                int mediaListSize = mediaArray.length();
                mediaList = new ArrayList<>();
                for (int i=0; i<mediaListSize; i++) {
                    if (!mediaArray.isNull(i)) {
                        final JSONObject jsonObject = mediaArray.getJSONObject(i);
                        MediaViewerActivity.Media media = new MediaViewerActivity.Media();
                        media.type = jsonObject.optString("type");
                        if (media.type.equalsIgnoreCase("video") || media.type.equalsIgnoreCase("audio")) {
                            hasVideo = true;
                        }
                        media.url = jsonObject.optString("media");
                        media.thumbnail = jsonObject.optString("thumbnail");
                        // A photo without a thumbnail uses its own URL as the thumbnail.
                        if (TextUtils.isEmpty(media.thumbnail) && media.type.equalsIgnoreCase("photo")) {
                            media.thumbnail = media.url;
                        }
                        media.caption = jsonObject.optString("caption");

                        mediaList.add(media);
                    }
                }
            } else if (!TextUtils.isEmpty(storyIconPath)) {
                // The fallback is one item built from the icon, with empty type and caption.
                mediaCount = 1;
                imgUrl = storyIconPath;
                MediaViewerActivity.Media media = new MediaViewerActivity.Media();
                media.type = "";
                media.url = storyIconPath;
                media.thumbnail = storyIconPath;
                media.caption = "";
                mediaList = new ArrayList<>(1);
                mediaList.add(media);
            }
        } catch (Exception ex) {
            // On a JSON error, fields keep whatever was set before the failure.
            ex.printStackTrace();
        }
    }

    private String getHtmlStory(final String story, int adn, int paymeterFreeContent) {
        String modifiedStory = story;
        try {
            // Empty content or the literal text "null" becomes an empty body.
            modifiedStory = (TextUtils.isEmpty(modifiedStory) || modifiedStory.equalsIgnoreCase("null") ? "" : modifiedStory);
            // Strips only leading whitespace.
            modifiedStory = modifiedStory.replaceAll("^[\t \n\r]+", "");

            // Encoded angle brackets are decoded so escaped markup renders as real tags.
            modifiedStory = modifiedStory.replaceAll("\\&lt;", "<");
            modifiedStory = modifiedStory.replaceAll("\\&gt;", ">");

            // Content that does not open with a paragraph gets a line break first, to separate it
            // from the author block.
            if (!modifiedStory.startsWith("<p") && !modifiedStory.startsWith("<P")) {
                modifiedStory = "<br/>" + modifiedStory;
            }

            // Ads are inserted before the stub is appended, so the stub always ends the body.
            if (adn>0)
                modifiedStory = insertInlineAds(modifiedStory, adn);

            if (storyViewActivity.loginUrl != null && storyViewActivity.loginUrl.length() > 0) {
                String subscribeHtml = null;

                // status 0 = not logged in, 1 = not subscribed, 2 = subscribed
                if (IABConfig.useIAP(storyViewActivity)) {
                    // With IAP, anyone not at status 2 gets the login stub from the IAP config
                    // JSON. A missing key throws and is caught, leaving the body with its ads but
                    // no stub.
                    if (paymeterFreeContent != 2) {
                        final String iapConfig = AppConfig.getIAPconfig();
                        JSONObject jsonObject = new JSONObject(iapConfig);
                        subscribeHtml = jsonObject.getString("android_login_stub");

                        // The restore message is cut out of the stub unless restoring a
                        // subscription is enabled.
                        if (!UserPrefs.isRestoreSubscription()) {
                            final String restoreString = jsonObject.getString("android_login_stub_restore_msg");
                            subscribeHtml = subscribeHtml.replace(restoreString, "");
                        }
                    }
                } else if (paymeterFreeContent == 0) {
                    subscribeHtml = storyViewActivity.loginHtml;
                } else if (paymeterFreeContent == 1) {
                    subscribeHtml = storyViewActivity.subscribeHtml;
                }

                // The literal text "null" counts as no stub.
                if (subscribeHtml != null && !subscribeHtml.equalsIgnoreCase("null")) {
                    modifiedStory += subscribeHtml;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "<style>#contentWrap img, #contentWrap iframe {max-width:100% !important;} " +
                "#contentWrap video {max-width:100%;}" +
                "#contentWrap figure {max-width:90% !important;}</style>" +
                "<div id='contentWrap' style='width:100% !important;'>" + modifiedStory + "</div></P>";
    }

    private String insertInlineAds(String story, int adn) {

        int paraCount=0;
        if(adn>0) {
            try {

                if (storyViewActivity.bannerAdScript != null && storyViewActivity.bannerAdScript.length() > 0 && !storyViewActivity.bannerAdScript.equalsIgnoreCase("null")) {

                    // Splits on closing paragraph tags of either case; split drops trailing empty
                    // strings, so content ending in </p> leaves no empty final piece.
                    final String[] storParts = story.split("</[pP]>");

                    StringBuilder storyBuilder = new StringBuilder();
                    // an ad after every adn paragraphs
                    for (paraCount=0; paraCount<storParts.length; paraCount++) {
                        // Each piece, the last included, gets a lowercase </p> appended.
                        storyBuilder.append(storParts[paraCount] + "</p>");

                        // Example: with adn 3 and 7 pieces, ads follow pieces 3 and 6.
                        if((paraCount+1)%adn==0) {
                            storyBuilder.append("<p align='center'><div style='width:90%;'>"+storyViewActivity.bannerAdScript+"</div></p>");
                        }


                    }
                    story = storyBuilder.toString();
                }
                // After the loop, paraCount equals the number of pieces. When there are fewer
                // pieces than adn, one ad is appended at the end; for example, adn 5 with 2 pieces
                // gets a single ad. Without a banner script, paraCount stays 0 but the script
                // check stops this branch.
                if (paraCount<adn && storyViewActivity.bannerAdScript != null && storyViewActivity.bannerAdScript.length() > 0 && !storyViewActivity.bannerAdScript.equalsIgnoreCase("null")) {
                    story += "<p align='center'><div style='width:90%;'>"+storyViewActivity.bannerAdScript+"</div></p>";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return story;
    }
}
