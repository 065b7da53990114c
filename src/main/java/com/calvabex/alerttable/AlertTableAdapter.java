/*
 * Turns alert items into list rows. Each row is one coloured text line that joins an item's title
 * and description, with colours taken from the item's hex strings or from defaults. Rows are
 * recycled through a ViewHolder kept as the view's tag. Each row is reset to blank defaults before
 * binding, so a recycled view keeps no earlier text or colours. The count and the rows come from
 * the list passed in, not from the base ArrayAdapter's own storage.
 */
package com.calvabex.alerttable;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.calvabex.mflib_common.R;

import java.util.ArrayList;

public class AlertTableAdapter extends ArrayAdapter {
    /**
     * Holder of the row bound most recently; every getView call overwrites it.
     */
    ViewHolder holder = null;
    ArrayList<AlertTableItem> mAlertTableList;
    Context mContext;
    private int selectedPosition = -1;

    @SuppressWarnings("unchecked")
    public AlertTableAdapter(Context context, int textViewResourceId, ArrayList<AlertTableItem> list) {
        // The base adapter gets no items; getCount and getView read mAlertTableList instead.
        super(context, textViewResourceId);
        mContext = context;
        mAlertTableList = list;
    }

    public int getCount() {
        if (mAlertTableList != null) {
            return mAlertTableList.size();
        }
        return 0;
    }

    public boolean isEmpty() {
        return super.isEmpty();
    }


    public View getView(final int position, View convertView, ViewGroup parent) {
        this.holder = null;
        ViewHolder tempHolder;
        // An empty list yields no view at all.
        if (mAlertTableList.size() <= 0) {
            return null;
        }
        AlertTableItem alertTableItem = mAlertTableList.get(position);
        View rowView = convertView;
        // A recycled view without a holder tag is thrown away and a new row is inflated.
        if (rowView == null) {
            tempHolder = null;
        } else {
            tempHolder = (ViewHolder) rowView.getTag();
            this.holder = tempHolder;
            if (tempHolder == null) {
                rowView = null;
            }
        }
        if (rowView == null) {
            rowView = View.inflate(super.getContext(), R.layout.alert_table_list_item, null);
            this.holder = new ViewHolder();
            this.holder.title = (TextView) rowView.findViewById(R.id.title);
            this.holder.anchorView = (TextView) rowView.findViewById(R.id.abAnchor3);
            this.holder.layout = (LinearLayout) rowView.findViewById(R.id.alert_table_item);
            rowView.setTag(this.holder);
        }

        // Resetting before binding clears text and colours left over from the item this view
        // showed before.
        resetRow(this.holder);
        try {
            // An item with an empty title keeps the blank text and default colours that resetRow
            // set.
            if (!TextUtils.isEmpty(alertTableItem.getAlertTitle())) {
                // The text is two spaces, the title, four spaces, then the description. For
                // example, the title Storm (5 characters) gets the title colours on indices 0 to 8
                // (end 9 = length + 4). Index 9 stays plain, and the description colours start at
                // index 10 (length + 5).
                SpannableString ss = new SpannableString("  " + alertTableItem.getAlertTitle() + "    " + alertTableItem.getAlertDescriptionText());

                BackgroundColorSpan backgroundColorSpan;
                // Colour strings must start with '#', otherwise the defaults apply. A malformed
                // value still makes parseColor throw, which the catch below absorbs, resetting the
                // row to its defaults.
                if (TextUtils.isEmpty(alertTableItem.getAlertBgColor()) || !alertTableItem.getAlertBgColor().startsWith("#")) {
                    backgroundColorSpan = new BackgroundColorSpan(Color.parseColor("#960000"));
                    (holder.anchorView).setBackgroundColor(Color.parseColor("#960000"));
                } else {
                    backgroundColorSpan = new BackgroundColorSpan(Color.parseColor(alertTableItem.getAlertBgColor()));
                    (holder.anchorView).setBackgroundColor(Color.parseColor(alertTableItem.getAlertBgColor()));
                }
                ss.setSpan(backgroundColorSpan, 0, alertTableItem.getAlertTitle().length() + 4, 0);
                if (TextUtils.isEmpty(alertTableItem.getAlertTitleColor()) || !alertTableItem.getAlertTitleColor().startsWith("#")) {
                    ss.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), 0, alertTableItem.getAlertTitle().length() + 4, 0);
                } else {
                    ss.setSpan(new ForegroundColorSpan(Color.parseColor(alertTableItem.getAlertTitleColor())), 0, alertTableItem.getAlertTitle().length() + 4, 0);
                }
                ss.setSpan(null, alertTableItem.getAlertTitle().length() + 5, ss.length(), 0);
                if (TextUtils.isEmpty(alertTableItem.getTextColor()) || !alertTableItem.getTextColor().startsWith("#")) {
                    ss.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), alertTableItem.getAlertTitle().length() + 5, ss.length(), 0);
                } else {
                    ss.setSpan(new ForegroundColorSpan(Color.parseColor(alertTableItem.getTextColor())), alertTableItem.getAlertTitle().length() + 5, ss.length(), 0);
                }
                (holder.title).setText(ss);
                // The row background is applied only on this non-empty title path; otherwise the
                // reset default stays.
                if (TextUtils.isEmpty(alertTableItem.getAlertTableBgColor()) || !alertTableItem.getAlertTableBgColor().startsWith("#")) {
                    (holder.layout).setBackgroundColor(ContextCompat.getColor(mContext, R.color.alert_table_default_bg));
                } else {
                    (holder.layout).setBackgroundColor(Color.parseColor(alertTableItem.getAlertTableBgColor()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On any binding failure the row goes back to blank defaults instead of showing
            // partial colours.
            resetRow(this.holder);
        }
        return rowView;
    }

    /**
     * Row ids are list positions, so an id follows its slot, not a particular alert.
     */
    public long getItemId(int position) {
        return position;
    }

    private void resetRow(ViewHolder viewHolder) {
        (viewHolder.title).setText("");
        (viewHolder.anchorView).setBackgroundColor(Color.parseColor("#960000"));
        (viewHolder.layout).setBackgroundColor(ContextCompat.getColor(mContext, R.color.alert_table_default_bg));
    }

    public static class ViewHolder {
        public TextView anchorView;
        public LinearLayout layout;
        public int position;
        public TextView title;
    }
}
