/*
 * Supplies the Nativo SDK with the views of an in-feed native ad card through
 * NtvNativeAdInterface, using the nativo_native_ad_timeline layout. bindViews stores the views
 * found in the given view, and the getters return them. No author image or preview text is
 * provided, and formatDate returns null.
 */
package com.calvabex.ads.nativo;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.calvabex.mflib_common.R;

import java.util.Date;

import net.nativo.sdk.ntvadtype.nativead.NtvNativeAdInterface;

public class NtvNativeAd implements NtvNativeAdInterface {

    private View adContainerView;
    private ConstraintLayout rootConstraintLayout;
    private ImageView ivThumbnail;
    private TextView tvSponsoredTag;
    private ImageView ivAdChoicesIndicator;
    private TextView tvTitle;
    private TextView tvAuthor;
    private TextView tvPubDate;


    @Override
    public TextView getTitleLabel() {
        return tvTitle;
    }

    @Override
    public TextView getAuthorLabel() {
        return tvAuthor;
    }

    @Override
    public ImageView getPreviewImageView() {
        return ivThumbnail;
    }

    @Override
    public TextView getDateLabel() {
        return tvPubDate;
    }

    @Override
    public void displaySponsoredIndicators(boolean b) {
        // The null check lets a layout without the sponsored tag still be used; true shows the tag
        // and false removes it from layout.
        if (tvSponsoredTag != null) tvSponsoredTag.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    @Override
    public ImageView getAdChoicesImageView() {
        return ivAdChoicesIndicator;
    }

    @Override
    public ImageView getAuthorImageView() {
        return null;
    }

    @Override
    public TextView getPreviewTextLabel() {
        return null;
    }

    @Override
    public int getLayout(Context context) {
        return R.layout.nativo_native_ad_timeline;
    }

    @Override
    public void bindViews(View view) {
        adContainerView = view;
        rootConstraintLayout = view.findViewById(R.id.rootConstraintLayout);
        ivThumbnail = view.findViewById(R.id.ivThumbnail);
        tvSponsoredTag = view.findViewById(R.id.tvSponsoredTag);
        ivAdChoicesIndicator = view.findViewById(R.id.ivAdChoicesIndicator);
        tvTitle = view.findViewById(R.id.tvTitle);
        tvAuthor = view.findViewById(R.id.tvAuthor);
        tvPubDate = view.findViewById(R.id.tvPubDate);
    }

    @Override
    public View getAdContainerView() {
        return adContainerView;
    }

    @Override
    public String formatDate(Date date) {
        return null;
    }
}
