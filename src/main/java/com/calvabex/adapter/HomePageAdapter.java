/*
 * Builds the home page grid of sections and opens the section that is tapped. The constructor
 * flattens SectionHandler's section list once, putting each section's sub-sections in place of the
 * section itself. It also picks a single cell layout from a resource flag and a remote config
 * flag. Each cell's position is stored as its view tag, and onClick uses it to look up the section
 * and pass it to SectionSelectorFragment.loadSection.
 */
package com.calvabex.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.calvabex.fragments.SectionSelectorFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.SectionHandler;

import java.util.ArrayList;
import java.util.List;

public class HomePageAdapter extends RecyclerView.Adapter<HomePageAdapter.ViewHolder> implements View.OnClickListener {

    private final Context mContext;
    private List<SectionHandler.NewsSection> mSectionList;
    private boolean mShouldDisplaySectionNames;
    private int mLayoutResId;
    public HomePageAdapter(Context context) {
        mContext = context;

        List<SectionHandler.NewsSection> sectionList = SectionHandler.getSectionList();

        // When sections have not been loaded yet, initialises them and reads the list again.
        if (sectionList == null) {
            SectionHandler.initSections(mContext, null);
            sectionList = SectionHandler.getSectionList();
        }
        //Create a new arrayList to populate Homepage grid
        mSectionList = new ArrayList<>(0);
        for (SectionHandler.NewsSection section: sectionList) {
            //Skip the home page selector section type
            if (section.mSectionType == 18)
                continue;
            // Only one level is expanded: a parent with sub-sections is replaced by them and gets
            // no cell of its own.
            if (section.mSubSectionList == null || section.mSubSectionList.size() == 0)
                mSectionList.add(section);
            else
                mSectionList.addAll(section.mSubSectionList);
        }

        mShouldDisplaySectionNames = mContext.getResources().getBoolean(R.bool.showHomePageTitle);

        // Labelled cells always use the shadowed layout. The remote flag only chooses between the
        // two unlabelled layouts.
        if (mShouldDisplaySectionNames)
            mLayoutResId = R.layout.home_page_label_cell_with_shadow;
        else {
            if(RemoteConfig.getBoolean("HomePageCellWithShadow"))
                mLayoutResId = R.layout.home_page_no_label_cell_with_shadow;
            else
                mLayoutResId = R.layout.home_page_no_label_cell_no_shadow;
        }
    }

    @NonNull
    @Override
    public HomePageAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(mLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull HomePageAdapter.ViewHolder holder, int position) {
        // The adapter itself listens to every cell, so the position tag is how onClick knows which
        // section was tapped.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(this);

        SectionHandler.NewsSection section = mSectionList.get(position);

        //Set image
        Drawable placeHolder = ContextCompat.getDrawable(mContext,R.drawable.pub_logo);
        // pub_logo shows while the icon loads and stays if loading fails.
        Glide.with(holder.ivSectionImage).load(section.mIconUrl).error(placeHolder).placeholder(placeHolder).into(holder.ivSectionImage);

        // The label views exist only when names are shown, because ViewHolder looks them up under
        // the same flag.
        if (mShouldDisplaySectionNames) {
            holder.tvSectionName.setVisibility(View.VISIBLE);
            holder.tvSectionName.setText(section.mLabel);

            // Hiding the parent label here keeps a recycled cell from showing a previous section's
            // parent.
            if (TextUtils.isEmpty(section.mParentLabel))
                holder.tvParentSectionName.setVisibility(View.GONE);
            else {
                holder.tvParentSectionName.setVisibility(View.VISIBLE);
                holder.tvParentSectionName.setText(section.mParentLabel);
            }
        }
    }

    @Override
    public int getItemCount() {
        return  mSectionList.size();
    }

    @Override
    public void onClick(View v) {
        try {
            // Any exception here or in loadSection is logged and shown in a Snackbar that stays
            // until dismissed.
            int sectionPosition = (int) v.getTag();
            SectionSelectorFragment.loadSection(mSectionList.get(sectionPosition), mContext);
        }catch (Exception ex){
            ex.printStackTrace();
            Snackbar.make(v, "Something went wrong: "+ex.getMessage(), Snackbar.LENGTH_INDEFINITE).show();
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivSectionImage;
        TextView tvSectionName, tvParentSectionName;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivSectionImage = itemView.findViewById(R.id.thumbnail);
            // When names are hidden, both label fields stay null.
            if (mShouldDisplaySectionNames) {
                tvSectionName = itemView.findViewById(R.id.sectionLabel);
                UIUtils.setAppColor(tvSectionName);

                tvParentSectionName = itemView.findViewById(R.id.parentSection);
                UIUtils.setAppColor(tvParentSectionName);
            }
        }
    }
}
