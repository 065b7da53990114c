/*
 * Shows downloaded audio items in a RecyclerView list that mixes String section headers with
 * AudioDownloadItem rows, and picks each row's layout from the class of its element. The adapter
 * watches the shared AudioPlayerViewModel: the row whose audio URL matches the player's current
 * URL shows an equalizer animation, and every player notification redraws the whole list. Taps on
 * a row's play button or segment name go to the callback. Its popup menu can open the item's
 * section or delete the download, which also drops a section header left with no items and reports
 * the new list size. The observer is added in the constructor and removed when the adapter is
 * detached.
 */
package com.calvabex.adapter;

import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audiodownloads.AudioDownloadsModel;
import com.calvabex.database.AudioDownloadsTable;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.ArticleTimeStamp;
import com.calvabex.utils.SectionHandler;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Observer;

/**
 * Keeps the caller's list reference rather than a copy, so deletions made here also change the
 * list the caller holds.
 */
public class AudioDownloadsAdapter extends RecyclerView.Adapter {
    /**
     * Any element that is not an AudioDownloadItem gets this type and is bound as a String header.
     */
    public static final int TYPE_HEADER = 1;
    public static final int TYPE_CONTENT = 2;
    /**
     * Holds header Strings and AudioDownloadItems in display order; when sorted by section, each
     * header comes right before its items.
     */
    private final ArrayList<Object> downloadedItems;
    private final AdapterCallback adapterCallback;
    /**
     * Compared with each row's audio URL in bindViewHolder to find the row that is now playing.
     */
    private String nowPlayingAudioUrl;
    /**
     * Kept in a field so the same instance can be passed to deleteObserver later.
     */
    private final Observer playerObserver;

    public interface AdapterCallback {
        void gotoSection(long selectedSectionId);

        void togglePlayPause(AudioDownloadsTable.AudioDownloadItem currentDownloadItem);

        boolean isSortBySection();

        /**
         * The count is the list size after removal, so it includes any remaining header Strings;
         * deleting the only item under the only header gives 0.
         */
        void downloadItemDeleted(int downloadsCount);
    }

    public AudioDownloadsAdapter(final AdapterCallback adapterCallback, ArrayList<Object> downloadedItems) {
        this.adapterCallback = adapterCallback;
        this.downloadedItems = downloadedItems;

        // Read once here so the first binding is correct before the player sends any notification.
        this.nowPlayingAudioUrl = AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl();
        // The notification doesn't say which rows changed, and both the previously playing row and
        // the new one must redraw, so the whole list is refreshed.
        playerObserver = (observable, o) -> {
            if (observable instanceof AudioPlayerViewModel) {
                nowPlayingAudioUrl = AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl();
                notifyDataSetChanged();
            }
        };
        AudioPlayerViewModel.getInstance().addObserver(playerObserver);
    }

