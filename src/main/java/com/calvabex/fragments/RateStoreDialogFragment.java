package com.calvabex.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.MFApp;

public class RateStoreDialogFragment extends MFDialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View rootView = inflater.inflate(R.layout.rate_store, container);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView tv = (TextView) rootView.findViewById(R.id.ratingRequest);
        // The message is assembled from the appName string resource and fixed English text, so
        // only the app name changes with resources.
        tv.setText("We're so happy you love " + MFApp.getContext().getResources().getString(R.string.appName) + " it'd be really helpful if you rate us. " +
                "Thanks so much for spending some time with us.");
        Button rate_button = (Button) rootView.findViewById(R.id.rateButton);
        rate_button.setOnClickListener(
                (View v) -> {
                    Uri uri = Uri.parse("market://details?id=" + MFApp.getContext().getPackageName());
                    Intent rate_intent = new Intent(Intent.ACTION_VIEW, uri);
                    // The package manager is queried first, so startActivity runs only when at
                    // least one activity matches. Otherwise a long toast is shown instead of
                    // launching.
                    if (MFApp.getContext().getPackageManager().queryIntentActivities(rate_intent, 0).size() > 0) {
                        startActivity(rate_intent);
                    } else {
                        Toast.makeText(MFApp.getContext(), "Can't open PlayStore", Toast.LENGTH_LONG).show();
                    }
                    // Dismissed in both outcomes, so a failed launch does not leave the prompt
                    // open.
                    dismiss();
                }
        );
        Button remindMeLaterButton = (Button) rootView.findViewById(R.id.remindMeLaterButton);
        remindMeLaterButton.setOnClickListener(
                (View v) -> {
                    // Remind later and No thanks take the same path here; this class records
                    // nothing for either choice.
                    dismiss();
                }
        );
        Button noThanksButton = (Button) rootView.findViewById(R.id.noThanksButton);
        noThanksButton.setOnClickListener(
                (View v) -> {
                    dismiss();
                }
        );
        return rootView;
    }
}
