/*
 * Lets the user choose tracks for the selector's current media. onCreateDialog builds one section
 * per renderer that has video, audio or text tracks. Each section is a title plus a
 * TrackSelectionView, seeded with the selector's disabled flag and overrides for that renderer.
 * The renderer indices and views go into two parallel lists, and OK hands them to applySelection
 * to rebuild the parameters. The selector and dismiss listener are held only in fields set by
 * createForTrackSelector, so a fragment recreated by the system has neither and dismisses itself
 * in onCreate.
 */
package com.calvabex.exoplayer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.ui.TrackSelectionView;
import com.calvabex.mflib_common.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick the video, audio and caption tracks of the current media. One section per
 * renderer that has tracks; OK applies the choice to the track selector, Cancel drops it.
 */
public class TrackSelectionDialog extends DialogFragment {

    /**
     * Set only by createForTrackSelector; null in a fragment the system recreated, which onCreate
     * and onCreateDialog both check.
     */
    private DefaultTrackSelector mTrackSelector;
    private DialogInterface.OnDismissListener mOnDismissListener;
    /**
     * Parallel to mTrackViews: entry i of each belongs to the same shown renderer, both appended
     * together in onCreateDialog and read together by position in applySelection.
     */
    private final List<Integer> mRendererIndices = new ArrayList<>();
    private final List<TrackSelectionView> mTrackViews = new ArrayList<>();

