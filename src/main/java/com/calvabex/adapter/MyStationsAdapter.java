/*
 * Shows the user's stations as tiles plus an add-station tile, and marks the station whose stream
 * is loaded in the audio player. Items whose getWhizId is above zero become station tiles built
 * from layoutResId; any other item becomes the add-station tile. The adapter registers with the
 * AudioPlayerViewModel singleton and refreshes every tile on each update, so the equalizer
 * animation follows playback. Taps go to MyStationsAdapterCallback, whose add and remove hooks do
 * nothing unless the caller overrides them.
 */
package com.calvabex.adapter;

import android.graphics.drawable.AnimationDrawable;
import android.support.v4.media.MediaMetadataCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.mflib_common.R;
import com.calvabex.stations.Station;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.DrawableUtils;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class MyStationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Observer {

	private final ArrayList<Station> stationsList;
	private MyStationsAdapterCallback adapterCallback;
	private int pubId;
	private int layoutResId = R.layout.my_stations_grid_item_removable;
	public interface MyStationsAdapterCallback {
		void onStartStation(Station station);
		default void onAddStationButtonClicked() {}
		default void onFavoriteRemoved(Station station) {}
	}

	public MyStationsAdapter(MyStationsAdapterCallback callback) {
		this.adapterCallback = callback;
		// Starts with its own empty list, to be filled through setData.
		stationsList = new ArrayList<>();
		pubId = Utils.getCurrentPubId();
		AudioPlayerViewModel.getInstance().addObserver(this);
	}

	public MyStationsAdapter(@NonNull ArrayList<Station> stationsList, MyStationsAdapterCallback callback) {
		// Keeps the caller's list itself, so setData and tile removals here also change that list.
		this.stationsList = stationsList;
		this.adapterCallback = callback;
		pubId = Utils.getCurrentPubId();
		AudioPlayerViewModel.getInstance().addObserver(this);
	}

	/**
	 * Replaces the contents in place but sends no notification, so the caller has to notify the
	 * adapter before the change shows.
	 */
	public void setData(ArrayList<Station> stationsList) {
		this.stationsList.clear();
		this.stationsList.addAll(stationsList);
	}

	/**
	 * Only affects view holders created after this call, because onCreateViewHolder reads it.
	 */
	public void setLayoutResId(int resId) {
		this.layoutResId = resId;
	}

	@Override
	public int getItemViewType(int position) {
		Station station = stationsList.get(position);
		// 1 marks a station tile and -1 marks the add-station tile. onCreateViewHolder and
		// onBindViewHolder both rely on these two codes.
		return station.getWhizId() > 0 ? 1 : -1;
	}
	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		if (viewType == 1) {
			View itemView = LayoutInflater.from(parent.getContext())
					.inflate(layoutResId, parent, false);
			return new StationViewHolder(itemView);
		}
		else { // AddStation Item
			View itemView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.my_home_add_station_item, parent, false);
			return new AddStationViewHolder(itemView);
		}
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		// The add-station tile shows no station data, so it is never bound.
		if(getItemViewType(position) == 1) {
			((StationViewHolder)holder).bindViewHolder(position);
		}
	}

	@Override
	public int getItemCount() {
		return stationsList.size();
	}

	@Override
	public void update(Observable observable, Object o) {
		// Any update from the player refreshes every tile, not just the ones whose state changed.
		if (observable instanceof AudioPlayerViewModel) {
			notifyDataSetChanged();
		}
	}

	public class StationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private final AppCompatImageView ivPreviewImage;
		private final AppCompatTextView tvTitle;
		private final AppCompatImageButton btnRemoveStation;
		private final AppCompatImageView ivPlayPause;
		private final AppCompatImageView ivPlayAnimation;
		private DrawableUtils.RectDrawable drawablePlayProgressBackground;

		public StationViewHolder(View itemView) {
			super(itemView);
			ivPreviewImage = itemView.findViewById(R.id.ivPreviewImage);
			tvTitle = itemView.findViewById(R.id.tvTitle);
			btnRemoveStation = itemView.findViewById(R.id.btnRemoveStation);
			// Some item layouts have no remove button, so the view can be null here and at bind
			// time.
			if (btnRemoveStation != null) {
				btnRemoveStation.setOnClickListener(this);
			}
			ivPlayPause = itemView.findViewById(R.id.ivPlayPause);
			ivPlayAnimation = itemView.findViewById(R.id.ivPlayAnimation);
			itemView.setOnClickListener(this);
		}
		public void bindViewHolder(int position) {
			Station station = stationsList.get(position);
			tvTitle.setText(station.getDisplayName());
			String iconUrl = station.getIconUrl();
			Glide.with(ivPreviewImage)
					.load(iconUrl)
					.into(ivPreviewImage);
			if (btnRemoveStation != null) {
				// A station whose getWhizId matches pubId cannot be removed. INVISIBLE keeps the
				// button's space so the tiles stay aligned.
				if (station.getWhizId() == pubId) {
					btnRemoveStation.setVisibility(View.INVISIBLE);
					btnRemoveStation.setClickable(false);
				}
				else {
					btnRemoveStation.setVisibility(View.VISIBLE);
					btnRemoveStation.setClickable(true);
				}
			}
			updatePlayButton(ivPlayPause, station.getStreamUrlAndroid());
		}

		@Override
		public void onClick(View view) {
			int idx = getBindingAdapterPosition();
			if (idx == RecyclerView.NO_POSITION) {
				return;
			}
			// The callback gets the station before it leaves the list. The whole list is then
			// rebound because later positions shift.
			if (view.getId() == R.id.btnRemoveStation) {
				adapterCallback.onFavoriteRemoved(stationsList.get(idx));
				stationsList.remove(idx);
				notifyDataSetChanged();
			}
			else {
				adapterCallback.onStartStation(stationsList.get(idx));
			}
		}

		private void updatePlayButton(AppCompatImageView ivPlayPause, String sourceId) {
			boolean isCurrentStation = false;
			MediaMetadataCompat metadata = AudioPlayerViewModel.getInstance().getCurrentMediaMetadata();
			// A tile counts as current when its Android stream URL equals the media id in the
			// player's current metadata.
			if (metadata != null && sourceId.equals(metadata.getDescription().getMediaId())) {
				ivPlayPause.setVisibility(View.GONE);
				ivPlayAnimation.setVisibility(View.VISIBLE);
				AnimationDrawable animationDrawable = (AnimationDrawable) ResourcesCompat.getDrawable(
						ivPlayAnimation.getResources(), R.drawable.audio_equalizer_animation_drawable,
						ivPlayAnimation.getContext().getTheme()).mutate();
				ivPlayAnimation.setImageDrawable(animationDrawable);
				// The animation shows for the current station whether it is playing or paused, but
				// it only runs while playing.
				if (AudioPlayerViewModel.getInstance().isPlaying()) {
					animationDrawable.start();
				} else {
					animationDrawable.stop();
				}
				isCurrentStation = true;
			}
			if (!isCurrentStation) {
				ivPlayPause.setVisibility(View.VISIBLE);
				ivPlayAnimation.setVisibility(View.GONE);
			}
		}
	}
	public class AddStationViewHolder extends RecyclerView.ViewHolder {
		public AddStationViewHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(view -> {
				adapterCallback.onAddStationButtonClicked();
			});
			// The add button is tinted with the app's color scheme.
			AppCompatImageView addStationButton = (AppCompatImageView) itemView.findViewById(R.id.ivAddFavoriteButton);
			addStationButton.setColorFilter(AppConfig.getAppColorScheme());
		}
	}
}
