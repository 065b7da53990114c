/*
 * Lists the user's saved stories and opens a tapped one in StoryViewActivity. The view is built
 * once. initialiseUI loads the saved list from ContentTable, builds a synthetic saved-stories
 * NewsSection, and either installs ListArrayAdapter or hides the list. The adapter draws each row
 * from contentList with a preview image, a title that may carry a paid-content icon, and a
 * coloured timestamp. A tap launches the story viewer with request code 103. When the viewer
 * returns result code 2, the list is reloaded and the adapter replaced, or the list is hidden and
 * the empty-state text shown.
 */
package com.calvabex.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.database.ContentTable;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.ArticleTimeStamp;
import com.calvabex.utils.DrawableUtils.DrawableStateList;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.Utils;

import java.sql.Timestamp;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SavedStoryFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Returns the host activity, which is null while the fragment is detached.
     */
    private androidx.fragment.app.FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    public static final String TAG = "SAVED_SECTION_FRAGMENT";
    /**
     * Cached root view. Later onCreateView calls return it as is, without reloading the saved
     * list.
     */
    private View root_view=null;
    private ListView mListView=null;
    private TextView mTextView=null;
    /**
     * Section passed to the story viewer and read by the adapter. It is set only in initialiseUI,
     * and only when the saved list is non-empty.
     */
    private NewsSection mSection = null;
    /**
     * The adapter reads both its items and its count from this field. The count is fixed when the
     * adapter is built, so replacing the list needs a new adapter.
     */
    private ArrayList<ContentItem> contentList = null;
    private ListArrayAdapter mListAdapter=null;

    public SavedStoryFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (root_view == null) {
            root_view = inflater.inflate(R.layout.fragment_saved_story, container, false);
            initialiseUI(root_view);
        }
        return root_view;
    }

    private void initialiseUI(View root_view) {
        mListView = root_view.findViewById(R.id.listView);
        DrawableStateList dsl = new DrawableStateList();
        dsl.addState(android.R.attr.state_pressed , -1, true);
        mListView.setSelector(dsl);
        mListView.setOnItemClickListener(this);
        mTextView = root_view.findViewById(R.id.textView);
        ContentTable contentTable=new ContentTable();
        contentList=contentTable.getSavedContentList();
        // A null or empty list hides the ListView. mSection then stays null and no adapter is
        // installed.
        if(contentList!=null && contentList.size()>0){
            mSection=getSavedSection();
            mTextView.setVisibility(View.GONE);
            mListAdapter = new ListArrayAdapter(getLifecycleActivity());
            mListView.setAdapter(new ListArrayAdapter(getLifecycleActivity()));
            mListAdapter.notifyDataSetChanged();
        }else{
            mListView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the synthetic section for saved stories: type 4, the saved_stories string id as its
     * id and label, empty URL and product code, and no inline ads or feature story. The adapter
     * tests type 4 to look up each story's own section for the paid icon. The empty product code
     * makes canUsePaidContentIcon false for this section itself.
     */
    public NewsSection getSavedSection(){
        NewsSection section=new NewsSection();
        section.mSectionId= R.string.saved_stories;
        section.mLabel=getLifecycleActivity().getString(R.string.saved_stories);
        section.mParentLabel=null;
        section.mAType="";
        // mUrl is empty, not null, so the time-zone conversion in getView, which requires a null
        // URL, does not run for this section.
        section.mUrl="";
        section.mProductCode="";
        section.mUseFeatureStory=false;
        section.mInlineAdFrequency=0;
        section.mSectionType= 4;
        return section;
    }

    /**
     * Holds a row's child views in the row's tag, so each inflated row looks them up only once.
     */
    private class ViewHolder{
        private ImageView ivPreviewImage, ivContentType;
        private TextView tvTitle, tvPubDate;
    }

    private class ListArrayAdapter extends ArrayAdapter<ContentItem> {
        private final Context mContext;
        private boolean canUsePaidContentIcon;
        private final int count;
        private String timeZone;
        public ListArrayAdapter(Context context) {
            // The -1 resource id is never inflated by the superclass, because getView is
            // overridden.
            super(context, -1);
            mContext = context;
            canUsePaidContentIcon = canUsePaidContentIcon(mSection);
            timeZone = AppConfig.getTimeZone();
            // Row count taken once from contentList; later changes to the list do not show until a
            // new adapter is built.
            count = (SavedStoryFragment.this.contentList != null) ? SavedStoryFragment.this.contentList.size() : 0;
        }
        /**
         * Allows the paid icon only when the section has a product code that is neither empty nor
         * "null", and then either forcePaidContentIcon is set or a login URL is found. Example:
         * product code "X", no login URL, login type "auth0": the authorization URL is used, and
         * the method returns true if that URL is non-empty and not "null".
         */
        private boolean canUsePaidContentIcon(NewsSection section) {
            if (section == null || section.mProductCode == null || section.mProductCode.length() <= 0 || section.mProductCode.equalsIgnoreCase("null")) {
                return false;
            }
            if (getResources().getBoolean(R.bool.forcePaidContentIcon)) {
                return true;
            }
            // With no login URL, a "piano" login type falls back to the authentication URL and an
            // "auth0" type to the authorization URL. Any other type keeps the empty value, which
            // yields false.
            String sLoginUrl = AppConfig.getLoginUrl();
            if (TextUtils.isEmpty(sLoginUrl) && !TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano")) {
                sLoginUrl = AppConfig.getAuthenticationUrl();
            } else if (TextUtils.isEmpty(sLoginUrl) && !TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0")) {
                sLoginUrl = AppConfig.getAuthorizationUrl();
            }
            return (sLoginUrl != null && sLoginUrl.length() > 0 && !sLoginUrl.equalsIgnoreCase("null"));
        }

        @Override
        public int getCount() {
            return this.count;
        }

        @Override
        public ContentItem getItem(int position) {
            return SavedStoryFragment.this.contentList.get(position);
        }

        @Override
        public boolean isEnabled(int position) {
            // A null entry in the saved list makes its row non-clickable.
            if (SavedStoryFragment.this.contentList.get(position) == null) {
                return false;
            }
            return super.isEnabled(position);
        }

        @Override
        public View getView(int i, View reusableView, ViewGroup viewGroup) {
            View result = null;
            try {
                ContentTable.ContentItem contentItem = getItem(i);

                boolean hasThumbnail = false;
                // The preview source is the item's icon path. When that is missing or "null", the
                // first entry of the media JSON is used: its thumbnail for video or audio, which
                // also flags the row as media, and otherwise its media URL.
                String iconPath = contentItem.getIconPath();
                if (iconPath == null || iconPath.length() == 0 || iconPath.equalsIgnoreCase("null")) {
                    String sMediaJson = contentItem.getMediaList();
                    if (sMediaJson != null) {
                        try {
                            JSONArray arr = new JSONArray(sMediaJson);
                            if (arr.length() > 0 && !arr.isNull(0)) {
                                JSONObject media = arr.getJSONObject(0);
                                String sMediaType = media.optString("type");
                                if (sMediaType.equalsIgnoreCase("video") || sMediaType.equalsIgnoreCase("audio")) {
                                    hasThumbnail = true;
                                    iconPath = media.optString("thumbnail");
                                } else {
                                    iconPath = media.optString("media");
                                }
                            }
                        } catch (Exception e) {
                            // Malformed media JSON only prints a stack trace; the row is then
                            // drawn without a preview.
                            e.printStackTrace();
                        }
                    }
                }

                ViewHolder viewHolder=null;
                // A recycled row without a ViewHolder tag is thrown away and a fresh one is
                // inflated.
                if (reusableView != null){
                    viewHolder = (ViewHolder) reusableView.getTag();
                    if (viewHolder == null) {
                        reusableView = null;
                    }
                }
                if (reusableView == null) {
                    reusableView = View.inflate(getLifecycleActivity(),R.layout.section_front_cell_new,null);
                    viewHolder=new ViewHolder();
                    viewHolder.tvTitle=reusableView.findViewById(R.id.tvTitle);
                    viewHolder.tvPubDate=reusableView.findViewById(R.id.tvPubDate);
                    viewHolder.ivPreviewImage=reusableView.findViewById(R.id.ivPreviewImage);
                    viewHolder.ivContentType=reusableView.findViewById(R.id.ivContentType);
                    reusableView.setTag(viewHolder);
                }
                result = reusableView;

                if (!TextUtils.isEmpty(iconPath) && !iconPath.equalsIgnoreCase("null")) {
                    viewHolder.ivPreviewImage.setVisibility(View.VISIBLE);
                    Glide.with(viewHolder.ivPreviewImage).load(iconPath).into(viewHolder.ivPreviewImage);

                    // The content-type badge appears only next to a preview image, and only for
                    // video or audio media or content types 5 and 3.
                    if (hasThumbnail || contentItem.getType() == 5 || contentItem.getType() == 3) {
                        viewHolder.ivContentType.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.ivContentType.setVisibility(View.GONE);
                    }
                }else{
                    viewHolder.ivPreviewImage.setVisibility(View.GONE);
                    viewHolder.ivContentType.setVisibility(View.GONE);
                }

                if (viewHolder.tvTitle != null && contentItem.getTitle() != null) {
                    String sTitle = Utils.stripHTMLTags(contentItem.getTitle());
                    boolean usePaidIcon = canUsePaidContentIcon;
                    // Only paid items get an icon. For the saved section (type 4), the decision is
                    // made per item from the story's own section. For any other section, the
                    // adapter-wide value computed at construction is used.
                    if ((usePaidIcon || SavedStoryFragment.this.mSection.mSectionType == 4) && contentItem.isPaid()) {
                        if (SavedStoryFragment.this.mSection.mSectionType == 4) {
                            // Decide on the paid content icon from the story's own section.
                            NewsSection section = SectionHandler.getSection(contentItem.getSectionID());
                            usePaidIcon = canUsePaidContentIcon(section);
                        }

                        if (usePaidIcon) {
                            ImageSpan imgSpan;
                            // ImageSpan's centre alignment exists from API 29 (Q); earlier
                            // versions use the default baseline alignment.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                imgSpan = new ImageSpan(mContext, R.drawable.paid_content, DynamicDrawableSpan.ALIGN_CENTER);
                            } else {
                                imgSpan = new ImageSpan(mContext, R.drawable.paid_content);
                            }
                            // Two spaces are prepended and the image span covers only the first
                            // one. The icon replaces that space, and the second space separates
                            // the icon from the title.
                            SpannableString ss = new SpannableString("  " + sTitle);
                            ss.setSpan(imgSpan, 0, 1, 0);
                            viewHolder.tvTitle.setText(ss);
                        } else {
                            viewHolder.tvTitle.setText(sTitle);
                        }
                    } else {
                        viewHolder.tvTitle.setText(sTitle);
                    }
                }
                // The modified publication date is preferred, with the original date as fallback.
                // With neither date, the date text is cleared.
                Timestamp pub_date = contentItem.getModifiedPubDate();
                if (pub_date == null) {
                    pub_date = contentItem.getPubDate();
                }
                if (viewHolder.tvPubDate != null && pub_date != null) {
                    // For the saved section, with its empty URL, this condition is false, so dates
                    // are shown without conversion.
                    if (SavedStoryFragment.this.mSection.mUrl == null &&
                            this.timeZone != null && this.timeZone.length() > 0) {
                        // Only use the configured time zone for sections without a URL
                        pub_date = ArticleTimeStamp.convertToLocalTime(pub_date, this.timeZone);
                    }
                    // The colour string from ArticleTimeStamp is parsed by Color.parseColor. An
                    // unparsable value throws, is caught below, and leaves the date unset on that
                    // row.
                    int datColor= Color.parseColor(ArticleTimeStamp.getTimeStampColor(mContext, pub_date));
                    String stamp = Utils.stripHTMLTags(ArticleTimeStamp.getTimeStamp(mContext, pub_date, false));
                    viewHolder.tvPubDate.setText(stamp);
                    viewHolder.tvPubDate.setTextColor(datColor);
                } else if (viewHolder.tvPubDate != null) {
                    viewHolder.tvPubDate.setText("");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // result stays null only if an exception came before a view was obtained. An empty
            // View is then returned so the list still gets a row; real rows are given the fixed
            // sectionFrontRowHeight.
            if (result == null) {
                Log.w("MFApp", "Something went wrong here...");
            } else {
                int row_height= (int) getResources().getDimension(R.dimen.sectionFrontRowHeight);
                result.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, row_height));
            }
            return (result == null) ? (new View(getLifecycleActivity())) : result;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Passes the whole saved list and the tapped position to the story viewer. Request code
        // 103 matches the case handled in onActivityResult.
        StoryViewActivity.launchActivityForResult( this, mSection, contentList, i, 103 );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("", "SavedStoryFragment::onActivityResult()");
        switch (requestCode){
            case 103:
                // Only result code 2 reloads from ContentTable; any other code leaves the list as
                // it is. An empty reload hides the list and shows the empty-state text.
                if(resultCode== 2){
                    ContentTable contentTable=new ContentTable();
                    contentList=contentTable.getSavedContentList();
                    if(contentList!=null && contentList.size()>0){
                        mTextView.setVisibility(View.GONE);
                        mListAdapter = new ListArrayAdapter(getLifecycleActivity());
                        mListView.setAdapter(new ListArrayAdapter(getLifecycleActivity()));
                        mListAdapter.notifyDataSetChanged();
                    }else{
                        mListView.setVisibility(View.GONE);
                        mTextView.setVisibility(View.VISIBLE);
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
