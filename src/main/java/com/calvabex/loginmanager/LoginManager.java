/*
 * Handles sign-in state for several login types that are set in app config and kept in user
 * preferences. isLoggedIn and getLoggedInUserName only read stored flags; login posts credentials
 * to the resolved endpoint and stores the returned products; reLogin first drops stored state that
 * no longer fits the configured login type, then renews whatever session remains; showLoginPage
 * opens the sign-in screen that matches the purchase and login settings. Every login-URL lookup
 * resolves the same way: the configured login URL, or, when that is empty, an authentication or
 * authorization URL chosen by login type.
 */
package com.calvabex.loginmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.SubscriptionActivity;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.database.ProductsTable;
import com.calvabex.fragments.LoginDialogFragment;
import com.calvabex.iap.IABConfig;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.presenter.DefaultAuth0LoginListener;
import com.calvabex.presenter.DefaultBrowserLoginListener;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginManager extends NetworkHelper {
	/**
	 * True when any of four stored flags is set, including a free-content subscription; no server
	 * is contacted.
	 */
	public static boolean isLoggedIn() {
		return (UserPrefs.isSubscribedToFreeContent() || UserPrefs.isLoggedIn() || UserPrefs.getAuthorisation() || UserPrefs.isAuth0LoggedIn());
	}

	public static String getLoggedInUserName() {
		String userName = null;
		try {
			// Apps built with the noLogin resource flag never report a user name, so null is
			// returned.
			boolean noLogin = MFApp.getContext().getResources().getBoolean(R.bool.noLogin);

			if (!noLogin) {
				String loginUrl = AppConfig.getLoginUrl();
				// An empty login URL falls back by login type: "piano" uses the authentication URL
				// and "auth0" the authorization URL; any other type leaves it empty.
				if (TextUtils.isEmpty(loginUrl) && !TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano")) {
					loginUrl = AppConfig.getAuthenticationUrl();
				} else if (TextUtils.isEmpty(loginUrl) && !TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0")) {
					loginUrl = AppConfig.getAuthorizationUrl();
				}

				// No name is given under a free-content subscription; otherwise the first flag
				// that is set, checked in this order, picks which stored name is returned.
				if (!TextUtils.isEmpty(loginUrl) && !UserPrefs.isSubscribedToFreeContent()) {
					if (UserPrefs.isLoggedIn()) {
						userName = UserPrefs.getLoginName();
					} else if (UserPrefs.getAuthorisation()) {
						userName = UserPrefs.getUser();
					} else if (UserPrefs.isAuth0LoggedIn()) {
						userName = UserPrefs.getAuth0UserName();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Null when no login is configured, when no flag matches, or when reading resources fails.
		return userName;
	}

	/**
	 * Returns true only when the server answers HTTP 200 with result 1; the listener, if given,
	 * gets the same outcome, with updatedData true only on success. Network I/O runs on the
	 * calling thread.
	 */
	public static boolean login(Context ctx, final String userName, final String password, LoginResponseListener responseListener) {
		try {
			String pubname = AppConfig.getPubWsmName();
			// User name and password are URL-encoded; pubname and device are added as they are.
			String postData = "username=" + URLEncoder.encode(userName, "UTF-8") +
					"&password=" + URLEncoder.encode(password, "UTF-8") +
					"&pubname=" + pubname +
					"&device=android";
			if (ctx.getResources().getBoolean(R.bool.useAuthIp)){
				// The device IP is appended only when the useAuthIp resource flag is set.
				postData += "&auth_ip=" + Utils.getDeviceIpAddress(ctx);
			}

			int responseCode;
			String loginUrl = AppConfig.getLoginUrl();
			if (TextUtils.isEmpty(loginUrl) && !TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano")) {
				loginUrl = AppConfig.getAuthenticationUrl();
			} else if (TextUtils.isEmpty(loginUrl) && !TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0")) {
				loginUrl = AppConfig.getAuthorizationUrl();
			}

			// The cast needs an https URL; an http or empty URL throws, and the catch turns that
			// into a false result.
			HttpsURLConnection conn = (HttpsURLConnection)new URL(loginUrl).openConnection();
			conn.setRequestProperty("User-Agent", System.getProperty("http.agent") + " Whiz-App");
			// Only connecting is bounded, at 8 seconds; no read timeout is set here.
			conn.setConnectTimeout(8000);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			String userCredentials = userName + ":" + password;
			// The same credentials also go in a Basic Authorization header; for user a and
			// password b it is "Basic " followed by the Base64 of "a:b".
			String basicAuth = "Basic " + Base64.encodeToString (userCredentials.getBytes(),Base64.NO_WRAP);
			conn.setRequestProperty ("Authorization", basicAuth);
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(postData);
			wr.flush();
			wr.close();

			responseCode = conn.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				String msg = "HTTP Error " + responseCode + ": " + responseCode;
				Utils.log(msg);
				if (responseListener != null) {
					// On a non-200 status the listener receives the server's reason phrase as its
					// error message.
					responseListener.onLoginResponseReceived(false, conn.getResponseMessage(), false, false);
				}
				return false;
			}
			InputStream is = conn.getInputStream();
			// The body is unzipped only when the response declares gzip encoding.
			if ("gzip".equals(conn.getContentEncoding())) {
				is = new GZIPInputStream(is);
			}
			String jsonString = readInputStream(is, 0);
			JSONObject response = new JSONObject(jsonString);
			// The result arrives as a string: "1" parses to 1 and means success, while a
			// non-numeric value throws and ends in the catch.
			int result = Integer.parseInt(response.getString("result"));
			if (result == 1) {
				JSONArray productList = response.getJSONArray("response");
				ProductsTable productsTable = new ProductsTable();
				// On success the returned product array is stored, and Subscription later checks
				// product codes against it.
				productsTable.addProducts(productList);
				if (responseListener != null) {
					responseListener.onLoginResponseReceived(true, null, false, true);
				}
				return true;
			}
			if (responseListener != null) {
				responseListener.onLoginResponseReceived(false, null, false, false);
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			if (responseListener != null) {
				responseListener.onLoginResponseReceived(false, null, false, false);
			}
			return false;
		}

	}

	/**
	 * validateLogin runs first so that flags left over from a different login type are cleared
	 * before any session is renewed.
	 */
	public static void reLogin(Context ctx) {
		try {
			validateLogin(ctx);
			boolean storedState = UserPrefs.isLoggedIn();
			String loginUrl = AppConfig.getLoginUrl();
			if (TextUtils.isEmpty(loginUrl) && !TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano")) {
				loginUrl = AppConfig.getAuthenticationUrl();
			} else if (TextUtils.isEmpty(loginUrl) && !TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0")) {
				loginUrl = AppConfig.getAuthorizationUrl();
			}
			boolean isLoginUrlPresent = loginUrl != null && loginUrl.length() > 0;

			// Branches are tried in order: a stored login is replayed with the saved credentials
			// when a URL exists, or wiped when none does; only then is the refresh-token path
			// tried, and an "auth0" session is left as it is.
			if (isLoginUrlPresent && storedState) {
				// With a null listener the outcome is only stored, not reported.
				login(ctx, UserPrefs.getLoginName(), UserPrefs.getPassword(), null);
			} else if (!isLoginUrlPresent && storedState) {
				UserPrefs.setLoggedIn(false);
				UserPrefs.setLoginName("");
				FBAnalytics.setLoggedInProperty(false);
				UserPrefs.setPassword("");
			} else if (isLoginUrlPresent && UserPrefs.getAuthorisation()) {
				doPianoLogin(ctx);
			} else if (isLoginUrlPresent && UserPrefs.isAuth0LoggedIn()) {
				//Do Nothing
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the saved refresh token as JSON to the authorization URL on a new thread, so the
	 * caller does not wait; the reply goes to parseJson, whose return value is ignored.
	 */
	private static void doPianoLogin(final Context ctx) {
		Thread thread = new Thread() {
			public void run() {
				HttpURLConnection con = null;
				try {
					try {
						String refreshToken = UserPrefs.getRefreshToken();
						URL url = new URL(AppConfig.getAuthorizationUrl());
						con = (HttpURLConnection) url.openConnection();
						con.setRequestMethod("POST");
						con.setRequestProperty("Content-Type", "application/json");
						con.setRequestProperty("Accept", "application/json");
						con.setDoOutput(true);
						con.setDoInput(true);
						JSONObject jsonParam = new JSONObject();
						jsonParam.put("refresh_token", refreshToken);

						DataOutputStream wr = new DataOutputStream(con.getOutputStream());
						wr.writeBytes(jsonParam.toString());
						wr.flush();
						wr.close();

						BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
						String inputLine;
						StringBuilder response = new StringBuilder();

						try {
							while ((inputLine = in.readLine()) != null) {
								response.append(inputLine + "\n");
							}
						} finally {
							in.close();
						}

						con.disconnect();

						parseJson(ctx, response.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				} finally {
					if (con != null) {
						con.disconnect();
					}
				}
			}
		};
		thread.start();
	}

	/**
	 * Stores tokens, expiry, product code and products only when result is 1; any other result or
	 * any missing field clears the authorisation flag. The first product supplies expiry and
	 * product code, so an empty product array ends as a failure.
	 */
	private static boolean parseJson(Context ctx, String jsonString) {
		try {
			JSONObject response = new JSONObject(jsonString);
			boolean result;
			if (response.getInt("result") == 1) {
				result = true;
			} else {
				result = false;
			}
			String accessToken = response.getString("access_token");
			String refreshToken = response.getString("refresh_token");
			JSONArray productList = response.getJSONArray("response");
			JSONObject product = productList.getJSONObject(0);

			if (result) {

				long expiryDate = product.getLong("expire_date");
				String productCode = product.getString("product_code");
				UserPrefs.setAccessToken(accessToken);
				UserPrefs.setRefreshToken(refreshToken);
				UserPrefs.setAuthorisation(true);
				// The expiry is stored as its decimal string, so 1700 becomes "1700".
				UserPrefs.setExpiryDate("" + expiryDate);
				UserPrefs.setProductCode(productCode);

				ProductsTable productsTable = new ProductsTable();
				productsTable.addProducts(productList);
				return true;
			} else {
				UserPrefs.setAuthorisation(false);
			}
		} catch (Exception e) {
			UserPrefs.setAuthorisation(false);
		}

		return false;
	}

	/**
	 * Only the first matching case runs: a stored login of one kind is cleared when the configured
	 * login type differs from that kind, and an empty login type changes nothing.
	 */
	private static void validateLogin(Context ctx) {
		String storedLoginType = AppConfig.getLoginType();
		if (!TextUtils.isEmpty(storedLoginType) && UserPrefs.isLoggedIn() && !storedLoginType.equalsIgnoreCase("whiz")) {
			UserPrefs.setLoggedIn(false);
		} else if (!TextUtils.isEmpty(storedLoginType) && UserPrefs.getAuthorisation() && !storedLoginType.equalsIgnoreCase("piano")) {
			// A refresh-token session is wiped completely, covering tokens, user, expiry, product
			// code and the stored products.
			UserPrefs.setAuthorisation(false);
			UserPrefs.setAccessToken("");
			UserPrefs.setRefreshToken("");
			UserPrefs.setUser("");
			UserPrefs.setExpiryDate("");
			UserPrefs.setProductCode("");
			UserPrefs.setAccessTokenExpiry("");
			ProductsTable productsTable = new ProductsTable();
			productsTable.deleteAll();
		} else if (!TextUtils.isEmpty(storedLoginType) && UserPrefs.isAuth0LoggedIn() && !storedLoginType.equalsIgnoreCase("auth0")) {
			((MFApp)MFApp.getContext()).doAuth0Logout((Activity)ctx, new DefaultAuth0LoginListener());
		}
	}

	/**
	 * Opens the sign-in flow that fits the config: the purchase screen when in-app purchase is on
	 * and not ignored, then browser login, then hosted login, and otherwise a login dialog.
	 * Returns true in every case, including offline under "auth0", where nothing is shown.
	 */
	public static boolean showLoginPage(Context context, boolean ignoreInAppPurchase) {
		boolean ifIAPs = IABConfig.useIAP(context);
		if (!ignoreInAppPurchase && ifIAPs) {
			Intent intent = new Intent(context, SubscriptionActivity.class);
			intent.putExtra("CallerActivity", SectionFrontActivity.class);
			context.startActivity(intent);
		} else if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano")) {
			MFFragmentActivity.leaveCalled = true;
			((MFApp)context.getApplicationContext()).doBrowserLogin(context, new DefaultBrowserLoginListener());
		} else if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0")) {
			final boolean isOnline = MFApp.isIsOnline();
			if (!isOnline) {
				return true;
			} else {
				MFFragmentActivity.leaveCalled = true;
				((MFApp)MFApp.getContext().getApplicationContext()).doAuth0Login((MFFragmentActivity)context, new DefaultAuth0LoginListener(), UserPrefs.isAuth0LoggedIn());
			}
		} else {
			LoginDialogFragment loginDialog = new LoginDialogFragment();
			// The cast requires the context to be an MFFragmentActivity, as does the "auth0"
			// branch.
			loginDialog.show(((MFFragmentActivity)context).getSupportFragmentManager(), "LOGIN_DIALOG_FRAGMENT");
		}

		return true;
	}

	/**
	 * Callback for login results; every call in this class passes false for aborted.
	 */
	public interface LoginResponseListener {
		void onLoginResponseReceived(final boolean success, final String errorMessage, final boolean aborted, final boolean updatedData);
	}
}
