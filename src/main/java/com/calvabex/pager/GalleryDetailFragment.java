/*
 * Fragment showing one gallery page: cover image, title, caption and photo count for the item at
 * its argument index in the host StoryViewActivity's content list. Tapping the cover opens the
 * photo viewer directly for status 2, otherwise through paymeter checks or the login or
 * subscription flow.
 */
package com.calvabex.pager;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.PhotoViewerActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.activity.SubscriptionActivity;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.fragments.LoginDialogFragment;
import com.calvabex.fragments.PayMeterDialogFragment;
import com.calvabex.iap.IABConfig;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.model.PaymeterModel;
import com.calvabex.network.NetworkHelper;
import com.calvabex.presenter.DefaultAuth0LoginListener;
import com.calvabex.presenter.DefaultBrowserLoginListener;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GalleryDetailFragment extends Fragment implements View.OnClickListener
{
    private androidx.fragment.app.FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

	/**
	 * Bundle key for the page index into the host's content list.
	 */
	private static final String STORY_DATA_EXTRA = "resId";
	private int mStoryNum = 0;

	public GalleryDetailFragment() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle args = getArguments();
		if (args != null) {
			// Without arguments the index stays 0.
			mStoryNum = args.getInt(STORY_DATA_EXTRA);
		}
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.gallery_detail_fragment, container, false);

		ImageView thumb = (ImageView) rootView.findViewById(R.id.thumb);

		// set onclick on the ImageView itself
		thumb.setOnClickListener(this);

		int photoCount = 0;
		TextView moreMediaLabel = (TextView) rootView.findViewById(R.id.moreMediaLabel);
		// The host must be a StoryViewActivity or the cast throws.
		List<ContentItem> contentList = ((StoryViewActivity) getLifecycleActivity()).getContentList();
		// Index 3 needs at least 4 items; otherwise the bare layout is returned with the tap
		// listener still attached.
		if (contentList == null || contentList.size() < mStoryNum+1) {
			return rootView;
		}

		ContentItem item = contentList.get(mStoryNum);
		photoCount = getPhotoCount(item);
		moreMediaLabel.setText("Tap to browse the gallery (" + photoCount + ")");

		// render cover photo
		String imageURL = "";
		String caption = null;
		String mediaList = item.getMediaList();
		// A parse failure is logged and leaves the image URL empty and the caption null.
		try {
			JSONArray array = new JSONArray(mediaList);
			if (array != null && array.length() > 0 && !array.isNull(0)) {
				JSONObject curObj = array.getJSONObject(0);
				// if the first item is a video or audio, choose its thumb instead
				String mediaType = curObj.optString("type");
				if (mediaType.equalsIgnoreCase("video") || mediaType.equalsIgnoreCase("audio")) {
					imageURL = curObj.optString("thumbnail");
				} else {
					imageURL = curObj.optString("media");
				}
				caption = curObj.optString("caption");
			}
		} catch (Exception e) {e.printStackTrace();}
		// load the thumbnail
		Glide.with(thumb).load(imageURL).into(thumb);

		// render title
		TextView title = (TextView) rootView.findViewById(R.id.title);
		title.setText(item.getTitle());

		// render caption
		TextView photoCaption = (TextView) rootView.findViewById(R.id.photoCaption);
		// A caption empty after tag stripping hides the caption view.
		caption = Utils.stripHTMLTags(caption);
		if (TextUtils.isEmpty(caption)) {
			photoCaption.setVisibility(View.GONE);
		} else {
			photoCaption.setText(caption);
		}

		return rootView;
	}//onCreateView

	/**
	 * Stores the page index and the section id in the fragment's arguments, read back in onCreate.
	 */
	public static GalleryDetailFragment newInstance(int index, long sectionID) {
		GalleryDetailFragment fragment = new GalleryDetailFragment();

		Bundle bundle = new Bundle();
		bundle.putInt(STORY_DATA_EXTRA, index);
		bundle.putLong("SECTION-ID", sectionID);
		fragment.setArguments(bundle);

		return fragment;
	}//newInstance

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.thumb) {
			try {
				List<ContentItem> contentList = ((StoryViewActivity) getLifecycleActivity()).getContentList();
				if (contentList == null || contentList.size() < mStoryNum+1) {
					return;
				}

				final ContentItem gallery = contentList.get(mStoryNum);
				// Status 2 opens the viewer with no paymeter check.
				if (Subscription.getStatus(getContext(), gallery) == 2) {
					// open the photo viewer now
					PhotoViewerActivity.openPhotoGallery(getContext(), gallery.getSectionID(), gallery);
					return;
				}

				// pay-meter is not applicable, ask the user to login/subscribe
				if (!PaymeterModel.getInstance().canUsePaymeter()) {
					showLoginPage(false);
					return;
				}

				// if free content is available
				if (PaymeterModel.getInstance().canUseFreeContent()) {
					if (PaymeterModel.getInstance().shallShowPaymeter()) {
						// show the paymeter
						PayMeterDialogFragment fragment = new PayMeterDialogFragment();
						fragment.setEventListener(new PayMeterDialogFragment.OnPaymeterDialogEventListener() {
							@Override
							public void onLoginButtonClicked() {
								// user chooses to subscribe
								showLoginPage(false);
							}

							@Override
							public void onPaymeterDismissed() {
								// open the photo viewer now
								PhotoViewerActivity.openPhotoGallery(getContext(), gallery.getSectionID(), gallery);
							}//onPaymeterDismissed
						});
						// showNow adds the dialog synchronously instead of queueing the
						// transaction.
						fragment.showNow(getLifecycleActivity().getSupportFragmentManager(), PayMeterDialogFragment.TAG);
					}
					else {
						// increase the free-content-used-count
						PaymeterModel.getInstance().incrementFreeContentUsedCount();
						// open the photo viewer now
						PhotoViewerActivity.openPhotoGallery(getContext(), gallery.getSectionID(), gallery);
					}

				} else {
					if (PaymeterModel.getInstance().shallShowPaymeter()) {
						// show the paymeter
						PayMeterDialogFragment fragment = new PayMeterDialogFragment();
						fragment.setEventListener(new PayMeterDialogFragment.OnPaymeterDialogEventListener() {
							@Override
							public void onLoginButtonClicked() {
								// user chooses to subscribe
								showLoginPage(false);
							}

							@Override
							public void onPaymeterDismissed() {}//onPaymeterDismissed
						});
						fragment.showNow(getLifecycleActivity().getSupportFragmentManager(), PayMeterDialogFragment.TAG);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}//onClick

	/**
	 * Counts every array entry, nulls included, and returns 0 for a null, empty or unparsable
	 * media list.
	 */
	private int getPhotoCount(ContentItem item) {
		try {
			String mediaList = item.getMediaList();
			if (mediaList != null && mediaList.length() > 0) {
				JSONArray array = new JSONArray(mediaList);
				if (array != null) {
					return array.length();
				}
			}
		} catch (Exception ex) { ex.printStackTrace(); }

		return 0;
	}//getPhotoCount

	/**
	 * Shows the login page from where you can login/subscribe
	 */
	public boolean showLoginPage(boolean ignoreIAP) {
		// determine what to show- subscribe or login page
		// check if IAP is to be used
		boolean doInAppPurchase = IABConfig.useIAP(getLifecycleActivity());
		// When in-app purchase is configured and not ignored, only the subscription screen opens.
		// Otherwise "piano" starts browser login, "auth0" starts Auth0 login if online, and any
		// other login type shows the login dialog; every path returns true.
		if (!ignoreIAP && doInAppPurchase) {
			Intent i = new Intent(getLifecycleActivity(), SubscriptionActivity.class);
			i.putExtra("CallerActivity", SectionFrontActivity.class);
			startActivity(i);
			return true;
		}

		// check if we have to do any specific login types
		if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano")) {
			// open browser-based login
			MFFragmentActivity.leaveCalled = true;
			((MFApp) getLifecycleActivity().getApplication()).doBrowserLogin(
					getLifecycleActivity(), new DefaultBrowserLoginListener());
		} else if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0")) {
			// open Auth0 login, only when network is available
			if (! NetworkHelper.isNetworkConnected(getLifecycleActivity(), true)) {
				// Returns true although no login was started while offline.
				return true;
			}

			// The flag is set just before control goes to the external login flow.
			MFFragmentActivity.leaveCalled = true;
			((MFApp) getLifecycleActivity().getApplication()).doAuth0Login(
					getLifecycleActivity(), new DefaultAuth0LoginListener(), UserPrefs.isAuth0LoggedIn());
		}
		else {
			LoginDialogFragment fragment = new LoginDialogFragment();
			fragment.show(getLifecycleActivity().getSupportFragmentManager(), "LOGIN_DIALOG_FRAGMENT");
		}//else

		return true;
	}//showLoginPage
}
