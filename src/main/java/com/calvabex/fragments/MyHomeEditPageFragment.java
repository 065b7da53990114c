/*
 * Shows an editor dialog where the user picks and reorders the My Home sections, and reports the
 * outcome to a registered listener. The list is held by MyHomeEditPageAdapter, and an
 * ItemTouchHelper drags rows when the adapter calls back through onStartDrag. Submit saves a
 * changed, non-empty selection to MyHomeSectionModel and reports true. The back key and back
 * button both go through cancelDialog, which warns once about unsaved changes before discarding
 * them. The window is resized on every resume and configuration change: full screen on phones,
 * fixed dimensions elsewhere.
 */
package com.calvabex.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.calvabex.adapter.MyHomeEditPageAdapter;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.mflib_common.R;
import com.calvabex.myhome_section.MyHomeSectionModel;
import com.calvabex.myhome_section.OnStartDragListener;
import com.calvabex.myhome_section.SectionReorderCallback;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;

import java.util.ArrayList;

public class MyHomeEditPageFragment extends DialogFragment implements OnStartDragListener {
    private androidx.fragment.app.FragmentActivity getLifecycleActivity() {
        return getActivity();
    }


    private View rootView;
    private RecyclerView recyclerView = null;
    private MyHomeEditPageAdapter editPageAdapter;
    private ItemTouchHelper itemTouchHelper;
    /**
     * May stay null; every call is guarded. It receives true only after saveChanges has stored a
     * new list, and false on every other exit.
     */
    private MyHomeOnSectionChangedListener onHomeSectionChangedListener;
    /**
     * Set by askToSaveChanges and cleared three seconds later. While it is set, cancelling with
     * unsaved changes dismisses without saving.
     */
    private boolean isCancelPressedOnce = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Overriding onBackPressed sends the system back key through the same unsaved-changes
        // check as the back button, instead of the dialog's default cancel.
        Dialog dialog = new Dialog(getLifecycleActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                cancelDialog();
            }
        };

        // requestFeature has to run before the window gets its content, so it is done here before
        // the fragment's view is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        if (MFApp.isPhone()) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } else {
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded_corners_inset);
        }
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // With outside touches ignored, the only exits are back, the back button and submit, and
        // each of them notifies the listener.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Log.d("MF", "onDismiss called");
    }

    /**
     * With no changes it reports false and closes at once. With changes, the first call shows the
     * save prompt, and a second call inside the prompt's window reports false and closes without
     * saving.
     */
    private void cancelDialog() {
        if (isSelectionChanged()) {
            if (isCancelPressedOnce) {
                if (onHomeSectionChangedListener != null) {
                    onHomeSectionChangedListener.onMyHomeSectionsChanged(false);
                }
                dismiss();
            } else {
                askToSaveChanges();
            }
        } else {
            if (onHomeSectionChangedListener != null) {
                onHomeSectionChangedListener.onMyHomeSectionsChanged(false);
            }
            dismiss();
        }
    }

    private void askToSaveChanges() {
        isCancelPressedOnce = true;
        // The prompt is indefinite, so it stays until the Save action is tapped or the delayed
        // task below removes it.
        final Snackbar snackbar = Snackbar.make(rootView, getString(R.string.myhome_edit_save_changes), Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("Save", view -> saveChanges());

        snackbar.setBackgroundTint(Color.argb(204, 170, 0, 0));
        snackbar.setTextColor(Color.WHITE);
        snackbar.setActionTextColor(Color.WHITE);
        snackbar.show();
        // A second cancel only discards changes while the prompt is still shown
        snackbar.getView().postDelayed(() -> {
            snackbar.dismiss();
            isCancelPressedOnce = false;
        }, 3000);
    }

    /**
     * An empty selection shows an error and returns without dismissing, so the user stays in the
     * editor. A saved list always has at least one section.
     */
    private void saveChanges() {
        if (isSelectionChanged()) {
            ArrayList<SectionHandler.NewsSection> updatedList = editPageAdapter.getSelectedSections();
            if (updatedList == null || updatedList.size() == 0) {
                askToSaveMinimumOneSection();
                return;
            }
            MyHomeSectionModel.getInstance().saveUserHomeSections(getContext(), updatedList);

            if (onHomeSectionChangedListener != null) {
                onHomeSectionChangedListener.onMyHomeSectionsChanged(true);
            }
        } else {
            if (onHomeSectionChangedListener != null) {
                onHomeSectionChangedListener.onMyHomeSectionsChanged(false);
            }
        }
        dismiss();
    }

    private void askToSaveMinimumOneSection() {
        final Snackbar snackbar = Snackbar.make(rootView, getString(R.string.myhome_edit_err_no_sections_selected), Snackbar.LENGTH_LONG);
        snackbar.setBackgroundTint(Color.argb(204, 170, 0, 0));
        snackbar.setTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * Compares the stored list with the adapter's current selection in order, by mSectionId. For
     * example, stored ids [3, 5, 8] against selected [3, 8, 5] have the same size, but index 1
     * differs (5 against 8), so the result is true.
     */
    boolean isSelectionChanged() {
        ArrayList<SectionHandler.NewsSection> currentList = MyHomeSectionModel.getInstance().getSectionList();
        ArrayList<SectionHandler.NewsSection> updatedList = editPageAdapter.getSelectedSections();

        // If nothing is stored, it counts as a change only when something is now selected. Null or
        // empty on both sides gives false.
        if (currentList == null || currentList.size() == 0) {
            return (updatedList != null && updatedList.size() > 0) ? true : false;
        }

        if (updatedList == null || updatedList.size() != currentList.size()) {
            return true;
        }

        int size = currentList.size();
        for (int i = 0; i < size; i++) {
            // A null entry on either side is skipped rather than counted as a difference.
            if (currentList.get(i) != null && updatedList.get(i) != null && currentList.get(i).mSectionId != updatedList.get(i).mSectionId) {
                return true;
            }
        }

        return false;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.myhome_edit_page_fragment, container, false);

        AppCompatImageButton btnBack = rootView.findViewById(R.id.btnBack);
        UIUtils.setAppColor(btnBack);
        btnBack.setOnClickListener((view) -> {
            cancelDialog();
        });

        AppCompatImageButton btnSubmit = rootView.findViewById(R.id.btnSubmit);
        UIUtils.setAppColor(btnSubmit);
        btnSubmit.setOnClickListener((view) -> {
            saveChanges();
        });

        // 17 is the My Home section type
        SectionHandler.NewsSection section = SectionHandler.findSectionByType(17);
        AppCompatTextView tvSectionName = rootView.findViewById(R.id.tvSectionName);
        tvSectionName.setText("Customize " +section.mLabel);

        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setHasFixedSize(true);
        // The fragment is passed in as the OnStartDragListener, so the adapter can start a drag
        // through onStartDrag.
        editPageAdapter = new MyHomeEditPageAdapter(this);
        recyclerView.setAdapter(editPageAdapter);

        // The callback is built on the same adapter the list shows, so drag gestures act on the
        // sections being edited.
        ItemTouchHelper.Callback callback = new SectionReorderCallback(editPageAdapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        FBAnalytics.logEvent(new FBAnalytics.EventBuilder("MyHome").add("item_name", "Edit").build());
        WhizGoogleAnalytics.logEvent("MyHome", "Edit", null);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // setPageSize reads getDialog(), so it runs here, after the dialog's window exists. It
        // also reapplies the size whenever the fragment returns to the foreground.
        setPageSize();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setPageSize();
    }


    /**
     * MATCH_PARENT fills the screen on phones. Other devices get a fixed pixel size from the
     * dialogWidth and dialogHeight dimensions.
     */
    private void setPageSize() {
        int width;
        int height;

        if (MFApp.isPhone()) {
            width = ViewGroup.LayoutParams.MATCH_PARENT;
            height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            width = getResources().getDimensionPixelSize(R.dimen.dialogWidth);
            height = getResources().getDimensionPixelSize(R.dimen.dialogHeight);
        }

        getDialog().getWindow().setLayout(width, height);
    }

    public void setOnSectionChangedListener(MyHomeOnSectionChangedListener listener) {
        onHomeSectionChangedListener = listener;
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Starts the drag at once for the given row, without waiting for a long press.
        itemTouchHelper.startDrag(viewHolder);
    }

    public interface MyHomeOnSectionChangedListener {
        /**
         * true means a changed selection was saved. false means the dialog closed without storing
         * anything.
         */
        void onMyHomeSectionsChanged(boolean result);
    }
}
