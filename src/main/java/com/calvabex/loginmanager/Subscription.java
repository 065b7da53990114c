/*
 * Works out how much paid content the user may see, as one of three levels, and passes most
 * results to analytics. getStatus grants full access whenever no paywall applies, such as when
 * there is no login URL, the content is free or there is no product code, and otherwise checks the
 * stored products of a logged-in user. getStatusForAnalytics follows separate rules and grants
 * full access only when there is a login and a matching stored product.
 */
package com.calvabex.loginmanager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.IntDef;

import com.calvabex.analytics.AnalyticsData;
import com.calvabex.database.ContentTable;
import com.calvabex.database.ProductsTable;
import com.calvabex.iap.IABConfig;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Subscription {
	@Retention(RetentionPolicy.SOURCE)
	@IntDef({Status.SL_NO_SUBSCRIPTION, Status.SL_LIMITED, Status.SL_SUBSCRIBED })
	public @interface Status {
		int SL_NO_SUBSCRIPTION = 0;
		int SL_LIMITED = 1;
		int SL_SUBSCRIBED = 2;
	}

	public static @Status
	int getStatus(Context activityContext, String productCode) {
		return getStatus(activityContext, null, productCode);
	}

	public static @Status
	int getStatus(Context activityContext, final ContentTable.ContentItem contentItem) { return getStatus(activityContext, contentItem, null); }

	/**
	 * Returns the level for a content item, or for the passed product code when no item is given;
	 * the item's section code replaces the passed code when a section is found.
	 */
	public static @Status
	int getStatus(Context activityContext, final ContentTable.ContentItem contentItem, String productCode) {
		int result = Status.SL_NO_SUBSCRIPTION;

		try {
			boolean ifIAPs = IABConfig.useIAP(activityContext);

			// A free-content subscription counts only when in-app purchase is enabled.
			if (ifIAPs && UserPrefs.isSubscribedToFreeContent()) {
				result = Status.SL_SUBSCRIBED;
				AnalyticsData.setSubscriberStatus(result);
				return result;
			}

			String loginUrl = AppConfig.getLoginUrl();
			if (TextUtils.isEmpty(loginUrl) && !TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano")) {
				loginUrl = AppConfig.getAuthenticationUrl();
			} else if (TextUtils.isEmpty(loginUrl) && !TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0")) {
				loginUrl = AppConfig.getAuthorizationUrl();
			}

			// With no login endpoint there is no paywall, so everything is open; this return and
			// the two full-access returns below skip the analytics update.
			if (loginUrl == null || loginUrl.length() == 0) {
				result = Status.SL_SUBSCRIBED;
				return result;
			}

			if (contentItem != null) {
				if (!contentItem.isPaid()) {
					result = Status.SL_SUBSCRIBED;
					return result;
				}
				SectionHandler.NewsSection section = SectionHandler.getSection(contentItem.getSectionID());
				// a search result is listed under no section of the app; its sub-section sells it
				if (section == null) {
					section = SectionHandler.getSection(contentItem.getSubSectionID());
				}
				// If neither section is found, the passed product code stays in use, which is null
				// when called through the item-only overload.
				if (section != null) {
					productCode = section.mProductCode;
				}
			}
			// The literal string "null" counts as a missing code, so a section whose product code
			// reads "NULL" leaves the item open.
			if (TextUtils.isEmpty(productCode) || productCode.equalsIgnoreCase("null")) {
				result = Status.SL_SUBSCRIBED;
				return result;
			}
			// Without any stored login the result stays SL_NO_SUBSCRIPTION; with one, a product
			// missing from the stored list gives SL_LIMITED.
			boolean storedState = UserPrefs.isLoggedIn() || UserPrefs.getAuthorisation() || UserPrefs.isAuth0LoggedIn();

			if (storedState) {
				ProductsTable productsTable = new ProductsTable();
				productsTable.readProductList();
				boolean isSubscribed = productsTable.isSubscribedProduct(productCode);
				if (isSubscribed) {
					result = Status.SL_SUBSCRIBED;
				} else {
					result = Status.SL_LIMITED;
				}

			}

		} catch (Exception e) {
			// A failure keeps the level reached so far, which is SL_NO_SUBSCRIPTION unless a
			// branch above already set it.
			e.printStackTrace();
		}
		AnalyticsData.setSubscriberStatus(result);
		return result;
	}

	/**
	 * Unlike getStatus, this checks only the item's own section, and a logged-in user viewing free
	 * content or a section without a code counts as limited, not subscribed.
	 */
	public static @Status
	int getStatusForAnalytics(final ContentTable.ContentItem contentItem) {
		if (contentItem == null) {
			Log.e("MF", Log.getStackTraceString(new Exception("'contentItem' is null")));
			return Status.SL_NO_SUBSCRIPTION;
		}

		int result = Status.SL_NO_SUBSCRIPTION;

		try {
			boolean storedState = LoginManager.isLoggedIn();
			String productCode = "";
			SectionHandler.NewsSection section = SectionHandler.getSection(contentItem.getSectionID());
			if (section != null) {
				productCode = section.mProductCode;
			}
			// For example, a logged-in user on a free item gets SL_LIMITED, while a logged-out
			// user gets SL_NO_SUBSCRIPTION whatever the item.
			if (TextUtils.isEmpty(productCode) || productCode.equalsIgnoreCase("null") || !storedState || !contentItem.isPaid()) {
				result = storedState ? Status.SL_LIMITED : Status.SL_NO_SUBSCRIPTION;
			} else {
				ProductsTable productsTable = new ProductsTable();
				productsTable.readProductList();
				boolean isSubscribed = productsTable.isSubscribedProduct(productCode);
				result = isSubscribed ? Status.SL_SUBSCRIBED : Status.SL_LIMITED;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		AnalyticsData.setSubscriberStatus(result);
		return result;
	}
	/**
	 * Same rule keyed by product code alone; a logged-out user stays SL_NO_SUBSCRIPTION even when
	 * a code is given, and the login check includes the free-content flag.
	 */
	public static @Status
	int getStatusForAnalytics(final String productCode) {
		int result = Status.SL_NO_SUBSCRIPTION;

		try {
			boolean storedState = LoginManager.isLoggedIn();
			if (TextUtils.isEmpty(productCode) || productCode.equalsIgnoreCase("null")) {
				result = storedState ? Status.SL_LIMITED : Status.SL_NO_SUBSCRIPTION;
			} else if (storedState) {
				ProductsTable productsTable = new ProductsTable();
				productsTable.readProductList();
				boolean isSubscribed = productsTable.isSubscribedProduct(productCode);
				result = isSubscribed ? Status.SL_SUBSCRIBED : Status.SL_LIMITED;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		AnalyticsData.setSubscriberStatus(result);
		return result;
	}

}
