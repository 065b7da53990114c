/*
 * Screen where the user chooses which images to cache and starts the offline download. Download
 * reads both check boxes, logs the choice to two analytics services, runs
 * OfflineManager.downloadAllSections on a new thread, shows a toast and closes; Cancel closes
 * without downloading.
 */
package com.calvabex.offline;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.MFApp;

public class OfflineOptionsActivity extends MFFragmentActivity implements View.OnClickListener { 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before setContentView so the inflated layout uses it.
		super.onCreate(savedInstanceState);
		
		if (MFApp.isPhone()) {
			super.setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
		} else {
			super.setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		}

		setContentView(R.layout.offline_options);

		View item = findViewById(R.id.header);

		ImageView bannerImage = (ImageView) findViewById(R.id.bannerImage);
		UIUtils.paintBanner(bannerImage, item);

		findViewById(R.id.btnCancel).setOnClickListener(this);
		findViewById(R.id.btnDownload).setOnClickListener(this);
	}//

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnCancel || v.getId() == R.id.back) {
			finish();
		}

		else if (v.getId() == R.id.btnDownload) {
			final boolean downloadStoryImage = ((CheckBox) findViewById(R.id.chkMainArticleImg)).isChecked();
			final boolean downloadGalleries = ((CheckBox) findViewById(R.id.chkFullGalleries)).isChecked();

			String eventParam;
			// Only both boxes log "All Images" and story images alone log "Article Images Only";
			// every other combination, galleries alone included, logs "No Images".
			if (downloadStoryImage && downloadGalleries) {
				eventParam = "All Images";
			} else if (downloadStoryImage) {
				eventParam = "Article Images Only";
			} else {
				eventParam = "No Images";
			}
			// log the event
			FBAnalytics.logEvent(new FBAnalytics.EventBuilder("OfflineDownload")
					.add(FBAnalytics.Param.OFFLINE_DOWNLOAD_OPTION, eventParam).build());
			WhizGoogleAnalytics.logEvent("Offline Download", "Selection", eventParam);

			// start download in the background
			Thread t = new Thread("OfflineData") {
				@Override
				public void run() {
					try {
						OfflineManager.downloadAllSections(getApplicationContext(), downloadStoryImage, downloadGalleries);
					} catch (Exception e) { e.printStackTrace(); }
				}//run
			};//t
			t.start();

			String msg = "The app will download all the news sections as per your selected preferences."
				+ " You can check the progress in notification bar.";
			showToast(msg);

			finish();
		}
	}//onClick

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The check states are read before setContentView reinflates the layout, which resets
		// them, and restored afterwards. The theme matches the one chosen in onCreate.
		boolean chkOption1 = ((CheckBox) findViewById(R.id.chkMainArticleImg)).isChecked();
		boolean chkOption2 = ((CheckBox) findViewById(R.id.chkFullGalleries)).isChecked();
		
		if (MFApp.isPhone()) {
			super.setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
		} else {
			super.setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		}
		setContentView(R.layout.offline_options);
	
		((CheckBox) findViewById(R.id.chkMainArticleImg)).setChecked(chkOption1);
		((CheckBox) findViewById(R.id.chkFullGalleries)).setChecked(chkOption2);

		View item = findViewById(R.id.header);

		ImageView bannerImage = (ImageView) findViewById(R.id.bannerImage);
		UIUtils.paintBanner(bannerImage, item);

		// Listeners are set again because setContentView replaced the views that held them.
		findViewById(R.id.btnCancel).setOnClickListener(this);
		findViewById(R.id.btnDownload).setOnClickListener(this);

		super.onConfigurationChanged(newConfig);
	}//onConfigurationChanged
}
