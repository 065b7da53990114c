/*
 * Builds the rows of a news section front list on top of SectionFrontBaseAdapter. The constructor
 * chooses timeline or section-front row layouts from the content. getView lets the base adapter
 * produce a row, then fills each of its column cells through createCell. createCell maps a row and
 * column to an index in mContentList, picks the image or text-only variant of the cell, and writes
 * the title, lock icon, description, media badges and date into the row's shared ViewHolder. An
 * optional feature row at position 0 shifts the indexes of later rows when there are two columns.
 */
package com.calvabex.adapter;

import android.content.Context;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ArticleTimeStamp;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;

import java.sql.Timestamp;
import java.util.ArrayList;

public class SectionFrontAdapter extends SectionFrontBaseAdapter {
    public SectionFrontAdapter(Context context, SectionHandler.NewsSection section,
                               ArrayList<ContentTable.ContentItem> list, ListView listView) {
        super(context, section, list, listView, -1, -1);
        int listResId, featureResId;
        // Timeline layouts also turn on card-style cells, while the section-front layouts leave
        // that setting to the base adapter.
        if (shallUseTimelineUI()) {
            listResId = R.layout.timeline_row;
            featureResId = R.layout.timeline_feature_row;
            super.setUseCardStyleCells(true);
        } else {
            listResId = R.layout.section_front_row;
            featureResId = R.layout.section_front_feature_row;
        }
        super.setRowLayoutResource(listResId);
        super.setFeatureRowLayoutResource(featureResId);
    }

