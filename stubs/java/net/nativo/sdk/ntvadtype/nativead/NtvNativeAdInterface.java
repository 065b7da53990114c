// Stand-in for the Nativo SDK (net.nativo.sdk.ntvadtype.nativead.NtvNativeAdInterface), which no
// registry serves here. Only the members the app implements.
package net.nativo.sdk.ntvadtype.nativead;

import android.widget.ImageView;
import android.widget.TextView;

import net.nativo.sdk.ntvadtype.NtvBaseInterface;

import java.util.Date;

public interface NtvNativeAdInterface extends NtvBaseInterface {

    TextView getTitleLabel();

    TextView getAuthorLabel();

    ImageView getPreviewImageView();

    TextView getDateLabel();

    void displaySponsoredIndicators(boolean show);

    ImageView getAdChoicesImageView();

    ImageView getAuthorImageView();

    TextView getPreviewTextLabel();

    String formatDate(Date date);
}