    /**
     * A list that drops this adapter, for a new sort or when its screen closes, no longer has it
     * follow the player.
     */
    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        AudioPlayerViewModel.getInstance().deleteObserver(playerObserver);
    }

    @Override
    public int getItemViewType(int position) {
        final int itemViewType;

        // Bases the type on the element's class alone, so onBindViewHolder and onCreateViewHolder
        // always agree for a given element.
        Object item = downloadedItems.get(position);
        if (item instanceof AudioDownloadsTable.AudioDownloadItem) {
            itemViewType = TYPE_CONTENT;
        } else {
            itemViewType = TYPE_HEADER; // Its a header
        }

        return itemViewType;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final RecyclerView.ViewHolder viewHolder;

        if (viewType == TYPE_CONTENT) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_download_item, parent, false);
            viewHolder = new AudioDowloadsHolder(view);
        } else {
            // Its a header viewholder
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_download_section_header_item, parent, false);
            viewHolder = new SectionHeaderViewHolder(view);

        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The type is computed again from the position and matches the one used to create this
        // holder, so the cast is to the right holder class.
        if (getItemViewType(position) == TYPE_CONTENT) {
            ((AudioDowloadsHolder) holder).bindViewHolder(position);
        } else {
            // Its a header viewholder
            ((SectionHeaderViewHolder) holder).bindViewHolder(position);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (downloadedItems == null) ? 0 : downloadedItems.size();
    }

    /**
     * The holder is itself the click listener for the play button, the segment name and the menu
     * icon, and onClick tells them apart by view id.
     */
    public class AudioDowloadsHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView ivThumbnail;
        public TextView tvSectionName;
        public TextView tvTitle;
        public TextView tvPubDate;
        public TextView tvSegmentName;
        public ImageView ivPlayPause;
        public ImageView ivMenu;

        public AudioDowloadsHolder(@NonNull View itemView) {
            super(itemView);

            ivThumbnail = itemView.findViewById(R.id.ivThumbnail);
            tvSectionName = itemView.findViewById(R.id.tvSectionName);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvPubDate = itemView.findViewById(R.id.tvPubDate);
            tvSegmentName = itemView.findViewById(R.id.tvSegmentName);
            // Tapping the segment name toggles playback just as the play button does.
            tvSegmentName.setOnClickListener(this);

            ivPlayPause = itemView.findViewById(R.id.ivPlayPause);
            ivPlayPause.setOnClickListener(this);
            UIUtils.setAppColor(ivPlayPause);

            ivMenu = itemView.findViewById(R.id.ivMenu);
            ivMenu.setOnClickListener(this);
            UIUtils.setAppColor(ivMenu);
        }

        public void bindViewHolder(final int position) {
            AudioDownloadsTable.AudioDownloadItem downloadItem = (AudioDownloadsTable.AudioDownloadItem) downloadedItems.get(position);
            final String imageUrl = downloadItem.getThumbnailUrl();
            // An empty URL or the literal text "null" falls back to the app icon; clearing first
            // cancels any Glide load still pending on this recycled view, so its old image can't
            // arrive later.
            if (TextUtils.isEmpty(imageUrl) || imageUrl.equalsIgnoreCase("null")) {
                Glide.with(ivThumbnail).clear(ivThumbnail);
                ivThumbnail.setImageResource(R.drawable.app_icon);
            } else {
                Glide.with(ivThumbnail).load(imageUrl).into(ivThumbnail);
            }
            SectionHandler.NewsSection section = SectionHandler.getSection(downloadItem.getSectionId());
            tvSectionName.setText(section.mLabel);
            tvTitle.setText(downloadItem.getTitle());
            // Cleared first because recycled views keep their old text; a date is shown only when
            // there is no modified date and the publish date is non-null.
            tvPubDate.setText("");
            if (downloadItem.getModifiedDate() == null) {
                Timestamp timestamp = downloadItem.getPubDate();
                if (timestamp != null) {
                    String timezone = AppConfig.getTimeZone();
                    if (!TextUtils.isEmpty(timezone) && section.mUrl == null) {
                        // Show the date in the configured timezone for sections without a URL
                        timestamp = ArticleTimeStamp.convertToLocalTime(timestamp, timezone);
                    }
                    String pubDate = ArticleTimeStamp.getTimeStamp(tvPubDate.getContext(), timestamp, false);
                    tvPubDate.setText(pubDate);
                }
            }
            tvSegmentName.setText(downloadItem.getDescription());

            String currentPlayUrl = downloadItem.getAudioUrl();
            // Only the row whose URL equals the player's current URL gets the equalizer; every
            // other row, including a recycled one that used to play, gets the play icon.
            if (currentPlayUrl.equals(nowPlayingAudioUrl)) {
                // Show equalizer animation if currently playing
                final AnimationDrawable animation = (AnimationDrawable)
                        ResourcesCompat.getDrawable(ivPlayPause.getResources(), R.drawable.audio_equalizer_animation_drawable, ivPlayPause.getContext().getTheme()).mutate();
                ivPlayPause.setImageDrawable(animation);
                // When the current track is paused, the equalizer stays on screen but stops
                // moving.
                if (AudioPlayerViewModel.getInstance().isPlaying()) {
                    animation.start();
                } else {
                    animation.stop();
                }
            } else {
                ivPlayPause.setImageResource(R.drawable.ic_play_circle_outline_24);
            }
        }

        @Override
        public void onClick(final View v) {
            // A holder with no bound position, such as one being removed, ignores clicks.
            if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            if (v.getId() == R.id.ivPlayPause || v.getId() == R.id.tvSegmentName) {
                final AudioDownloadsTable.AudioDownloadItem downloadItem
                        = (AudioDownloadsTable.AudioDownloadItem) downloadedItems.get(getBindingAdapterPosition());
                adapterCallback.togglePlayPause(downloadItem);
            } else if (v.getId() == R.id.ivMenu) {
                // The position and item are captured when the menu opens, and the menu listener
                // uses these values later.
                final int currentPostion = getBindingAdapterPosition();
                final AudioDownloadsTable.AudioDownloadItem currentDownloadItem
                        = (AudioDownloadsTable.AudioDownloadItem) downloadedItems.get(currentPostion);
                PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
                MenuInflater menuInflater = popupMenu.getMenuInflater();
                menuInflater.inflate(R.menu.menu_audio_download_actions, popupMenu.getMenu());
                popupMenu.show();
                popupMenu.setOnMenuItemClickListener(menuItem -> {
                    if (menuItem.getItemId() == R.id.menuGoToSection) {
                        // Go to the item's section
                        adapterCallback.gotoSection(currentDownloadItem.getSectionId());
                    } else if (menuItem.getItemId() == R.id.menuDeleteDownoad) {
                        // Logs the deletion with its URL, section label and title before the item
                        // is removed.
                        SectionHandler.NewsSection section = SectionHandler.getSection(currentDownloadItem.getSectionId());
                        FBAnalytics.EventBuilder eventBuilder = new FBAnalytics.EventBuilder();
                        eventBuilder.setEventName("AudioAction");
                        eventBuilder.add(FBAnalytics.Param.CONTENT_URL, currentDownloadItem.getAudioUrl());
                        eventBuilder.add(FBAnalytics.Param.SECTION_NAME, section.mLabel);
                        eventBuilder.add(FBAnalytics.Param.VIDEO_TITLE, currentDownloadItem.getTitle());
                        eventBuilder.add("method", "Delete Download");
                        FBAnalytics.logEvent(eventBuilder.build());
                        // Remove download item
                        AudioDownloadsModel.getInstance().deleteDownloadItem(currentDownloadItem.getAudioUrl());
                        // A header is removed only when the deleted item is its last one. With [A,
                        // x, B, y, z], deleting x at 1 finds "A" before it and "B" after it, so
                        // "A" goes. Deleting y at 3 finds an item after it, so "B" stays. In [B,
                        // y], deleting y finds nothing after it, so "B" goes. This relies on each
                        // item having a header before it, so the position is at least 1.
                        if (adapterCallback.isSortBySection()) {
                            // Remove section header if possible
                            Object previousItem = downloadedItems.get(currentPostion - 1);
                            if (previousItem instanceof String) {
                                // Previous item is the section header
                                if (downloadedItems.size() > currentPostion + 1) {
                                    Object nextItem = downloadedItems.get(currentPostion + 1);
                                    if (nextItem instanceof String) {
                                        // Last item in this section
                                        // Remove section header
                                        downloadedItems.remove(previousItem);
                                    }
                                } else {
                                    // Last item
                                    // Remove its section header
                                    downloadedItems.remove(previousItem);
                                }
                            }
                        }
                        downloadedItems.remove(currentDownloadItem);
                        // One or two elements may have gone, so the whole list is refreshed.
                        notifyDataSetChanged();

                        adapterCallback.downloadItemDeleted(downloadedItems.size());
                    }
                    // Returning true marks the menu click as handled.
                    return true;
                });
            }
        }
    }

    /**
     * Displays a header String from the list as the section name.
     */
    public class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView tvSectionName;

        public SectionHeaderViewHolder(@NonNull View itemView) {
            super(itemView);

            tvSectionName = itemView.findViewById(R.id.tvSectionName);
        }

        public void bindViewHolder(final int position) {
            String sectionName = (String) downloadedItems.get(position);
            tvSectionName.setText(sectionName);
        }
    }
}
