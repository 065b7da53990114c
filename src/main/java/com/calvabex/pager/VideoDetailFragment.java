/*
 * Shows one video's thumbnail, title and description as a page hosted by StoryViewActivity, and
 * decides what happens when its play button is tapped. The story index goes into the arguments
 * bundle in newInstance and is read back in onCreate. Both onCreateView and onClick use that index
 * to fetch the item from the host's content list, so the host must be a StoryViewActivity. On a
 * tap, the subscription status and the shared PaymeterModel choose between playing at once,
 * showing the paymeter dialog, or opening a login or subscription screen. playVideo and
 * showLoginPage carry out those outcomes.
 */
package com.calvabex.pager;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.activity.SubscriptionActivity;
import com.calvabex.database.ContentTable;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.fragments.LoginDialogFragment;
import com.calvabex.fragments.PayMeterDialogFragment;
import com.calvabex.iap.IABConfig;
import com.calvabex.loginmanager.Subscription;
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

import java.util.List;

public class VideoDetailFragment extends Fragment implements View.OnClickListener {
    private androidx.fragment.app.FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    /**
     * Bundle key under which newInstance stores the story index and onCreate reads it back.
     */
    private static final String STORY_DATA_EXTRA = "resId";
    /**
     * Static, so one value is shared by every instance; playVideo only reads it, to choose the
     * flag passed to the player.
     */
    public static boolean isPush = false;
    /**
     * Index into the host activity's content list; it is 0 when the fragment was created without
     * arguments.
     */
    private int mStoryNum;

    public VideoDetailFragment() {
    }

