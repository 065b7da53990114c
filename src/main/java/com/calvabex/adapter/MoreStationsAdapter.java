/*
 * Shows stations as rows with a title, description and an icon loaded by Glide, and passes row
 * taps back through MoreStationsAdapterCallback. Tapping the row body starts a station. Tapping
 * the add-favorite button reports the station and then drops it from the list. The adapter keeps
 * the caller's list itself, not a copy, so those removals also change the list the caller passed
 * in.
 */
package com.calvabex.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.calvabex.mflib_common.R;
import com.calvabex.stations.Station;
import com.calvabex.utils.Utils;

import java.util.ArrayList;

public class MoreStationsAdapter extends RecyclerView.Adapter<MoreStationsAdapter.StationViewHolder> {
	private final ArrayList<Station> stationsList;
	private int pubId;
	private MoreStationsAdapterCallback adapterCallback;

	public interface MoreStationsAdapterCallback {
		void onStartStation(Station station);
		void onFavoriteAdded(Station station);
	}

	public MoreStationsAdapter(ArrayList<Station> stationsList, MoreStationsAdapterCallback callback) {
		this.stationsList = stationsList;
		this.adapterCallback = callback;
		pubId = Utils.getCurrentPubId();
	}

	@NonNull
	@Override
	public StationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.more_stations_list_item, parent, false);
		return new StationViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(@NonNull StationViewHolder holder, int position) {
		holder.bindViewHolder(position);
	}

	@Override
	public int getItemCount() {
		return stationsList.size();
	}

	public class StationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private final AppCompatImageView ivPreviewImage;
		private final AppCompatTextView tvTitle;
		private final AppCompatTextView tvSubTitle;

		public StationViewHolder(View itemView) {
			super(itemView);
			View btnAddFavorite = itemView.findViewById(R.id.ivAddFavoriteButton);
			btnAddFavorite.setOnClickListener(this);
			ivPreviewImage = itemView.findViewById(R.id.ivPreviewImage);
			tvTitle = itemView.findViewById(R.id.tvTitle);
			tvSubTitle = itemView.findViewById(R.id.tvSubTitle);
			// The favorite button and the whole row share this listener, and onClick tells them
			// apart by view id.
			itemView.setOnClickListener(this);
		}
		public void bindViewHolder(int position) {
			Station station = stationsList.get(position);
			tvTitle.setText(station.getDisplayName());
			tvSubTitle.setText(station.getDescription());
			String iconUrl = station.getIconUrl();
			Glide.with(ivPreviewImage)
					.load(iconUrl)
					.into(ivPreviewImage);
		}

		@Override
		public void onClick(View view) {
			// The position is NO_POSITION while the holder is not bound to a current position, for
			// example during a layout update. The click is ignored then, rather than indexing the
			// list with -1.
			int idx = getBindingAdapterPosition();
			if (idx == RecyclerView.NO_POSITION) {
				return;
			}
			if (view.getId() == R.id.ivAddFavoriteButton) {
				// The callback runs before the removal, so it still gets the tapped station.
				// notifyDataSetChanged then rebinds every row, because every position after the
				// removed one shifts down by one.
				adapterCallback.onFavoriteAdded(stationsList.get(idx));
				stationsList.remove(idx);
				notifyDataSetChanged();
			}
			else {
				adapterCallback.onStartStation(stationsList.get(idx));
			}
		}
	}
}
