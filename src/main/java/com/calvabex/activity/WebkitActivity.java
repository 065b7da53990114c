/*
 * Hosts an in-app browser screen: onCreate reads the URL, title, section and login flags from the
 * launching intent, logs a page view, then hands the URL to setupWebView, which configures the
 * WebView, installs a navigation client and picks how the first page loads. The navigation client
 * sends dial and mail links to other apps and captures token callbacks during a piano login. After
 * such a callback, authorise runs on a background thread, and parseJson's reading of the server
 * reply sets the activity result before finishing. FullScreenWebChromeClient moves video players
 * into the root layout and shares isFullScreen with onBackPressed, which hides a player first,
 * then walks back through history, then leaves.
 */
package com.calvabex.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.AnalyticsManager;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.database.ProductsTable;
import com.calvabex.loginmanager.LoginManager;
import com.calvabex.mflib_common.R;
import com.calvabex.presenter.BrowserLoginListener;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebkitActivity extends MFFragmentActivity implements View.OnClickListener
{
	/**
	 * Result codes given to setResult in the piano login flow: authorise picks one from
	 * parseJson's answer, and a callback URL lacking either token sets failure.
	 */
	public static int RESULT_CODE_SUCCESS = 1;
	public static int RESULT_CODE_FAILURE = 0;

	private String mUrl;
	private String mTitle;

	private WebView mWebView;
	private TextView mTitleView;
	/**
	 * fromDeepLink makes finish also open the section front; isPianoLogin changes the user agent,
	 * the first URL and callback handling; isFullScreen is written by the chrome client and read
	 * by onBackPressed.
	 */
	private boolean fromDeepLink = false;
	private boolean isPianoLogin = false;
	private boolean isFullScreen = false;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		setPortraitOnlyOnPhone();
		
		setContentView(R.layout.webkit);

		AnalyticsManager.initAnalytics(this);
		
		Intent intent = getIntent();
		
		isPianoLogin = intent.getBooleanExtra("IsPianoLogin", false);
		fromDeepLink = intent.getBooleanExtra("fromDeepLink", false);

		mUrl = intent.getStringExtra("WebKitUrl");

		// An empty URL becomes null so setupWebView shows the inline error page instead of loading
		// an empty address.
		if (mUrl == null || mUrl.length() == 0)
			mUrl = null;
		
		rootView = (RelativeLayout) findViewById(R.id.root);
	
		mTitle = intent.getStringExtra("Title");
		mTitleView = (TextView) findViewById(android.R.id.title);

		// A title equal to the text "null", in any letter case, counts as missing and leaves both
		// the field and the title view empty.
		if(mTitle!=null && mTitle.length() > 0 && !mTitle.equalsIgnoreCase("null"))
		{
			mTitle  = Utils.stripHTMLTags(mTitle);
			mTitleView.setText(mTitle);
		}
		else
		{
			mTitle = "";
			mTitleView.setText("");
		}


		String section = intent.getStringExtra("Section");
		// With no section extra, analytics gets the cleaned title, which may be the empty string.
		if(TextUtils.isEmpty(section)){
			section = mTitle;
		}

		ProgressBar pBar = (ProgressBar) findViewById(android.R.id.progress);
		UIUtils.setAppColor(pBar);

		UIUtils.setAppColor((ImageButton) findViewById(R.id.refresh));
		UIUtils.setAppColor((ImageView) findViewById(android.R.id.closeButton));

		// Subscriber status comes only from the login check here, 1 when logged in and 0
		// otherwise, not from the stored authorisation flag.
		int isSubscribed = 0;

		if(LoginManager.isLoggedIn())
			isSubscribed = 1;

		AnalyticsManager.setUserSubscriberStatus(isSubscribed);
		AnalyticsManager.logPageView(this, mTitle, mUrl, section, "");

		setupWebView(mUrl);
	}

	/**
	 * Tints each arrow with the app colour when the WebView can move that way, otherwise with a
	 * fixed muted colour; it runs on every page start and finish so the arrows follow the history.
	 */
	private void updateNavButtons()
	{
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (mWebView.canGoBack())
			prev.setColorFilter(AppConfig.getAppColorScheme());
		else
			prev.setColorFilter(0xCC777777, PorterDuff.Mode.SRC_ATOP);

		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (mWebView.canGoForward())
			next.setColorFilter(AppConfig.getAppColorScheme());
		else
			next.setColorFilter(0xCC777777, PorterDuff.Mode.SRC_ATOP);
	}

	/**
	 * Must run after setContentView because it looks up the WebView; the chrome client is also
	 * kept in a field so onBackPressed can reach its custom view and callback.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView(final String strUrl)
	{
		mWebView = (WebView) findViewById(R.id.webkit);

		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		webChromeClient = new FullScreenWebChromeClient();
		mWebView.setWebChromeClient(webChromeClient);

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);

		// Piano login pages get a fixed user-agent string; every other page gets the default agent
		// with " Whiz-App" appended.
		if(isPianoLogin)
		{
			webSettings.setUserAgentString("Mozilla/5.0 (Linux; U; Android 5.0; en-us; Droid Build/ESD20) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
		}
		else
		{
			String userAgent = webSettings.getUserAgentString();
			userAgent += " Whiz-App";
			webSettings.setUserAgentString(userAgent);
		}

		webSettings.setDomStorageEnabled(true);

		mWebView.setFocusable(true);

		mWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);

				updateNavButtons();

				// For the piano login type, two global JavaScript variables are injected through a
				// javascript: URL at each page start; for example a stored token "abc" with
				// authorisation set gives whizUserAccessToken = 'abc' and whizUserAuthorized =
				// '1', and no token gives ''.
				if(AppConfig.getLoginType().equals("piano"))
				{
					String accessToken = "";
					if (!TextUtils.isEmpty(UserPrefs.getAccessToken()))
						accessToken = UserPrefs.getAccessToken();

					String js = String.format("javascript: var whizUserAccessToken = '%s'; var whizUserAuthorized = '%s'", accessToken, (UserPrefs.getAuthorisation() ? 1 : 0));
					view.loadUrl(js);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				
				updateNavButtons();
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
			{
				Log.d("MF", "Webkit error: "+error.getDescription());
				super.onReceivedError(view, request, error);
			}
			
			// Returns true on every path except a piano callback missing a token, so the WebView
			// does not navigate by itself; ordinary links are loaded by hand at the end.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
			{
				String url = request.getUrl().toString();
				// Dial links open the dialer with the number, then the page reloads; a failure to
				// start the dialer is only printed and the link is still consumed.
				if (url.startsWith("tel:"))
				{
					try
					{
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
						startActivity(intent);
						view.reload();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					return true;
				}
				else if (url.startsWith("mailto:"))
				{
					try
					{
						Intent emailIntent = Utils.createEmailIntent(url);
						startActivity(emailIntent);
					}
					catch (Exception e)
					{
					}
					return true;
				}
				else if(isPianoLogin && url.startsWith("app://www.app-callback.example"))
				{
					Uri uri = Uri.parse(url);

					String accessToken = uri.getQueryParameter("access_token");
					String refreshToken = uri.getQueryParameter("refresh_token");
					
					if(accessToken != null && refreshToken != null)
					{
						UserPrefs.setAccessToken(accessToken);
						UserPrefs.setRefreshToken(refreshToken);

						UserPrefs.setUser(uri.getQueryParameter("user"));
						UserPrefs.setPianoUid(uri.getQueryParameter("uid"));

						FBAnalytics.setLoggedInProperty(true);

						authorise();
						return true;
					}
					else
					{
						setResult(RESULT_CODE_FAILURE);
					}

					return false;
				}
				else if (AppConfig.getLoginType().equals("piano") && !UserPrefs.getAuthorisation())
				{
					if(url.contains("_login_activity_"))
					{
						leaveCalled = true;
						
						MFApp app = (MFApp) getApplication();
						app.doBrowserLogin(WebkitActivity.this, new BrowserLoginListener(){
							@Override
							public void onLoginSuccess()
							{
								runOnUiThread(() -> mWebView.loadUrl(mUrl));
							}
						});
						
						mWebView.loadUrl("about:blank");
						return true;
					}
				}

				mWebView.loadUrl(url);

				// The back arrow is tinted active at once because the page being left becomes back
				// history.
				ImageButton prev = (ImageButton)findViewById(R.id.prev);
				prev.setColorFilter(AppConfig.getAppColorScheme());

				return true;
			}
		});

		// Chooses the first load: the credits route loads a bundled raw HTML file at 200% scale; a
		// piano login adds a callback_url query parameter naming the app callback; otherwise,
		// under the piano login type, a cookie with the token and the 1/0 authorised flag is set
		// for the URL before it loads.
		if(strUrl!=null)
		{
			if(strUrl.equals("/nativeapp/credits"))
			{
				getString(R.string.credits_details);
				mWebView.loadUrl("file:///android_res/raw/credits.html");
				mWebView.setInitialScale(200);
			}
			else if(isPianoLogin)
			{
				Uri uri = Uri.parse(strUrl);
				uri = uri.buildUpon().appendQueryParameter("callback_url", "app://www.app-callback.example").build();
				String url = uri.toString();
				mWebView.loadUrl(url);
			}
			else
			{
				if(AppConfig.getLoginType().equals("piano"))
				{
					String cookie = "whizUserAccessToken=" + UserPrefs.getAccessToken() + "; whizUserAuthorized=" + (UserPrefs.getAuthorisation() ? 1 : 0);
					CookieManager.getInstance().setAcceptCookie(true);
					CookieManager.getInstance().setCookie(strUrl, cookie);
				}

				mWebView.loadUrl(strUrl);
			}
		}
		else
		{
			// A null URL shows this inline error page in place of a remote load.
			mWebView.loadData("<html><body><h1>Oops! Something went wrong!</h1><p>There was some error while loading the requested page.<br/><br/>Please try again after some time...<br/><br/><b><i>OR</i></b><br/><br/>Go to <b><i>Settings</i></b> page and write to us.</p1></body></html>", "text/html", "utf-8");
		}

		mWebView.clearHistory();
	}
	
	@Override
	protected void onPause()
	{
		// Media in the page is paused before the superclass pause; onResume resumes the WebView
		// and logs a "Webkit" event with the URL on each return to the screen.
		Utils.pauseWebviewMediaPlayback(mWebView);
		
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		if(mWebView != null)
			mWebView.onResume();

		Analytics.logEvent("Webkit", mUrl, null);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}


	/**
	 * WebView customization
	 */

	public class FullScreenWebChromeClient extends WebChromeClient
	{
		/**
		 * customView and customViewCallback hold the player while it is full screen and are
		 * cleared on hide; currentScrollPosition keeps the page offset across the swap.
		 */
		View customView = null;
		WebChromeClient.CustomViewCallback customViewCallback;
		int currentScrollPosition;

		@Override
		public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback)
		{
			// The scroll offset is read before the player is attached, so it reflects the page as
			// the user left it.
			currentScrollPosition = mWebView.getScrollY();
			customView = view;
			customViewCallback = callback;
			enterFullScreen(view);
		}

		@Override
		public void onHideCustomView()
		{
			// Exit errors are caught so the references are still cleared and the scroll restore
			// still runs; the framework callback is not called here, which is why onBackPressed
			// calls it itself.
			try	{
				exitFullScreen(customView);
			}
			catch (Exception e)	{
				e.printStackTrace();
			}

			customView = null;
			customViewCallback = null;

			// Restore the scroll position after a short delay
			try{
				// The delay is 500 ms rather than an immediate scroll.
				mWebView.postDelayed(() -> {
					mWebView.scrollTo(0, currentScrollPosition);
				}, 500);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * A page's request for a new window gets a fresh WebView that is never attached to the
		 * layout, handed back through the transport message; returning true reports the window as
		 * created.
		 */
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
		{
			WebView childWebView = new WebView(view.getContext());
			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(childWebView);
			resultMsg.sendToTarget();
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{
			// The progress bar shows and refresh hides until progress reaches 100, then they swap.
			if(newProgress == 100)
			{
				findViewById(android.R.id.progress).setVisibility(View.INVISIBLE);
				findViewById(R.id.refresh).setVisibility(View.VISIBLE);
			}
			else
			{
				findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
				findViewById(R.id.refresh).setVisibility(View.INVISIBLE);
			}
		}

		// Code for full screen video
		private void enterFullScreen(View vdoPlayer)
		{
			try {
				// API 30 and later hide the status bar through the insets controller; older
				// versions set the full-screen window flag, and exitFullScreen undoes the matching
				// step.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					getWindow().getInsetsController().hide(WindowInsets.Type.statusBars());
				} else {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			}catch (Exception e){
				e.printStackTrace();
			}
			try{
				// The player fills and is centred in the root layout, then is brought in front of
				// the WebView.
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				vdoPlayer.setLayoutParams(layoutParams);
				rootView.addView(vdoPlayer);
				vdoPlayer.bringToFront();
			}catch (Exception e){
				e.printStackTrace();
			}


			// Phones switch to landscape for the video; exitFullScreen sets portrait again, in
			// line with setPortraitOnlyOnPhone in onCreate.
			if (MFApp.isPhone())
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

			isFullScreen = true;
		}

		private void exitFullScreen(View vdoPlayer)
		{
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					getWindow().getInsetsController().show(WindowInsets.Type.statusBars());
				} else {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			}catch (Exception e){
				e.printStackTrace();
			}

			rootView.removeView(vdoPlayer);

			if (MFApp.isPhone())
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
			isFullScreen = false;
		}
	}

	/**
	 * rootView is set in onCreate and webChromeClient in setupWebView; both are used by the chrome
	 * client and by onBackPressed.
	 */
	private RelativeLayout rootView;
	private FullScreenWebChromeClient webChromeClient;

	@Override
	public void onBackPressed()
	{
		// Back first closes a full-screen player and does nothing else on that press.
		if (isFullScreen && webChromeClient != null && webChromeClient.customView != null)
		{
			// The callback is copied before onHideCustomView clears the field, so the framework
			// can still be told the view is gone.
			WebChromeClient.CustomViewCallback callback = webChromeClient.customViewCallback;
			webChromeClient.onHideCustomView();
			if (callback != null)
				callback.onCustomViewHidden();
			return;
		}

		try
		{
			if (mWebView.canGoBack())
			{
				WebBackForwardList backList = mWebView.copyBackForwardList();
				// Goes back only when the current index is above 1; for example at index 2 it
				// returns to entry 1, while at index 1 the page is blanked and the activity
				// closes.
				if(backList.getCurrentIndex() > 1)
				{
					mWebView.goBack();
				}
				else
				{
					mWebView.loadUrl("about:blank");
					super.onBackPressed();
				}
			}
			else
			{
				mWebView.loadUrl("about:blank");
				super.onBackPressed();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			mWebView.loadUrl("about:blank");
			super.onBackPressed();
		}
		
		// This transition also runs when back only moved through history, not just on exit.
		overridePendingTransition(R.anim.slide_left_middle, R.anim.slide_middle_to_right);
	}
	
	@Override
	public void finish()
	{
		// After a deep-link launch, closing the screen also opens the section front.
		if(fromDeepLink)
		{
			UIUtils.launchSectionFront(this);
		}

		super.finish();
	}
	
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		// Close blanks the page before finishing; the arrows check the WebView can move first; a
		// failed refresh is silently ignored.
		if(id == android.R.id.closeButton) 
		{
			mWebView.loadUrl("about:blank");
			finish();
			overridePendingTransition(R.anim.slide_left_middle, R.anim.slide_middle_to_right);
		}
		else if(id == R.id.prev)
		{
			if (mWebView.canGoBack())
				mWebView.goBack();
		}
		else if(id == R.id.next)
		{
			if (mWebView.canGoForward())
				mWebView.goForward();
		}
		else if(id == R.id.refresh)
		{
			try {
				mWebView.reload();
			} catch (Exception e) {
			}
		}
		
	}
	
	
	/**
	 * Posts the stored refresh token as the JSON body {"refresh_token": ...} to the configured
	 * authorisation URL on a worker thread, reads the whole reply line by line, sets the result
	 * from parseJson and finishes. Any exception, such as a network failure or an HTTP error
	 * status, is printed and leaves the activity open with no result set; the progress bar is
	 * hidden in finally.
	 */
	private void authorise()
	{
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// showProgress posts through the WebView, so it can be called from this worker
					// thread.
					showProgress(true);
					
					String refreshToken = UserPrefs.getRefreshToken();
					URL url = new URL(AppConfig.getAuthorizationUrl());

					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setRequestMethod("POST");
					urlConnection.setRequestProperty("Content-Type", "application/json");
					urlConnection.setRequestProperty("Accept", "application/json");
					urlConnection.setDoOutput(true);
					urlConnection.setDoInput(true);

					JSONObject jsonParams = new JSONObject();
					jsonParams.put("refresh_token", refreshToken);

					DataOutputStream printout = new DataOutputStream(urlConnection.getOutputStream ());
					printout.writeBytes(jsonParams.toString());
					printout.flush();
					printout.close();

					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

					StringBuilder stringBuilder = new StringBuilder();
					String line = null;
					while((line = bufferedReader.readLine()) != null)
					{
						stringBuilder.append(line + "\n");
					}

					urlConnection.disconnect();

					String source = stringBuilder.toString();
					
					boolean success = parseJson(source);
					if(success)
					{
						setResult(RESULT_CODE_SUCCESS);
					}
					else
					{
						setResult(RESULT_CODE_FAILURE);
					}
					WebkitActivity.this.finish();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					showProgress(false);
				}
			}
		};
		t.start();
	}

	/**
	 * Returns true only when "result" is 1 and access_token, refresh_token and a "response" array
	 * whose first entry has expire_date and product_code all parse; any missing key throws and
	 * clears authorisation. For example, result 1 with expire_date 123 and product_code "p" stores
	 * both tokens, expiry "123" and product "p", adds every product and returns true, while result
	 * 0 clears the flag.
	 */
	private boolean parseJson(String source)
	{
		boolean authorised = false;
		
		try
		{
			JSONObject jsRoot = new JSONObject(source);
			if(jsRoot.getInt("result") == 1)
				authorised = true;

			String accessToken = jsRoot.getString("access_token");
			String refreshToken = jsRoot.getString("refresh_token");

			JSONArray jsnResponse = jsRoot.getJSONArray("response");
			JSONObject jsnProduct = jsnResponse.getJSONObject(0);

			if (authorised)
			{
				long expiryDate = jsnProduct.getLong("expire_date");
				String productCode = jsnProduct.getString("product_code");

				UserPrefs.setAccessToken(accessToken);
				UserPrefs.setRefreshToken(refreshToken);
				UserPrefs.setAuthorisation(true);
				UserPrefs.setExpiryDate(String.valueOf(expiryDate));
				UserPrefs.setProductCode(productCode);

				ProductsTable productsTable = new ProductsTable();
				productsTable.addProducts(jsnResponse);

				authorised = true;
			}
			else
			{
				UserPrefs.setAuthorisation(false);
			}
		}
		catch(Exception e)
		{
			UserPrefs.setAuthorisation(false);
			authorised = false;
		}
		
		return authorised;
	}
	
	/**
	 * Changes apply 100 ms later on the WebView's handler: show makes the progress bar visible and
	 * hides refresh, and false reverses this.
	 */
	private void showProgress(final boolean show)
	{
		mWebView.postDelayed(() -> {
			if (show) {
				findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
				findViewById(R.id.refresh).setVisibility(View.INVISIBLE);
			} else {
				findViewById(android.R.id.progress).setVisibility(View.INVISIBLE);
				findViewById(R.id.refresh).setVisibility(View.VISIBLE);
			}
		}, 100);
	}
}
