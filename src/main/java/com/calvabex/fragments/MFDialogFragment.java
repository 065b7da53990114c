package com.calvabex.fragments;

import android.app.DialogFragment;

/**
 * Base of the app's rating dialogs, shown through the framework fragment manager.
 */
public class MFDialogFragment extends DialogFragment {
}