    /**
     * On phones the first item's type decides, and types 1, 5 and 3 give the timeline. Elsewhere
     * every item needs a non-empty icon path, so one item without one picks the section-front
     * look. An empty list on a phone throws from get(0); the exception is caught and the result is
     * false. An empty list elsewhere gives true.
     */
    private boolean shallUseTimelineUI() {
        try {
            if (MFApp.isPhone()) {
                int type = mContentList.get(0).getType();
                if (type == 1 ||
                        type == 5 ||
                        type == 3)
                    return true;
            } else {
                int count = mContentList.size();
                for (int i = 0; i < count; i++) {
                    if (TextUtils.isEmpty(mContentList.get(i).getIconPath()))
                        return false;
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns false when the cell is null or no item is left for it. The holder is reused as
     * scratch for every cell, so its view fields end up pointing at the last cell filled.
     */
    private boolean createCell(int row, int col, View cell,
                               SectionFrontBaseAdapter.ViewHolder holder) {
        if (cell == null)
            return false;

        int nCols = super.getListColumnCount();
        int index = row * nCols + col;
        // With two columns, a feature row 0 holds only one item, so later rows step back by one.
        // Row 1 then maps col 0 to 1*2+0-1 = 1 and col 1 to 2. With three columns the feature row
        // fills three cells, and with one column it fills one, so no shift is needed.
        if (row > 0 && super.shallUseFeatureRow()) {
            if (nCols == 2)
                --index;
        }
        if (index >= mContentList.size()) {
            // A single column collapses the empty cell; with more columns it stays invisible so
            // the filled cells keep their widths.
            cell.setVisibility(nCols == 1 ? View.GONE : View.INVISIBLE);
            return false;
        }

        cell.setVisibility(View.VISIBLE);
        // The tag carries the list index for the click handler; the context must be a
        // SectionFrontActivity or the cast fails.
        cell.setTag(index);
        cell.setOnClickListener((SectionFrontActivity)getContext());

        ContentTable.ContentItem item = mContentList.get(index);
        String iconUrl = item.getIconPath();
        // An icon path that is empty or the literal text null counts as no image.
        boolean shallDisplayIcon = !TextUtils.isEmpty(iconUrl) &&
                !iconUrl.equalsIgnoreCase("null");
        if (shallDisplayIcon) {
            // Feature row cells (row 0) are used as they are; later rows switch between their
            // image and text-only sub-views.
            if (row > 0) {
                cell.findViewById(R.id.cellWithoutImage).setVisibility(View.INVISIBLE);
                cell = cell.findViewById(R.id.cellWithImage);
                cell.setVisibility(View.VISIBLE);
            }

            holder.desc = cell.findViewById(R.id.description);
            holder.contentType = cell.findViewById(R.id.type);
            holder.photoCount = cell.findViewById(R.id.photoCount);
            holder.photosIcon = cell.findViewById(R.id.photos);
            holder.videoIcon = cell.findViewById(R.id.video);
            holder.icon = cell.findViewById(R.id.thumbnail);
            holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(holder.icon).load(iconUrl).into(holder.icon);
            // Types 5 and 3 get the play badge, and type 2 gets the gallery badge with its media
            // count. Any other type shows the photos icon only for more than one media item, and
            // the video icon only when it has video.
            if (item.getType() == 5 ||
                    item.getType() == 3) {
                holder.photosIcon.setVisibility(item.getMediaCount() > 1 ? View.VISIBLE : View.GONE);
                holder.photoCount.setVisibility(View.GONE);
                holder.videoIcon.setVisibility(View.GONE);
                holder.contentType.setVisibility(View.VISIBLE);
                holder.contentType.setImageResource(R.drawable.play);
            } else if (item.getType() == 2) {
                holder.contentType.setVisibility(View.VISIBLE);
                holder.contentType.setImageResource(R.drawable.gallery);
                holder.photosIcon.setVisibility(View.VISIBLE);
                holder.photoCount.setVisibility(View.VISIBLE);
                holder.photoCount.setText("" + item.getMediaCount());
                holder.videoIcon.setVisibility(View.GONE);
            } else {
                holder.photoCount.setVisibility(View.GONE);
                holder.contentType.setVisibility(View.GONE);
                holder.photosIcon.setVisibility(item.getMediaCount() > 1 ? View.VISIBLE : View.GONE);
                holder.videoIcon.setVisibility(item.hasVideo() ? View.VISIBLE : View.GONE);
            }
        } else {
            cell.findViewById(R.id.cellWithImage).setVisibility(View.INVISIBLE);
            cell = cell.findViewById(R.id.cellWithoutImage);
            cell.setVisibility(View.VISIBLE);
            holder.desc = cell.findViewById(R.id.description);
        }

        holder.title = cell.findViewById(R.id.title);
        holder.pubDate = cell.findViewById(R.id.pubDate);

        SectionHandler.NewsSection section = SectionHandler.getSection(item.getSectionID());
        if (item.getTitle() != null) {
            String title = item.getTitle();
            if (super.canShowLockIcon(section) && item.isPaid()) {
                ImageSpan imageSpan = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? new ImageSpan(getContext(), R.drawable.paid_content, android.text.style.DynamicDrawableSpan.ALIGN_CENTER)
                        : new ImageSpan(getContext(), R.drawable.paid_content);
                // The span covers the first of two leading spaces, so the lock image replaces it
                // and the second space keeps a gap. For "Budget" the text reads as the image, a
                // space, then Budget.
                SpannableString spannableString = new SpannableString("  " + title);
                spannableString.setSpan(imageSpan, 0, 1, 0);
                holder.title.setText(spannableString);
            } else
                holder.title.setText(title);
        }
        String description = item.getDescription();
        // Some layouts have no description view, hence the null check; an empty description hides
        // the view.
        if (holder.desc != null && !TextUtils.isEmpty(description)) {
            holder.desc.setText(description);
            holder.desc.setVisibility(View.VISIBLE);
        } else if (holder.desc != null)
            holder.desc.setVisibility(View.GONE);

        // The modified date wins over the original one. With neither, the date view is cleared.
        Timestamp pubDate = item.getModifiedPubDate();
        if (pubDate == null)
            pubDate = item.getPubDate();

        if (pubDate != null) {
            // sections without a URL get their time converted to local time
            String timeZone = super.getTimeZone();
            if (section.mUrl == null && timeZone != null && timeZone.length() > 0) {
                pubDate = ArticleTimeStamp.convertToLocalTime(pubDate, timeZone);
            }
            String time = ArticleTimeStamp.getTimeStamp(getContext(), pubDate, false);
            holder.pubDate.setText(time);
        } else
            holder.pubDate.setText("");

        return true;
    }

    /**
     * Takes the row and its ViewHolder tag from the base adapter, then fills the cells for this
     * position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View thisRow = super.getView(position, convertView, parent);
        ViewHolder holder = (ViewHolder) thisRow.getTag();
        int nCols = super.getListColumnCount();

        // Position 0 with a feature row fills cell1, and also cell2 and cell3 when there are more
        // than two columns.
        if (position == 0 && super.shallUseFeatureRow()) {
            View cell = thisRow.findViewById(R.id.cell1);
            if (cell == null)
                Log.d("getView()", "cell is null");
            createCell(position, 0, cell, holder);
            if (nCols > 2) {
                createCell(position, 1, thisRow.findViewById(R.id.cell2), holder);
                createCell(position, 2, thisRow.findViewById(R.id.cell3), holder);
            }
        } else {
            LinearLayout row = (LinearLayout)thisRow;
            // The weight sum equals the column count so each visible column gets an equal share;
            // unused columns are hidden next.
            row.setWeightSum(nCols);

            if (nCols == 1) {
                thisRow.findViewById(R.id.col2).setVisibility(View.GONE);
                thisRow.findViewById(R.id.col3).setVisibility(View.GONE);
            } else if (nCols == 2) {
                thisRow.findViewById(R.id.col3).setVisibility(View.GONE);
            }

            for (int i = 0; i < nCols; ++i) {
                View cell = null;
                if (i == 0)
                    cell = thisRow.findViewById(R.id.col1);
                else if (i == 1)
                    cell = thisRow.findViewById(R.id.col2);
                else if (i == 2)
                    cell = thisRow.findViewById(R.id.col3);

                boolean ok = createCell(position, i, cell, holder);
                // In a single-column list a row with no item becomes an empty View, so trailing
                // rows take no space. With more columns a row with some empty cells is still
                // returned.
                if (!ok && nCols == 1) {
                    thisRow = null;
                    break;
                }
            }
        }
        return thisRow == null ? new View(this.getContext()) : thisRow;
    }
}
