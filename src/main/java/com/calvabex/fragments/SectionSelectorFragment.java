/*
 * Builds a two-level section menu in a ViewSwitcher: a parent list and a child list that slides in
 * when a parent section with sub-sections is tapped. Tapping a section without sub-sections, or
 * any child, goes to the static loadSection, which logs analytics and then acts on the section's
 * type: it loads the section, opens a dialog, opens a link or opens a weather screen. The parent
 * list's view tag holds the position of the parent whose children are shown, or null. The static
 * mParentIndex and mChildIndex, set by setCurrentSection, mark the current section, and both
 * adapters highlight it.
 */
package com.calvabex.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.mflib_common.R;
import com.calvabex.model.PaymeterModel;
import com.calvabex.network.NetworkHelper;
import com.calvabex.presenter.DefaultAuth0LoginListener;
import com.calvabex.presenter.DefaultBrowserLoginListener;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;
import com.calvabex.utils.Weather;

import java.util.List;

public class SectionSelectorFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private androidx.fragment.app.FragmentActivity getLifecycleActivity() {
        return getActivity();
    }


	public static final String TAG = "SECTION_SELECTOR_FRAGMENT";

	private View mViewParent = null;

	private ListView mParentListView, mChildListView;
	protected List<SectionHandler.NewsSection> mMainSectionList;
	private ViewSwitcher mSectionSelector = null;

	private ParentSectionAdapter mParentAdapter;
	private ChildSectionAdapter mChildAdapter;

	/**
	 * These are static, so they are shared by every instance. They keep their last values when
	 * setCurrentSection finds no match.
	 */
	private static int mParentIndex, mChildIndex;
	/**
	 * Read once when the fragment is constructed. It colours the pressed-state selector and the
	 * highlighted row.
	 */
	private int appColor = AppConfig.getAppColorScheme();

	public SectionSelectorFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Prevent re-inflation of layout
		if (mViewParent != null) {
			// The view inflated the first time is returned as is on later calls, so the lists,
			// adapters and highlight indices are not rebuilt.
			return mViewParent;
		}

		mViewParent = inflater.inflate(R.layout.section_selector, container, false);
		mSectionSelector = (ViewSwitcher) mViewParent.findViewById(R.id.sectionSelector);
		View back = mSectionSelector.findViewById(R.id.back);

		back.setOnClickListener(this);

		try {
			// This must run before the adapters are filled, because it loads mMainSectionList and
			// the highlight indices that getView reads.
			setCurrentSection();

			// Set up parent section list
			mParentListView = (ListView) mViewParent.findViewById(android.R.id.list);
			mParentAdapter = new ParentSectionAdapter(getLifecycleActivity());
			mParentAdapter.addAll(mMainSectionList);
			mParentListView.setAdapter(mParentAdapter);
			mParentListView.setOnItemClickListener(this);

			// Set up child section list
			mChildListView = (ListView) mViewParent.findViewById(R.id.childList);
			mChildAdapter = new ChildSectionAdapter(getLifecycleActivity());
			mChildListView.setAdapter(mChildAdapter);
			mChildListView.setOnItemClickListener(this);


			StateListDrawable stateListDrawable = new StateListDrawable();
			// Only the pressed state has a drawable, at alpha 100 of 255. Rows show no selector
			// when they are not pressed. The same drawable is shared by both lists.
			stateListDrawable.setAlpha(100);
			ColorDrawable colorDrawable = new ColorDrawable(appColor);
			stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, colorDrawable);
			mParentListView.setSelector(stateListDrawable);
			mChildListView.setSelector(stateListDrawable);

			// Initialize selected section
			List<SectionHandler.NewsSection> childList = mMainSectionList.get(0).mSubSectionList;
			// The tag is set from the first parent section only. It is 0 if that section has
			// children and null otherwise, whatever section is current.
			if (childList != null && childList.size() > 0) {
				mParentListView.setTag(0);

			}
			else {
				mParentListView.setTag(null);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return mViewParent;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			mSectionSelector.setInAnimation(getLifecycleActivity(), R.anim.slide_left_middle);
			mSectionSelector.setOutAnimation(getLifecycleActivity(), R.anim.slide_middle_to_right);
			// Slides back from the child list to the parent list.
			mSectionSelector.showPrevious();
		}
	}

	/**
	 * Determines index of current section
	 */
	private void setCurrentSection() {
		mMainSectionList = SectionHandler.getSectionList();

		SectionHandler.NewsSection curSection = SectionHandler.getCurrentSection();

		// A parent that equals the current section gives child index 0 and stops the outer loop. A
		// match among a parent's sub-sections sets both indices.
		for (int i = 0; i < mMainSectionList.size(); i++) {
			SectionHandler.NewsSection newSection = mMainSectionList.get(i);

			// Found the parent index
			if (newSection.equals(curSection)) {
				mParentIndex = i;
				mChildIndex = 0;
				break;
			}
			// Check if the current section has a child that matches curSection
			else if (newSection.mSubSectionList != null && newSection.mSubSectionList.size() > 0) {
				for (int j = 0; j < newSection.mSubSectionList.size(); j++) {
					if (newSection.mSubSectionList.get(j).equals(curSection)) {
						mParentIndex = i;
						mChildIndex = j;
						break;
					}
				}
			}
		}
	}


	/**
	 * This public entry always passes false for isFromSectionSelector, so no back press happens.
	 * Calls from other threads are moved to the UI thread, which requires that context is a
	 * SectionFrontActivity.
	 */
	public static void loadSection(final SectionHandler.NewsSection newSection, final Context context) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			loadSection(newSection, context, false);

		} else {
			// UI related rendering need to run on UI thread.
			((SectionFrontActivity) context).runOnUiThread(new Runnable() {
				public void run() {
					loadSection(newSection, context, false);
				}
			});
		}
	}

	/**
	 * Returns true only for types 2, 18, 17, 16, 3 and 11, which go to SectionHandler.loadSection.
	 * Every other type returns false, and a type not listed here gets only the analytics calls.
	 * The context must be a SectionFrontActivity, because it is cast below without a check.
	 */
	private static boolean loadSection(SectionHandler.NewsSection newSection, final Context context, boolean isFromSectionSelector) {
		// Facebook Analytics
        FBAnalytics.logEvent(new FBAnalytics.EventBuilder("SectionViewed")
                .add(FBAnalytics.Param.SECTION_NAME, newSection.mLabel)
                .add("method", "Menu")
                .build());

		Log.d("", "SectionSelectorFragment::loadSection()");

		Analytics.logEvent("Section Selected", "Selection", newSection.mLabel);
		WhizGoogleAnalytics.logScreenView(newSection.mLabel, newSection.mLabel, null, null);

		SectionFrontActivity activity = (SectionFrontActivity) context;

		switch (newSection.mSectionType) {
			case 		2:
			case 		18:
			case 		17:
			case 		16:
			case		3:
			case		11: {

				// When the call comes from a tap in this menu, the activity's back handling runs
				// before the section is loaded. The same order is used for types 5, 6, 13 and 14.
				if(isFromSectionSelector) {
					activity.onBackPressed();
				}

				if (Looper.myLooper() == Looper.getMainLooper()) {
					SectionHandler.loadSection(newSection, false);

				} else {
					((SectionFrontActivity) context).runOnUiThread(new Runnable() {
						public void run() {
							SectionHandler.loadSection(newSection, false);
						}
					});
				}
				return true;
			}
			case 		5: {
				if(isFromSectionSelector) {
					activity.onBackPressed();
				}
				ISayFragment.newInstance(newSection.mLabel).show(activity.getSupportFragmentManager(),
						"ISAY_DIALOG_FRAGMENT");
				break;
			}
			case	6: {

				if(isFromSectionSelector) {
					activity.onBackPressed();
				}

				MFFragmentActivity.leaveCalled = true;		// Weblink leave
				// A section without a product code opens through Utils.launchUrl, and one with a
				// product code opens through Utils.launchUrlInWebkit.
				if (TextUtils.isEmpty(newSection.mProductCode)) {
					Utils.launchUrl(context, newSection.mUrl, newSection.mLabel, newSection.mLabel);

				} else {
					Utils.launchUrlInWebkit(context, newSection.mUrl, newSection.mLabel, newSection.mLabel);
				}

				break;
			}
			case    	10: {
				try {

					// Check permissions before weather activity executes!

					boolean hasLocationPermissions = false;
					// On API 29 and later, a type 10 section whose URL is "alerts" needs both the
					// fine location check and the background location check to pass. Every other
					// case needs only the fine location check.
					if (Build.VERSION.SDK_INT >= 29 && newSection.mUrl.equalsIgnoreCase("alerts")) {
						// Alerts on Android 10+ also need background location
						hasLocationPermissions = activity.checkFineLocationPermissions(true)
								&& activity.checkBGLocationPermissionsV29(true);
					}
					else {
						hasLocationPermissions= activity.checkFineLocationPermissions(false);
					}

					if (hasLocationPermissions) {
						// The weather screen opens, and leaveCalled is set, only when the
						// permission checks pass. If they fail, nothing else happens here.
						Weather.openBaronWeather(context, newSection);
						MFFragmentActivity.leaveCalled = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			}
			case    	13: {

				if(isFromSectionSelector) {
					activity.onBackPressed();
				}

				Weather.showWeatherDetailPage(context, newSection.mUrl);
				break;
			}
			case    	14: {

				if(isFromSectionSelector) {
					activity.onBackPressed();
				}

				DiscoverStationsFragment.newInstance(false).show(activity.getSupportFragmentManager(),
						DiscoverStationsFragment.class.getName());
				break;
			}
			case    	12: {
				// For ZMax section
				MFApp.onSectionSelected(newSection);
				break;
			}
		}
		return false;
	}

	/**
	 * Chooses a login method from AppConfig.getLoginType(): "piano" starts a browser login,
	 * "auth0" starts an Auth0 login, and any other value shows LoginDialogFragment.
	 */
	private static void initLoginFlow(final MFFragmentActivity callerActivity) {

		Runnable runnable = () -> {

			if (!TextUtils.isEmpty(AppConfig.getLoginType())
					&& AppConfig.getLoginType().equalsIgnoreCase("piano")) {
				MFFragmentActivity.leaveCalled = true;
				((MFApp) callerActivity.getApplication()).doBrowserLogin(callerActivity, new DefaultBrowserLoginListener());

			} else if (!TextUtils.isEmpty(AppConfig.getLoginType())
					&& AppConfig.getLoginType().equalsIgnoreCase("auth0")) {

				// For Auth0 the login is skipped when there is no network connection, and
				// leaveCalled is then left unchanged.
				if (!NetworkHelper.isNetworkConnected(callerActivity, true)) {
					return;
				}

				MFFragmentActivity.leaveCalled = true; // Auth0 login leave
				((MFApp) callerActivity.getApplication()).doAuth0Login(callerActivity,
						new DefaultAuth0LoginListener(), UserPrefs.isAuth0LoggedIn());

			} else {
				new LoginDialogFragment()
						.show(callerActivity.getSupportFragmentManager(), "LOGIN_DIALOG_FRAGMENT");
			}
		};

		// Start login directly if the paymeter can be used, otherwise show the locked content dialog first
		if (PaymeterModel.getInstance().canUsePaymeter()) {
			// When the paymeter can be used, login starts at once on the UI thread. Otherwise the
			// locked-content dialog is shown, and its login button runs the same runnable.
			callerActivity.runOnUiThread(runnable);
		} else {
			Utils.showDialog(callerActivity,
					R.string.locked_content, R.string.locked_content_msg,
					R.string.login, android.R.string.cancel,
					runnable, null);
		}
	}

	/**
	 * Updates ListView of child sections
	 * 
	 * @param list List of sections associated with a parent section
	 */
	private void setupChildSectionList(List<SectionHandler.NewsSection> list) {
		try {
			// Update adapter
			int index = (Integer) mParentListView.getTag();
			Button back = (Button) mSectionSelector.findViewById(R.id.back);
			back.setText(mMainSectionList.get(index).mLabel);

			mChildAdapter.clear();
			mChildAdapter.addAll(list);
			mChildAdapter.notifyDataSetChanged();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void handleParentSectionClick(int position) {
		SectionHandler.NewsSection section = mMainSectionList.get(position);

		// Parent section has children: show the child list
		if (section.mSubSectionList != null && section.mSubSectionList.size() > 0) {
			// Update UI and tag to reference parent position
			mParentListView.setTag(position);
			// The tag is updated before setupChildSectionList runs, because that method reads it
			// for the back button label. The child adapter reads it again to decide which row to
			// highlight.
			setupChildSectionList(section.mSubSectionList);
			mSectionSelector.setInAnimation(getLifecycleActivity(), R.anim.slide_right_to_middle);
			mSectionSelector.setOutAnimation(getLifecycleActivity(), R.anim.slide_middle_to_left);
			mSectionSelector.showNext();
		} else {
			mParentListView.setTag(null);

			// This is the same section as mMainSectionList.get(position), since the parent adapter
			// was filled from that list.
			SectionHandler.NewsSection newSection = mParentAdapter.getItem(position);
			loadSection(newSection, getLifecycleActivity(), true);
		}
	}

	private void handleChildSectionClick(int position) {
		SectionHandler.NewsSection newSection = mChildAdapter.getItem(position);

		loadSection(newSection, getLifecycleActivity(), true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent == mParentListView) {
			handleParentSectionClick(position);

		} else if (parent == mChildListView) {
			handleChildSectionClick(position);
		}
	}

	private class ParentSectionAdapter extends ArrayAdapter<SectionHandler.NewsSection> {

		public ParentSectionAdapter(Context context) {
			// The resource id -1 is never inflated by ArrayAdapter, because getView is overridden
			// in this class and inflates its own layout.
			super(context, -1);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a new row, so background and text colour changes made for the
			// highlighted row never carry over to another position.
			View view = View.inflate(getLifecycleActivity(), R.layout.section_selector_group_item, null);

			try {
				SectionHandler.NewsSection section = getItem(position);
				TextView label = (TextView) view.findViewById(R.id.label);
				label.setBackgroundColor(Color.TRANSPARENT);
				label.setText(section.mLabel);

				// Show arrow to indicate child sections
				List<SectionHandler.NewsSection> childList = section.mSubSectionList;
				if (childList != null && childList.size() != 0) {
					view.findViewById(R.id.hasChildren).setVisibility(View.VISIBLE);
				} else {
					view.findViewById(R.id.hasChildren).setVisibility(View.INVISIBLE);
				}

				// Show selected section
				if (position == mParentIndex) {
					view.setBackgroundColor(appColor);
					if (UIUtils.isColorDark(appColor)) {
						label.setTextColor(Color.WHITE);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}
	}


	private class ChildSectionAdapter extends ArrayAdapter<SectionHandler.NewsSection> {
		public ChildSectionAdapter(Context context) {
			super(context, -1);
		}

		private int getParentIndex() {
			int parentIndex;
			try {
				// A null tag makes unboxing throw, and the catch falls back to mParentIndex. A
				// child row can then still be highlighted.
				parentIndex = (Integer) mParentListView.getTag();
			} catch (Exception ex) {
				parentIndex = mParentIndex;
			}
			return parentIndex;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = View.inflate(getLifecycleActivity(), R.layout.section_selector_group_item, null);
			TextView label = (TextView) view.findViewById(R.id.label);
			try {
				label.setBackgroundColor(Color.TRANSPARENT);
				label.setText(getItem(position).mLabel);
				view.findViewById(R.id.hasChildren).setVisibility(View.INVISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Show selected section
			if (getParentIndex() == mParentIndex && position == mChildIndex) {
				view.setBackgroundColor(appColor);
				if (UIUtils.isColorDark(appColor)) {
					label.setTextColor(Color.WHITE);
				}
			}
			return view;
		}
	}
}
