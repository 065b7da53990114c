/*
 * Backs an edit screen where the user picks and orders news sections. All rows live in one mixed
 * list: a header marker at position 0, the chosen sections, a more-topics marker, then every other
 * section. Markers are Integer values and sections are NewsSection objects.
 * lastSelectedSectionIndex holds the more-topics marker's position, so any row above it counts as
 * chosen. Taps and swipes move a section across that marker, drags reorder through the
 * SectionReorderCallback hooks, and getSelectedSections reads the chosen rows back out.
 */
package com.calvabex.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.mflib_common.R;
import com.calvabex.myhome_section.MyHomeSectionModel;
import com.calvabex.myhome_section.OnStartDragListener;
import com.calvabex.myhome_section.SectionReorderCallback;
import com.calvabex.utils.SectionHandler;

import java.util.ArrayList;
import java.util.Collections;

public class MyHomeEditPageAdapter extends RecyclerView.Adapter implements SectionReorderCallback.OnSectionDragDropListener {

	/**
	 * These view type codes double as the Integer marker values stored in allSectionsList.
	 */
	private final int LIST_HEADER = 1;
	private final int MORE_TOPICS_HEADER = 2;
	private final int NEWS_SECTION = 3;
	/**
	 * Position of the more-topics marker, and so one past the last chosen section. Example: with
	 * three chosen sections the list starts with the header, three sections and the marker, so
	 * this is 4.
	 */
	private int lastSelectedSectionIndex;

	private ArrayList<Object> allSectionsList = new ArrayList<>();
	private OnStartDragListener onStartDragListener;

	public MyHomeEditPageAdapter(OnStartDragListener onStartDragListener) {
		this.onStartDragListener = onStartDragListener;
		//add list header and selected sections
		allSectionsList.add(LIST_HEADER);
		MyHomeSectionModel myHomeSectionModel = MyHomeSectionModel.getInstance();
		ArrayList<SectionHandler.NewsSection> mySectionList = myHomeSectionModel.getSectionList();
		if (mySectionList != null && mySectionList.size() > 0) {
			allSectionsList.addAll(mySectionList);
		}
		//add more topics header
		lastSelectedSectionIndex = allSectionsList.size();
		allSectionsList.add(MORE_TOPICS_HEADER);
		//add all other sections, skipping section type 17
		ArrayList<SectionHandler.NewsSection> tempAllSectionList = SectionHandler.getSectionList();
		for (SectionHandler.NewsSection section : tempAllSectionList) {
			if (section.mSectionType == 17) {
				continue;
			}
			// A section with subsections is replaced by its subsections, and the parent row is not
			// listed. The contains checks use equals and stop sections already chosen above from
			// appearing twice.
			if (section.mSubSectionList != null && section.mSubSectionList.size() != 0) {
				for (SectionHandler.NewsSection subSection : section.mSubSectionList) {
					if (!allSectionsList.contains(subSection)) {
						allSectionsList.add(subSection);
					}
				}
			}
			else if (!allSectionsList.contains(section)) {
				allSectionsList.add(section);
			}
		}
	}

	public ArrayList<SectionHandler.NewsSection> getSelectedSections() {
		ArrayList<SectionHandler.NewsSection> mySections = null;
		// Returns null, not an empty list, when the marker sits at position 1 right after the
		// header, meaning nothing is chosen. Otherwise it copies positions 1 up to the marker, in
		// display order.
		if (lastSelectedSectionIndex > 1) {
			mySections = new ArrayList<SectionHandler.NewsSection>();
			for (int i=1; i < lastSelectedSectionIndex; i++) {
				mySections.add((SectionHandler.NewsSection)allSectionsList.get(i));
			}
		}
		return mySections;
	}
	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

