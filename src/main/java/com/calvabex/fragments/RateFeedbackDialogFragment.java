/*
 * Collects free-text feedback and hands it to an email app. onCreateView shows a prompt naming the
 * app, with two buttons. Send reads the text box, passes it to sendEmail and dismisses; No Thanks
 * only dismisses. sendEmail appends build, OS and device details to the comment and launches an
 * ACTION_SEND intent addressed to the configured feedback address.
 */
package com.calvabex.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;

public class RateFeedbackDialogFragment extends MFDialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Untitled Holo light dialog theme. onCreateView then makes the window background
        // transparent, so the layout's own background is what shows.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
    }

    final private int ACTION_ID = 1;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View rootView = inflater.inflate(R.layout.rate_feedback, container);
        // getDialog() is used here, so this view is expected to be created as a dialog, not
        // embedded as a plain fragment.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView tv = (TextView) rootView.findViewById(R.id.ratingRequest);
        tv.setText("Please let us know how to make " + MFApp.getContext().getResources().getString(R.string.appName) + " better for you.");
        Button dismiss_button = (Button) rootView.findViewById(R.id.rateNoThanks);
        dismiss_button.setOnClickListener(
                (View v) -> {
                    dismiss();
                }
        );
        Button send_button = (Button) rootView.findViewById(R.id.rateSend);
        send_button.setOnClickListener(
                (View v) -> {
                    EditText et = (EditText) rootView.findViewById(R.id.ratingFeedback);
                    // The text is read when the button is tapped. An empty box still sends an
                    // email that holds only the technical details.
                    sendEmail(et.getText().toString());
                    dismiss();
                }
        );
        return rootView;
    }

    private void sendEmail(String comment) {
        String emailAddress = AppConfig.getFeedbackEmail();
        final Intent i = new Intent(Intent.ACTION_SEND);

        try {
            // Example: the comment "Slow" becomes "Slow", then a dashed line, then "*Technical
            // Details*", then one line each for the app build, the OS release with its display id,
            // and the manufacturer with the model, then a closing dashed line.
            comment += "\n*-------------------*\n"
                    + "*Technical Details*\n"
                    + "App build# " + getString(R.string.appVersionString) + "\n"
                    + "OS v " + Build.VERSION.RELEASE + " (" + Build.DISPLAY + ");\n"
                    + "Phone Model " + Build.MANUFACTURER + " (" + Build.MODEL + ")\n"
                    + "*-------------------*\n\n";
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
            i.putExtra(Intent.EXTRA_SUBJECT, AppConfig.getPaperName() + " Rating Feedback");
            i.putExtra(Intent.EXTRA_TEXT, comment);
            // The message/rfc822 type narrows the handlers to email-style apps.
            i.setType("message/rfc822");
            // If no activity accepts the intent, the ActivityNotFoundException leads to a chooser
            // for the same intent. Any other failure only prints a stack trace.
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            // cannot send email for some reason
            startActivity(Intent.createChooser(i, "Submit Ratings Feedback"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
