/*
 * Plays the URL from the "youTubeUrl" extra in a title-less WebView dialog with JavaScript,
 * automatic windows and plugins on and the app cache, database and DOM storage off. Back and the
 * close button both finish, and onDestroy blanks, detaches and destroys the WebView.
 */
package com.calvabex.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.calvabex.mflib_common.R;

public class YouTubePlayerActivity extends MFFragmentActivity implements View.OnClickListener
{
	private WebView webkit;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.youtube_video_dialog);

		// Any failure while building the screen is only printed, leaving the dialog without a
		// loaded page.
		try
		{
			Intent intent = getIntent();
			String youTubeUrl = intent.getStringExtra("youTubeUrl");

			webkit = (WebView) findViewById(R.id.webkit);
			findViewById(android.R.id.closeButton).setOnClickListener(this);

			WebSettings webSettings = webkit.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setPluginState(WebSettings.PluginState.ON);
			webSettings.setAppCacheEnabled(false);
			webSettings.setDatabaseEnabled(false);
			webSettings.setDomStorageEnabled(false);
			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

			// Appends " Whiz-App" to the default user agent, as WebkitActivity does for non-piano
			// pages.
			String userAgent = webSettings.getUserAgentString();
			userAgent += " Whiz-App";
			webSettings.setUserAgentString(userAgent);

			webkit.loadUrl(youTubeUrl);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy()
	{
		// The WebView is removed from its parent before destroy; errors are caught so
		// super.onDestroy still runs.
		try
		{
			webkit.loadUrl("about:blank");
			if (webkit.getParent() instanceof ViewGroup)
			{
				((ViewGroup) webkit.getParent()).removeView(webkit);
			}
			webkit.destroy();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		super.onDestroy();

	}

	@Override
	public void onBackPressed()
	{
		finish();
	}
	
	@Override
	public void onClick(View v)
	{
		if(v.getId() == android.R.id.closeButton)
		{
			finish();
		}
	}
	
}