    /**
     * True when the selector's current media has tracks of a type this dialog offers.
     */
    public static boolean willHaveContent(DefaultTrackSelector trackSelector) {
        // With no selector or no mapped media yet, there is nothing to offer.
        if (trackSelector == null) {
            return false;
        }
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            return false;
        }
        // Returns at the first qualifying renderer; e.g. with a video renderer that has no groups
        // and an audio renderer with two, it returns true at index 1.
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            if (showTabForRenderer(mappedTrackInfo, i)) {
                return true;
            }
        }
        return false;
    }

    public static TrackSelectionDialog createForTrackSelector(DefaultTrackSelector trackSelector,
                                                              DialogInterface.OnDismissListener onDismissListener) {
        TrackSelectionDialog dialog = new TrackSelectionDialog();
        dialog.mTrackSelector = trackSelector;
        dialog.mOnDismissListener = onDismissListener;
        return dialog;
    }

    /**
     * A renderer qualifies only with at least one track group and a video, audio or text type, so
     * other types are never shown even when they have tracks.
     */
    private static boolean showTabForRenderer(MappingTrackSelector.MappedTrackInfo mappedTrackInfo, int rendererIndex) {
        if (mappedTrackInfo.getTrackGroups(rendererIndex).length == 0) {
            return false;
        }
        int trackType = mappedTrackInfo.getRendererType(rendererIndex);
        return trackType == C.TRACK_TYPE_VIDEO || trackType == C.TRACK_TYPE_AUDIO || trackType == C.TRACK_TYPE_TEXT;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system without its track selector (e.g. after a rotation): nothing to
        // show.
        if (mTrackSelector == null) {
            // The state-loss variant lets the dismissal go through even when the fragment's state
            // has already been saved.
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo =
                mTrackSelector == null ? null : mTrackSelector.getCurrentMappedTrackInfo();
        // With no selector or no mapping, the plain default dialog is returned and no sections are
        // built.
        if (mappedTrackInfo == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        DefaultTrackSelector.Parameters parameters = mTrackSelector.getParameters();

        LinearLayout content = new LinearLayout(requireContext());
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.exo_styled_controls_padding);
        content.setPadding(padding, padding, padding, 0);

        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            if (!showTabForRenderer(mappedTrackInfo, i)) {
                continue;
            }
            TextView title = new TextView(requireContext());
            title.setText(getTrackTypeTitle(mappedTrackInfo.getRendererType(i)));
            content.addView(title);

            List<Tracks.Group> groups = buildGroups(mappedTrackInfo, i);
            TrackSelectionView trackView = new TrackSelectionView(requireContext());
            // The disable option lets the user switch the whole renderer off, and only one
            // override at a time is kept for it.
            trackView.setShowDisableOption(true);
            trackView.setAllowMultipleOverrides(false);
            // Only overrides whose track group belongs to this renderer's groups are passed in,
            // and false keeps at most one of them, matching the single-override setting above.
            trackView.init(groups, parameters.getRendererDisabled(i),
                    TrackSelectionView.filterOverrides(parameters.overrides, groups, false),
                    /* trackFormatComparator= */ null, /* listener= */ null);
            content.addView(trackView);

            // Only shown renderers are recorded, so a list position is not a renderer index; with
            // renderers 0 to 3 and only 1 and 2 shown, the list is [1, 2].
            mRendererIndices.add(i);
            mTrackViews.add(trackView);
        }

        ScrollView scrollView = new ScrollView(requireContext());
        scrollView.addView(content);
        return new AlertDialog.Builder(requireContext())
                .setView(scrollView)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> applySelection(mappedTrackInfo))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal: OK, Cancel, or the self-dismiss in onCreate.
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }

    private int getTrackTypeTitle(int trackType) {
        if (trackType == C.TRACK_TYPE_VIDEO) {
            return R.string.exo_track_selection_title_video;
        } else if (trackType == C.TRACK_TYPE_AUDIO) {
            return R.string.exo_track_selection_title_audio;
        }
        // Anything not video or audio gets the text title; showTabForRenderer lets only these
        // three types reach here.
        return R.string.exo_track_selection_title_text;
    }

    /**
     * Repackages the mapped info in the Tracks.Group form TrackSelectionView takes. Adaptive is
     * true unless the renderer reports ADAPTIVE_NOT_SUPPORTED. The selected flags are all false;
     * the views take the current choice from the overrides passed to init instead.
     */
    private static List<Tracks.Group> buildGroups(MappingTrackSelector.MappedTrackInfo mappedTrackInfo, int rendererIndex) {
        TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
        List<Tracks.Group> groups = new ArrayList<>();
        for (int g = 0; g < trackGroups.length; g++) {
            TrackGroup trackGroup = trackGroups.get(g);
            int[] trackSupport = new int[trackGroup.length];
            for (int t = 0; t < trackGroup.length; t++) {
                trackSupport[t] = mappedTrackInfo.getTrackSupport(rendererIndex, g, t);
            }
            boolean adaptiveSupported = mappedTrackInfo.getAdaptiveSupport(rendererIndex, g, false)
                    != RendererCapabilities.ADAPTIVE_NOT_SUPPORTED;
            groups.add(new Tracks.Group(trackGroup, adaptiveSupported, trackSupport, new boolean[trackGroup.length]));
        }
        return groups;
    }

    /**
     * Each renderer is switched off or on as chosen, and its groups' overrides are replaced by the
     * chosen ones (none means automatic selection).
     */
    private void applySelection(MappingTrackSelector.MappedTrackInfo mappedTrackInfo) {
        // Built from the current parameters, so renderers and settings not shown in the dialog
        // keep their values.
        DefaultTrackSelector.Parameters.Builder builder = mTrackSelector.getParameters().buildUpon();
        for (int i = 0; i < mRendererIndices.size(); i++) {
            int rendererIndex = mRendererIndices.get(i);
            TrackSelectionView trackView = mTrackViews.get(i);
            builder.setRendererDisabled(rendererIndex, trackView.getIsDisabled());
            TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
            // Every group of the renderer is cleared first, so a group the user set back to
            // automatic loses its earlier override instead of keeping it.
            for (int g = 0; g < trackGroups.length; g++) {
                builder.clearOverride(trackGroups.get(g));
            }
            for (TrackSelectionOverride override : trackView.getOverrides().values()) {
                builder.addOverride(override);
            }
        }
        // All renderers' changes are set in one call, after the loop has updated the builder for
        // every shown renderer.
        mTrackSelector.setParameters(builder);
    }
}