    /**
     * Use this rather than the empty constructor, so the index survives the framework recreating
     * the fragment from its arguments.
     */
    public static VideoDetailFragment newInstance(int storyNum) {
        VideoDetailFragment fragment = new VideoDetailFragment();
        Bundle args = new Bundle();
        args.putInt(STORY_DATA_EXTRA, storyNum);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mStoryNum = getArguments() != null ? getArguments().getInt(STORY_DATA_EXTRA) : 0;
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater
                .inflate(R.layout.video_detail_fragment, container, false);

        ImageView imgThumbnail = (ImageView) rootView.findViewById(R.id.videoImage);

        ImageView imgPlay = (ImageView) rootView.findViewById(R.id.playVideo);
        imgPlay.setOnClickListener(this);

        // The cast throws if the fragment sits in any activity other than StoryViewActivity.
        List<ContentTable.ContentItem> contentList = ((StoryViewActivity) getLifecycleActivity()).getContentList();

        // The size check keeps the index in range; for example mStoryNum 2 needs at least 3 items.
        // When it fails, the views keep their layout defaults.
        if (contentList != null && contentList.size() >= (this.mStoryNum + 1)) {
            ContentTable.ContentItem content = contentList.get(this.mStoryNum);
            loadFeatureImage(imgThumbnail, content.getIconPath());
            ((TextView) rootView.findViewById(R.id.title)).setText(content.getTitle());
            TextView description = ((TextView) rootView.findViewById(R.id.description));
            String strDescription = Utils.stripHTMLTags(content.getDescription());
            // An empty result after stripping tags leaves the layout's default description text in
            // place.
            if (!TextUtils.isEmpty(strDescription)) {
                description.setText(strDescription);
            }
        }

        // Thumbnail takes 40% of the screen height
        FrameLayout.LayoutParams rlParams = (FrameLayout.LayoutParams) imgThumbnail
                .getLayoutParams();
        int mScreenHeight = UIUtils.getLogicalScreenHeight(getLifecycleActivity());
        // For example, a logical height of 2000 px gives a thumbnail 800 px tall; the cast
        // truncates any fraction.
        rlParams.height = (int) (mScreenHeight * .4);
        imgThumbnail.setLayoutParams(rlParams);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.playVideo) {
            List<ContentTable.ContentItem> contentList = ((StoryViewActivity) getLifecycleActivity()).getContentList();

            // The list is fetched again on each tap, so playback uses whatever item currently sits
            // at this index.
            if (contentList != null && contentList.size() >= (this.mStoryNum + 1)) {
                final ContentTable.ContentItem video = contentList.get(this.mStoryNum);

                int status = Subscription.getStatus(getContext(), video);
                // A status of exactly 2 skips every paymeter and login check.
                if (status == 2) {
                    playVideo(video);
                } else if (PaymeterModel.getInstance().canUsePaymeter()) {
                    if (PaymeterModel.getInstance().canUseFreeContent()) {
                        if (PaymeterModel.getInstance().shallShowPaymeter()) {
                            // With free content left, playback starts only after this dialog is
                            // dismissed; the dialog counts that view.
                            new PayMeterDialogFragment()
                                    .setEventListener(new PayMeterDialogFragment.OnPaymeterDialogEventListener() {
                                        @Override
                                        public void onLoginButtonClicked() {
                                            showLoginPage(false);
                                        }

                                        @Override
                                        public void onPaymeterDismissed() {
                                            playVideo(video);
                                        }
                                    })
                                    .showNow(getLifecycleActivity().getSupportFragmentManager(), PayMeterDialogFragment.TAG);
                        } else {
                            // When no dialog is shown, the free-content count is increased here,
                            // before playback starts.
                            PaymeterModel.getInstance().incrementFreeContentUsedCount();
                            playVideo(video);
                        }
                    } else if (PaymeterModel.getInstance().shallShowPaymeter()) {
                        new PayMeterDialogFragment()
                                .setEventListener(new PayMeterDialogFragment.OnPaymeterDialogEventListener() {
                                    @Override
                                    public void onLoginButtonClicked() {
                                        showLoginPage(false);
                                    }

                                    @Override
                                    public void onPaymeterDismissed() {

                                    }
                                })
                                .showNow(getLifecycleActivity().getSupportFragmentManager(), PayMeterDialogFragment.TAG);
                    }

                } else {
                    // When the paymeter cannot be used at all, a tap without status 2 always leads
                    // to login or subscription.
                    showLoginPage(false);
                }
            }
        }
    }


    /**
     * Glide binds the request to the view's lifecycle; exceptions thrown while setting up the load
     * are printed and leave the image unchanged.
     */
    public void loadFeatureImage(final ImageView v, final String imageUrl) {
        try {
             Glide.with(v).load(imageUrl).into(v);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void playVideo(ContentTable.ContentItem video){
        try{
            // Any exception from the section lookup or the launch is printed, and the user stays
            // on this page.
            SectionHandler.NewsSection  section = SectionHandler.getSection(video.getSectionID());
            // The player receives 3 when isPush is set and 0 otherwise.
            int notificationFlag = isPush ? 3 : 0;
            VideoPlayerActivity.startActivity(getLifecycleActivity(), notificationFlag, video, section);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Every path returns true, including the early return when offline; all callers in this class
     * pass false.
     */
    public boolean showLoginPage(boolean useStaticLogin) {
        boolean useIntroPage = IABConfig.useIAP(getLifecycleActivity());
        // Login runs directly when static login is requested or IAP is off. Otherwise the
        // subscription screen opens, with SectionFrontActivity passed as the caller extra.
        if (useStaticLogin || !useIntroPage) {
            // Login types are compared case-insensitively, and an empty type falls through to the
            // login dialog.
            if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano")) {
                MFFragmentActivity.leaveCalled = true;
                ((MFApp) getLifecycleActivity().getApplication()).doBrowserLogin(getLifecycleActivity(), new DefaultBrowserLoginListener());
            } else if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0")) {
                // The second argument to the network check is passed as true; without a connection
                // the method returns before leaveCalled is set or login starts.
                if (!NetworkHelper.isNetworkConnected(getLifecycleActivity(), true)) {
                    return true;
                }
                MFFragmentActivity.leaveCalled = true;
                ((MFApp) getLifecycleActivity().getApplication()).doAuth0Login(getLifecycleActivity(),
                        new DefaultAuth0LoginListener(), UserPrefs.isAuth0LoggedIn());
            } else {
                // The in-app dialog path does not set leaveCalled; only the two external login
                // flows do.
                new LoginDialogFragment().show(getLifecycleActivity().getSupportFragmentManager(), "LOGIN_DIALOG_FRAGMENT");
            }
        } else {
            Intent intent = new Intent(getLifecycleActivity(), SubscriptionActivity.class);
            intent.putExtra("CallerActivity", SectionFrontActivity.class);
            startActivity(intent);
        }
        return true;
    }
}