		RecyclerView.ViewHolder viewHolder;
		if (viewType == LIST_HEADER) {
			viewHolder = new ListHeaderViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.myhome_edit_list_header, parent, false));

		}
		else if(viewType == MORE_TOPICS_HEADER) {
			viewHolder = new MoreTopicsHeaderViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.myhome_edit_list_more_topics_header, parent, false));
		}
		else {
			viewHolder = new SectionViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.myhome_edit_list_item, parent, false));
		}
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		if (getItemViewType(position) == NEWS_SECTION) {
			((SectionViewHolder) holder).bindViewHolder(position, position < lastSelectedSectionIndex);
		}
	}

	@Override
	public int getItemViewType(int position) {
		// Position 0 is checked first because the list header marker is also an Integer; any other
		// Integer is the more-topics marker.
		if (position == 0) {
			return LIST_HEADER;
		}
		else if(allSectionsList.get(position) instanceof Integer){
			return MORE_TOPICS_HEADER;
		}
		return NEWS_SECTION;
	}

	@Override
	public int getItemCount() {
		return allSectionsList.size();
	}

	public class SectionViewHolder extends RecyclerView.ViewHolder {
		private ImageView ivAddRemoveButton;
		private AppCompatTextView tvSectionName;
		private AppCompatTextView tvParentSectionName;
		private AppCompatImageView ivDragHandle;

		public SectionViewHolder(@NonNull View itemView) {
			super(itemView);
			ivAddRemoveButton = itemView.findViewById(R.id.ivAddRemoveButton);
			tvSectionName = itemView.findViewById(R.id.tvSectionName);
			tvParentSectionName = itemView.findViewById(R.id.tvParentSectionName);
			ivDragHandle = itemView.findViewById(R.id.ivDragHandle);
		}

		public void bindViewHolder(final int position, boolean isSelected) {
			Log.d("bindViewHolder()", "bindViewHolder(" + position + ", " + isSelected + ")");
			SectionHandler.NewsSection section = (SectionHandler.NewsSection)allSectionsList.get(position);
			if (section != null) {
				tvSectionName.setText(section.mLabel);
				if (TextUtils.isEmpty(section.mParentLabel)) {
					tvParentSectionName.setVisibility(View.GONE);
					tvSectionName.setGravity(Gravity.CENTER_VERTICAL);
				}
				else {
					tvSectionName.setGravity(Gravity.BOTTOM);
					tvParentSectionName.setVisibility(View.VISIBLE);
					tvParentSectionName.setText(section.mParentLabel);
				}
			}
			if (isSelected) {
				ivAddRemoveButton.setImageResource(R.drawable.ic_remove_circle);
				// With the marker at 2 or less, at most one section is chosen, so there is nothing
				// to reorder and the handle is hidden.
				int visibility = (lastSelectedSectionIndex <= 2) ? View.GONE : View.VISIBLE;
				ivDragHandle.setVisibility(visibility);
			}
			else {
				ivAddRemoveButton.setImageResource(R.drawable.ic_add_circle);
				ivDragHandle.setVisibility(View.GONE);
			}

			// Listeners are replaced on every bind. They read the live adapter position at click
			// time, because the bound position can be stale after moves.
			ivAddRemoveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int adapterPosition = getAdapterPosition();
					if (adapterPosition != RecyclerView.NO_POSITION) {
						onSelectionChanged(adapterPosition);
					}
				}
			});

			ivDragHandle.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
						onStartDragListener.onStartDrag(SectionViewHolder.this);
					}
					// Returning false lets the touch go on after the drag has been requested.
					return false;
				}
			});
		}

		public void onRowSelected() {
			itemView.setBackgroundColor(Color.LTGRAY);
		}

		/**
		 * Runs when a drag ends. onRowMoved only swaps items without rebinding, so the icon is
		 * recomputed here from the row's final position.
		 */
		public void onRowCleared() {
			int position = getAdapterPosition();
			ivAddRemoveButton.setImageResource(position < lastSelectedSectionIndex ? R.drawable.ic_remove_circle : R.drawable.ic_add_circle);
			itemView.setBackgroundColor(Color.WHITE);
		}
	}

	public class ListHeaderViewHolder extends RecyclerView.ViewHolder {
		public ListHeaderViewHolder(@NonNull View itemView) {
			super(itemView);
		}
	}

	public class MoreTopicsHeaderViewHolder extends RecyclerView.ViewHolder {
		public MoreTopicsHeaderViewHolder(@NonNull View itemView) {
			super(itemView);
		}
	}

	@Override
	public boolean onRowMoved(int from, int to) {
		boolean isAllowed = false;
		// Only drops onto a section row are accepted, so no row can land on a marker. When a row
		// crosses the marker, the marker shifts one place the other way. Example: with the marker
		// at 4, moving row 2 to 5 shifts rows 3 to 5 up by one, the marker ends at 3, and the
		// index drops to 3.
		if (getItemViewType(to) == NEWS_SECTION) {
			isAllowed = true;
			if (from < lastSelectedSectionIndex && to > lastSelectedSectionIndex) {
				lastSelectedSectionIndex--;
			}
			else if(to < lastSelectedSectionIndex && from > lastSelectedSectionIndex) {
				lastSelectedSectionIndex++;
			}
			swapItems(from, to);
		}
		return isAllowed;
	}

	@Override
	public boolean isRowSelected(int position) {
		return position < lastSelectedSectionIndex;
	}

	@Override
	public void onRowSwiped(int position) {
		onSelectionChanged(position);
	}

	@Override
	public void onRowSelected(RecyclerView.ViewHolder viewHolder) {
		((SectionViewHolder)viewHolder).onRowSelected();
	}

	@Override
	public void onRowCleard(RecyclerView.ViewHolder viewHolder) {
		((SectionViewHolder)viewHolder).onRowCleared();
	}

	private void onSelectionChanged(int position) {
		if (position < lastSelectedSectionIndex) {
			removeMySection(position);
		}
		else {
			addMySection(position);
		}
	}

	/**
	 * Bubbles the row to the marker's position, which pushes the marker up one place, so the row
	 * becomes the first unchosen section. Example: with the marker at 4, removing row 2 leaves
	 * that row at 4 and the marker at 3. The full refresh then redraws icons and drag handles for
	 * the new boundary.
	 */
	private void removeMySection(int currentPosition) {
		swapItems(currentPosition, lastSelectedSectionIndex);
		lastSelectedSectionIndex--;
		notifyDataSetChanged();
	}

	/**
	 * Works like removeMySection in the other direction: the row moves up to the marker's position
	 * and the marker moves down one, so the row becomes the last chosen section. Example: with the
	 * marker at 4, adding row 7 puts it at 4 and the marker at 5.
	 */
	private void addMySection(int currentPosition) {
		swapItems(currentPosition, lastSelectedSectionIndex);
		lastSelectedSectionIndex++;
		notifyDataSetChanged();
	}

	/**
	 * Moves one item by adjacent swaps, so the rows in between keep their order and each step is
	 * reported to RecyclerView as a move. Equal positions do nothing.
	 */
	private void swapItems(int currentPosition, int newPosition) {
		if (currentPosition < newPosition) {
			for (int i=currentPosition; i < newPosition; i++) {
				Collections.swap(allSectionsList, i, i+1);
				notifyItemMoved(i, i+1);
			}
		}
		else {
			for (int i=currentPosition; i > newPosition; i--) {
				Collections.swap(allSectionsList, i, i-1);
				notifyItemMoved(i, i-1);
			}
		}
	}
}
