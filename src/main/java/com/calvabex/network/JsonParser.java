/*
 * Turns server JSON into app model objects: category descriptors become SectionTable.Section
 * objects and content feeds become ContentItem lists. Section parsing reads the whole stream into
 * a string and builds an org.json tree. It then applies the response's config block to AppConfig
 * and maps each category through readSectionJson. Content parsing instead streams tokens with
 * android.util.JsonReader, walking response, then content, and handing each array element to
 * parseContentItem or, in first-image mode, to parseFirstImage. The public entry points close the
 * stream they are given, and most failures are printed and reported as null rather than thrown.
 */
package com.calvabex.network;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.database.SectionTable;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    /**
     * Keys that must be present in a category object before readSectionJson reads any of them; one
     * absent key rejects the whole category.
     */
    private static String[] requiredCategoryFields = new String[]{
            "id",
            "orderflag",
            "parent_id",
            "my_mf",
            "use_feature_story",
            "prod_code",
            "name",
            "label",
            "ipad_label",
            "banner_ad_code",
            "banner_ad_width",
            "banner_ad_height",
            "atype",
            "parser_type",
            "uri",
            "device",
            "ipad_catorder",
            "ipadtemplate",
            "inline_ad_frequency",
            "icon_uri"
    };


    /**
     * Maps one category object onto a new Section. It first requires every key in
     * requiredCategoryFields, then copies fields one by one. The first missing key or non-numeric
     * string ends the attempt with null, so no partly filled Section is returned. The id is read
     * with getInt, while the other numeric fields go through parseInt on their string form.
     */
    public static SectionTable.Section readSectionJson(JSONObject categoryJson)
    {


        SectionTable.Section section = new SectionTable.Section();
        try {
            // Check if category has all required fields
            for(String s : requiredCategoryFields)
            {
                if(!categoryJson.has(s)){
                    throw new JSONException("Missing category field: " + s);
                }
            }

            section.setSectionId(categoryJson.getInt("id"));
            // parent_id, my_mf, use_feature_story and inline_ad_frequency arrive as strings and
            // must be numeric. Integer.parseInt throws NumberFormatException, which the
            // catch below handles.
            section.setParentId(Integer.parseInt(categoryJson.getString("parent_id")));
            // Flags are derived by comparing with zero, so "0" gives false and any other integer,
            // such as "2" or "-1", gives true.
            section.setFavorite(Integer.parseInt(categoryJson.getString("my_mf")) != 0);
            section.setUseFeatureStory(Integer.parseInt(categoryJson.getString("use_feature_story")) != 0);
            section.setProductCode(categoryJson.getString("prod_code"));
            section.setSectionName(categoryJson.getString("name"));
            // Only the label is passed through Utils.stripHTMLTags; name and the other strings are
            // stored as received.
            section.setSectionLabel(Utils.stripHTMLTags(categoryJson.getString("label")));
            String aType = categoryJson.getString("atype");
            section.setSectionAType(aType);
            section.setParserType(categoryJson.getString("parser_type"));
            section.setSourceUri(categoryJson.getString("uri"));
            section.setIconUrl(categoryJson.getString("icon_uri"));
            section.setDevice(categoryJson.getString("device"));
            // optString turns an absent key into an empty string instead of throwing, so these two
            // keys are optional.
            section.setVideoChatInfo(categoryJson.optString("video_chat"));
            section.setExtraInfo(categoryJson.optString("extra"));
            section.setInlineAdFrequency(Integer.parseInt(categoryJson.getString("inline_ad_frequency")) );
            
            // isNull is true both for an absent key and for a JSON null. In that case the DFP
            // banner keeps the new Section's default, while the four ad fields below are set to an
            // empty string.
            if(!categoryJson.isNull("phone_dfp_banner")){
                section.setDfpBannerAd(categoryJson.getString("phone_dfp_banner"));
            }
            if(!categoryJson.isNull("video_ads")){
                section.setPrerollAdUrl(categoryJson.getString("video_ads"));
            }else{
                section.setPrerollAdUrl("");
            }
            if(!categoryJson.isNull("banner_ads")){
                section.setBannerAds(categoryJson.getString("banner_ads"));
            }else{
                section.setBannerAds("");
            }
            if(!categoryJson.isNull("native_ads")){
                section.setNativeAds(categoryJson.getString("native_ads"));
            }else{
                section.setNativeAds("");
            }
            if(!categoryJson.isNull("interstitial_ads")){
                section.setInterstitialAds(categoryJson.getString("interstitial_ads"));
            }else{
                section.setInterstitialAds("");
            }

            return section;
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }

        // Reached only after a JSONException or NumberFormatException, so callers must expect null for a malformed
        // category.
        return null;
    }

    /**
     * Reads the whole stream as UTF-8 and joins its lines with the line breaks dropped, which is
     * harmless for JSON because newlines only separate tokens. The finally block closes the stream
     * whether or not reading succeeded, so callers cannot reuse it.
     */
    private String parseString(InputStream inputStream) {
        String json = "";

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    inputStream, StandardCharsets.UTF_8), 8);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            json = sb.toString();
            return json;
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        // Reached only when reading threw an IOException.
        return null;
    }

    /**
     * Yields null either when the stream could not be read or when its text is not a JSON object,
     * for example a top-level array.
     */
    private JSONObject parseJSON(InputStream inputStream) {
        JSONObject jObj = null;
        String json = parseString(inputStream);

        if (json != null) {
            try {
                jObj = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jObj;
    }

    /**
     * Converts elements in input order. An element that is not an object is skipped through the
     * caught JSONException. An object rejected by readSectionJson is added as a null entry, so the
     * returned list can hold nulls.
     */
    private ArrayList<SectionTable.Section> parseSectionList(JSONArray categoryList) {

        ArrayList<SectionTable.Section> categories = new ArrayList<>(0);


        for (int i = 0; i < categoryList.length(); i++) {
            try {
                categories.add(readSectionJson(categoryList.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return categories;
    }

    /**
     * Expects a root shaped like {"response": {"config": {...}, "categories": [...]}}. AppConfig
     * is updated before categories are read, so a response without categories still changes the
     * configuration and then returns null. An empty categories array gives an empty list.
     */
    public ArrayList<SectionTable.Section> parseSections(InputStream inputStream) {

        JSONObject jObj;
        jObj = parseJSON(inputStream);
        if (jObj != null) {
            try {
                JSONObject json = jObj.getJSONObject("response");
                AppConfig.readFromJson(json.getJSONObject("config"));

                return parseSectionList(json.getJSONArray("categories"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Consumes a media array from the stream and returns it re-encoded as a JSON array string.
     * Each element is an object holding only the recognised keys, with trimmed values. Null values
     * and unknown keys are skipped so that the reader stays positioned on the next name.
     */
    private String parseMedia(JsonReader reader) throws IOException, JSONException {
        JSONArray resourceList = new JSONArray();

        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginObject();

            JSONObject resource = new JSONObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                if(reader.peek() == JsonToken.NULL){
                    reader.skipValue();
                    continue;
                }

                switch (key) {
                    case "type":
                        resource.put("type", reader.nextString().trim());
                        break;
                    case "media":
                        resource.put("media", reader.nextString().trim());
                        break;
                    case "thumbnail":
                        if(reader.peek() == JsonToken.NULL){
                            reader.skipValue();
                            continue;
                        }

                        resource.put("thumbnail", reader.nextString().trim());
                        break;
                    // A caption that is an object, array or boolean makes nextString throw. The
                    // caption is then stored as empty and the value is skipped so that parsing
                    // continues.
                    case "caption":
                        try {
                            resource.put("caption", reader.nextString().trim());
                        }catch (Exception e){
                            resource.put("caption", "");
                            reader.skipValue();
                            e.printStackTrace();
                        }
                        
                        break;
                    case "duration":
                        if(reader.peek() == JsonToken.NULL){
                            reader.skipValue();
                            continue;
                        }

                        resource.put("duration", reader.nextString().trim());
                        break;
                    case "share_url":
                        resource.put("share_url", reader.nextString().trim());
                        break;
                    case "dfxp":
                        resource.put("dfxp", reader.nextString().trim());
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            // At most 100 resources are kept. Later elements are still read to their end so the
            // array can close, but they are dropped: with 150 entries, 100 are stored and 50 are
            // discarded.
            if (resourceList.length() < 100)
                resourceList.put(resource);
            reader.endObject();
        }
        reader.endArray();

        return resourceList.toString();
    }

    /**
     * Reads one content object only for its icon_uri, skipping every other value, and marks the
     * item to use an offset as parseContentItem does.
     */
    private ContentItem parseFirstImage(JsonReader reader, boolean isGallery) throws IOException {
        String key;
        ContentItem contentItem;

        reader.beginObject();

        contentItem = new ContentItem();
        contentItem.setUseOffset(true);

        while (reader.hasNext()) {
            key = reader.nextName();
            if(reader.peek() == JsonToken.NULL){
                reader.skipValue();
                continue;
            }

            switch (key) {
                case "icon_uri":
                    contentItem.setIconPath(reader.nextString().trim());
                    break;
                default:
                    reader.skipValue();
                    break;
            }

        }

        reader.endObject();

        return contentItem;
    }

    /**
     * Builds a ContentItem from one content object, with one setter per recognised key and string
     * values trimmed. Integer keys use nextInt, which accepts numbers and numeric strings but
     * throws NumberFormatException for other text.
     */
    private ContentItem parseContentItem(JsonReader reader, boolean isGallery) throws IOException, JSONException {
        String key;
        ContentItem contentItem;

        reader.beginObject();

        contentItem = new ContentItem();
        contentItem.setUseOffset(true);

        while (reader.hasNext()) {
            key = reader.nextName();
            // A JSON null resets category_id and sub_category_id to 0 and paid to false. A null
            // for any other key leaves that field at its ContentItem default.
            if(reader.peek() == JsonToken.NULL){
                reader.skipValue();
                switch (key) {
                    case "category_id":
                        contentItem.setSectionId(0);
                        break;
                    case "paid":
                        contentItem.setIsPaid(false);
                        break;
                    case "sub_category_id":
                        contentItem.setSubSectionId(0);
                        break;
                }
                continue;
            }

            switch (key) {
                case "uri":
                    contentItem.setUrl(reader.nextString().trim());
                    break;
                case "assetid":
                    contentItem.setAssetId(reader.nextString().trim());
                    break;
                case "icon_uri":
                    contentItem.setIconPath(reader.nextString().trim());
                    break;
                case "title":
                    contentItem.setTitle(reader.nextString().trim());
                    break;
                case "id":
                    contentItem.setContentId(reader.nextInt());
                    break;
                case "daiApiKey":
                    contentItem.setDaiApiKey(reader.nextString().trim());
                    break;
                case "daiAssetKey":
                    contentItem.setDaiAssetKey(reader.nextString().trim());
                    break;
                // Gallery items always get section id 0, whatever the server sends.
                case "category_id":
                    if (isGallery) {
                        reader.skipValue();
                        contentItem.setSectionId(0);
                    } else {
                        contentItem.setSectionId(reader.nextInt());
                    }
                    break;
                case "parent_id":
                    contentItem.setParentId(reader.nextInt());
                    break;
                case "sub_category_id":
                    contentItem.setSubSectionId(reader.nextInt());
                    break;
                case "description":
                    contentItem.setDescription(reader.nextString().trim());
                    break;
                case "share_url":
                    contentItem.setShareUrl(reader.nextString().trim());
                    break;
                case "dfxp":
                    contentItem.setDfxpUrl(reader.nextString().trim());
                    break;
                case "type":
                    contentItem.setType(reader.nextString().trim());
                    break;
                case "subtype":
                    contentItem.setSubType(reader.nextString().trim());
                    break;
                case "content":
                    contentItem.setContent(reader.nextString().trim());
                    break;
                // Timestamp.valueOf accepts only the yyyy-[m]m-[d]d hh:mm:ss[.f...] form. Any
                // other text throws IllegalArgumentException, which is caught, so the item keeps
                // its default date instead of failing the feed.
                case "pub_date":
                    try {
                        contentItem.setPubDate(Timestamp.valueOf(reader.nextString().trim()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case "priority":
                    contentItem.setPriority(reader.nextInt());
                    break;
                // Integer flags, here and for paid, are true only above zero: 1 is true, while 0
                // and -1 are false.
                case "sticky":
                    contentItem.setIsSticky(reader.nextInt() > 0);
                    break;
                // The nested media array is stored as its re-encoded JSON string rather than as
                // objects.
                case "media":
                    contentItem.setMediaList(parseMedia(reader));
                    break;
                case "paid":
                    contentItem.setIsPaid(reader.nextInt() > 0);
                    break;
                // Handles a non-string caption the same way parseMedia does.
                case "caption":
                    try {
                        contentItem.setCaption(reader.nextString().trim());
                    }catch (Exception e){
                        contentItem.setCaption("");
                        reader.skipValue();
                        e.printStackTrace();
                    }
                    break;
                case "author":
                    contentItem.setAuthor(reader.nextString().trim());
                    break;
                case "comments_url":
                    contentItem.setCommentsUrl(reader.nextString().trim());
                    break;
                default:
                    reader.skipValue(); // skips the value of an unknown key
                    break;
            }
        }

        reader.endObject();

        return contentItem;
    }

    /**
     * Walks root, then response, then content, looking only at the first key of each object. It
     * returns one ContentItem per element, with sortOrder equal to its index, so the third element
     * gets 2. In first-image mode it stops at the first element with a non-empty icon path and
     * returns a one-item list. Elements without an icon are dropped, and if none has one the list
     * is empty.
     */
    private ArrayList<ContentItem> parseContentList(JsonReader reader, boolean isGallery, boolean parseFirstImage) throws IOException, JSONException {
        String key;
        ArrayList<ContentItem> _contentList = new ArrayList<>(0);
        ContentItem item;
        int count = 0;
        // We start the reading from the beginning of the received json file.
        reader.beginObject();
        if (reader.hasNext()) {
            key = reader.nextName();
            if (key.equals("response")) {
                // If the response object is found, we read inside it.
                reader.beginObject();
                if (reader.hasNext()) {
                    key = reader.nextName();
                    if (key.equals("content")) {
                        // After the content array has been found, we read inside it.
                        reader.beginArray();
                        while (reader.hasNext()) {
                            if(parseFirstImage){
                                item = parseFirstImage(reader, isGallery);
                                if(!TextUtils.isEmpty(item.getIconPath())){
                                    _contentList.add(item);

                                    // The early return skips endArray and endObject, so the reader
                                    // is closed here rather than left in the middle of the
                                    // document.
                                    reader.close();
                                    return _contentList;
                                }
                            }else {
                                item = parseContentItem(reader, isGallery);
                                item.setSortOrder(count);
                                count++;
                                _contentList.add(item);
                            }
                        }
                        reader.endArray();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();

            } else {
                // A first key other than response is skipped, and no later key is searched.
                reader.skipValue();
            }
        }
        reader.endObject();

        return _contentList;
    }

    /**
     * Wraps the stream in a UTF-8 JsonReader and returns the parsed list, or null after an
     * IOException or JSONException. Reader and stream are both closed in the finally block, so the
     * caller's stream is consumed either way. Log lines carry NetworkHelper's simple name as their
     * tag.
     */
    public ArrayList<ContentItem> parseContent(InputStream inputStream, boolean isGallery, boolean parseFirstImage) {
        ArrayList<ContentItem> itemList = null;

        Utils.log(NetworkHelper.class.getSimpleName(), "parseContent");

        JsonReader reader = new JsonReader(new InputStreamReader(
                inputStream, StandardCharsets.UTF_8));
        try {
            itemList = parseContentList(reader, isGallery, parseFirstImage);
        } catch (IOException | JSONException e) {
            Utils.log(NetworkHelper.class.getSimpleName(), "Error in parseContentList");
            e.printStackTrace();
        } finally {
            try {
                reader.close();
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return itemList;
    }
}
