/*
 * Shares plain text through the system chooser and records which app the user picked. The setters
 * fill fields in any order and return the helper, so calls can be chained. share() builds the
 * subject and message, copies the same fields into an explicit broadcast to the nested receiver,
 * and gives that broadcast's IntentSender to the chooser. After a target is chosen, the receiver
 * looks up the app's label and logs the share to three analytics helpers.
 */
package com.calvabex.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;

/**
 * Holds the values for one share, which are read only when share() runs; an unset title or URL is
 * concatenated into the message as the text null.
 */
public class SharingHelper {

	private Context mContext;
	private String mTitle;
	private String mContentType;
	private String mSubject;
	private String mUrl;
	private String mImageUrl;
	private String mSectionName;
	private String mSearchTerm;

	public SharingHelper(Context context) {
		mContext = context;
	}

	public SharingHelper setTitle(String title) {
		mTitle = title;
		return this;
	}

	public SharingHelper setContentType(String type) {
		mContentType = type;
		return this;
	}

	public SharingHelper setSubject(String subject) {
		mSubject = subject;
		return this;
	}

	public SharingHelper setContentUrl(String url) {
		mUrl = url;
		return this;
	}

	public SharingHelper setImageUrl(String url) {
		mImageUrl = url;
		return this;
	}

	public SharingHelper setSectionName(String sectionName) {
		mSectionName = sectionName;
		return this;
	}

	public SharingHelper setSearchTerm(String term) {
		mSearchTerm = term;
		return this;
	}

	public void share() {
		Intent intent = new Intent();
		intent.setType("text/plain");
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		intent.setAction(Intent.ACTION_SEND);
		String appName = Utils.getAppName(mContext);
		// A subject from setSubject is kept; otherwise a generated subject is used and also sent to
		// the receiver.
		if (TextUtils.isEmpty(mSubject)) {
			mSubject = "Article from " + appName;
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
		// The store link is built from this app's own package name, not from the shared content.
		String linkMsg = "\n******\n\nDownload " + appName
				+ " app now.\nPlay Store Link: http://play.google.com/store/apps/details?id="
				+ mContext.getPackageName();
		String message = "Title:\n" + mTitle + "\n\n" + "Link:\n" + mUrl + "\n\n" + "(Sent from " + appName + ")"
				+ "\n" + linkMsg;
		intent.putExtra(Intent.EXTRA_TEXT, message);

		Intent broadcastReceiverIntent = new Intent(mContext, SharingBroadcastReceiver.class);
		broadcastReceiverIntent.putExtra("title", mTitle);
		broadcastReceiverIntent.putExtra("contentType", mContentType);
		broadcastReceiverIntent.putExtra("subject", mSubject);
		broadcastReceiverIntent.putExtra("contentUrl", mUrl);
		broadcastReceiverIntent.putExtra("imageUrl", mImageUrl);
		broadcastReceiverIntent.putExtra("sectionName", mSectionName);
		broadcastReceiverIntent.putExtra("searchTerm", mSearchTerm);

		// The receiver is notified with the component the user picked in the chooser
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 999, broadcastReceiverIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		// Request code 999 with FLAG_UPDATE_CURRENT reuses one PendingIntent across shares and
		// replaces its extras with the latest values. FLAG_MUTABLE lets the system add
		// EXTRA_CHOSEN_COMPONENT before delivery. The chooser has a null title.
		Intent chooserIntent = Intent.createChooser(intent, null, pendingIntent.getIntentSender());
		mContext.startActivity(chooserIntent);
	}

	public static class SharingBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Nothing is logged when the chosen component is missing from the broadcast.
			ComponentName paramlistener = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
			if (paramlistener != null) {
				String appName = "";
				// Any failure in the label lookup, such as an uninstalled package, is printed and
				// leaves appName empty. The check below then turns it into "Unknown".
				try {
					PackageManager pm = context.getApplicationContext().getPackageManager();
					ApplicationInfo ai;
					ai = pm.getApplicationInfo(paramlistener.getPackageName(), 0);
					if (ai != null) {
						appName = (String) pm.getApplicationLabel(ai);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (TextUtils.isEmpty(appName)) {
					appName = "Unknown";
				}
				String title = intent.getStringExtra("title");
				String contentType = intent.getStringExtra("contentType");
				String subject = intent.getStringExtra("subject");
				String url = intent.getStringExtra("contentUrl");
				String imageUrl = intent.getStringExtra("imageUrl");
				String sectionName = intent.getStringExtra("sectionName");
				String searchTerm = intent.getStringExtra("searchTerm");

				// The URL and content type are added even when null, while the title and section
				// are added only when present.
				FBAnalytics.EventBuilder eventBuilder = new FBAnalytics.EventBuilder("ContentShared")
						.add(FBAnalytics.Param.CONTENT_URL, url).add("content_type", contentType);
				if (title != null) {
					eventBuilder.add(FBAnalytics.Param.ARTICLE_TITLE, title);
				}
				if (sectionName != null) {
					eventBuilder.add(FBAnalytics.Param.SECTION_NAME, sectionName);
				}
				// The chosen app's label is used as the share method here and in both social
				// events below.
				eventBuilder.add("method", appName);
				FBAnalytics.logEvent(eventBuilder.build());
				Analytics.logSocialEvent(appName, url);
				WhizGoogleAnalytics.logSocialEvent(appName, url, sectionName, searchTerm);
			}
		}
	}
}
