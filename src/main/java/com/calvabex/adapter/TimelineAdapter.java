/*
 * Builds timeline rows for a section front list, always with the timeline_row layout and
 * card-style cells. getView takes the row and ViewHolder from SectionFrontBaseAdapter, shows as
 * many columns as getListColumnCount gives, and calls createCell for each. createCell maps row and
 * column straight to an index in mContentList, with no feature row. It fills the image or
 * text-only variant of the cell and writes the title, lock icon, badges and date into the shared
 * holder. The date line can also carry the item's section label.
 */
package com.calvabex.adapter;

import android.content.Context;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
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
import com.calvabex.utils.SectionHandler;

import java.sql.Timestamp;
import java.util.ArrayList;

public class TimelineAdapter extends SectionFrontBaseAdapter {
    public TimelineAdapter(Context context, SectionHandler.NewsSection section,
                           ArrayList<ContentTable.ContentItem> list, ListView listView) {
        // The second layout id is -1, so no feature row layout is given.
        super(context, section, list, listView, R.layout.timeline_row, -1);
        super.setUseCardStyleCells(true);
    }

    /**
     * The index is the row times the column count plus the column; for example, row 3, col 1 of
     * two columns gives item 7.
     */
    private void createCell(int row, int col, View cell, ViewHolder holder) {
        int index = row * super.getListColumnCount() + col;
        if (index >= mContentList.size()) {
            // Cells past the end stay invisible whatever the column count, so a single-column list
            // keeps the space of an empty row.
            cell.setVisibility(View.INVISIBLE);
            return;
        }

        cell.setVisibility(View.VISIBLE);
        cell.setTag(index);
        cell.setOnClickListener((SectionFrontActivity)getContext());

        // A null entry leaves the cell visible, tagged and clickable, but its views keep whatever
        // they held before.
        if (mContentList.get(index) == null)
            return;

        ContentTable.ContentItem item = mContentList.get(index);
        String iconUrl = item.getIconPath();
        // An icon path that is empty or the literal text null counts as no image.
        boolean shallDisplayIcon = !TextUtils.isEmpty(iconUrl) &&
                !iconUrl.equalsIgnoreCase("null");

        if (shallDisplayIcon) {
            cell.findViewById(R.id.cellWithoutImage).setVisibility(View.INVISIBLE);
            cell = cell.findViewById(R.id.cellWithImage);
            cell.setVisibility(View.VISIBLE);
            holder.desc = cell.findViewById(R.id.description);
            holder.contentType = cell.findViewById(R.id.type);
            holder.photoCount = cell.findViewById(R.id.photoCount);
            holder.photosIcon = cell.findViewById(R.id.photos);
            holder.videoIcon = cell.findViewById(R.id.video);
            holder.icon = cell.findViewById(R.id.thumbnail);
            holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(holder.icon).load(iconUrl).into(holder.icon);

            int itemType = item.getType();
            // Types 5 and 3 get the play badge, and type 2 gets the gallery badge with its media
            // count. Other types show the photos icon only for more than one media item, and the
            // video icon only when it has video.
            if (itemType == 5 ||
                    itemType == 3) {
                holder.photosIcon.setVisibility(item.getMediaCount() > 1 ? View.VISIBLE : View.GONE);
                holder.photoCount.setVisibility(View.GONE);
                holder.videoIcon.setVisibility(View.GONE);
                holder.contentType.setVisibility(View.VISIBLE);
                holder.contentType.setImageResource(R.drawable.play);
            } else if (itemType == 2) {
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
                // The lock image replaces the first leading space and the second space keeps a gap
                // before the title.
                SpannableString spannableString = new SpannableString("  " + title);
                spannableString.setSpan(imageSpan, 0, 1, 0);
                holder.title.setText(spannableString);
            } else
                holder.title.setText(title);
        }
        // The description is shown only in text-only cells with a non-empty description; image
        // cells always hide it.
        if (holder.desc != null && (!shallDisplayIcon) &&
                !TextUtils.isEmpty(item.getDescription())) {
            holder.desc.setText(item.getDescription());
            holder.desc.setVisibility(View.VISIBLE);
        } else if (holder.desc != null) {
            holder.desc.setVisibility(View.GONE);
        }

        Timestamp pubDate = item.getModifiedPubDate();
        if (pubDate == null)
            pubDate = item.getPubDate();

        if (pubDate != null) {
            // unknown sections and sections without a URL get their time converted to local time
            String timeZone = super.getTimeZone();
            if ((section == null || section.mUrl == null) && timeZone != null && timeZone.length() > 0) {
                pubDate = ArticleTimeStamp.convertToLocalTime(pubDate, timeZone);
            }
            String time = ArticleTimeStamp.getTimeStamp(getContext(), pubDate, false);
            // When the adapter's newsSection has type 11 and the item's section is found, the
            // section label comes first, as "Sports  ●  time". Otherwise the time alone is shown
            // in upper case.
            if (newsSection.mSectionType == 11 &&
                    section != null) {
                String label = section.mLabel;
                holder.pubDate.setText(label + "  \u25CF  " + time);
            } else
                holder.pubDate.setText(time.toUpperCase());
        } else
            holder.pubDate.setText("");
    }

    /**
     * Every position is filled the same way, and the row itself is always returned, even when all
     * its cells lie past the end of the list.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View thisRow = super.getView(position, convertView, parent);
        ViewHolder holder = (ViewHolder) thisRow.getTag();
        int nCols = super.getListColumnCount();
        LinearLayout row = (LinearLayout)thisRow;
        // The weight sum equals the column count so visible columns share the width equally;
        // unused columns are hidden below.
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

            // The holder is overwritten by each cell, so after the loop it refers to the last
            // cell's views.
            createCell(position, i, cell, holder);
        }

        return thisRow;
    }

}
