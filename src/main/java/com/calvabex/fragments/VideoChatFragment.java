/*
 * Reads the section id from its arguments and resolves the video and chat URLs in onCreateView. It
 * plays the video with an ExoPlayer created lazily in playVideo, and shows the chat in a WebView
 * once a chat name is saved. The player lives from the first playVideo call until onDestroyView.
 * It is paused in onPause and resumed in onResume unless consent is still pending.
 * toggleFullScreen and onBackPressed are public for the host to call, and the fragment reports
 * full-screen changes back through VideoChatEventListener when the host activity implements it.
 */
package com.calvabex.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.PlayerView;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import org.json.JSONObject;

/**
 * The video chat section (type 16): a live video above a web chat. The category's "video_chat"
 * object (SectionTable video_chat_info) gives "video_url" (default: the section's url) and
 * "chat_url"; the chat opens with the user's chat name (UserPrefs CHAT_USER_NAME) as its "name"
 * parameter.
 */
public class VideoChatFragment extends Fragment {

    public interface VideoChatEventListener {
        void enterFullScreen();
        void exitFullScreen();
    }

    /**
     * Only the id is stored in the arguments; the section is looked up again on each view
     * creation.
     */
    private static final String ARG_SECTION_ID = "sectionId";

    private VideoChatEventListener videoChatEventListener = null;
    private View rootView;
    private PlayerView playerView;
    /**
     * Null until playVideo first runs, and null again after onDestroyView releases it.
     */
    private ExoPlayer player = null;
    private String videoUrl;
    private String chatUrl;
    /**
     * Starts false for each new fragment instance and is not kept in saved state.
     */
    private boolean isFullScreen = false;

    public static VideoChatFragment newInstance(SectionHandler.NewsSection section) {
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_ID, section.mSectionId);
        VideoChatFragment fragment = new VideoChatFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface still works; full-screen changes are then
        // not reported.
        if (context instanceof VideoChatEventListener) {
            videoChatEventListener = (VideoChatEventListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.video_chat_fragment, container, false);
        playerView = rootView.findViewById(R.id.videoChatPlayerView);

        int sectionId = requireArguments().getInt(ARG_SECTION_ID);
        SectionHandler.NewsSection section = SectionHandler.getSection(sectionId);
        // The section's own url is the fallback. It stays when video_chat_info is empty, cannot be
        // parsed or lacks "video_url".
        videoUrl = section != null ? section.mUrl : null;
        try {
            String videoChatInfo = new SectionTable().getVideoChatInfo(sectionId);
            if (!TextUtils.isEmpty(videoChatInfo)) {
                JSONObject info = new JSONObject(videoChatInfo);
                videoUrl = info.optString("video_url", videoUrl);
                // Without a "chat_url" key chatUrl stays null, and showChat then hides both the
                // name form and the chat.
                chatUrl = info.optString("chat_url", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        EditText etChatName = rootView.findViewById(R.id.videoChatName);
        rootView.findViewById(R.id.videoChatJoin).setOnClickListener(v -> {
            String chatName = etChatName.getText().toString().trim();
            // An empty or blank name is ignored, and the form stays visible.
            if (!TextUtils.isEmpty(chatName)) {
                UserPrefs.setChatUserName(chatName);
                showChat();
            }
        });
        // Shows the form or the chat at once; a name saved on an earlier visit loads the chat
        // without asking again.
        showChat();
        return rootView;
    }

    /**
     * Asks for a chat name first; once there is one, the chat page opens with it.
     */
    private void showChat() {
        String chatName = UserPrefs.getChatUserName();
        boolean hasChatName = !TextUtils.isEmpty(chatName);
        // The form shows only when a chat URL exists and no name is saved. In that case the web
        // view is hidden; once a name is saved, the two swap.
        rootView.findViewById(R.id.videoChatNameLayout).setVisibility(hasChatName || chatUrl == null ? View.GONE : View.VISIBLE);
        WebView webView = rootView.findViewById(R.id.videoChatWebView);
        webView.setVisibility(hasChatName && chatUrl != null ? View.VISIBLE : View.GONE);
        if (hasChatName && chatUrl != null) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.setWebViewClient(new WebViewClient());
            // Uri.Builder encodes the name and adds it to any existing query, so a name with a
            // space is sent with %20.
            webView.loadUrl(Uri.parse(chatUrl).buildUpon().appendQueryParameter("name", chatName).build().toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // While the consent sheet is pending the video waits; accepting it calls playVideo().
        if (!isUserConsentPending()) {
            playVideo();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing keeps the player and its position; the player is released only with the view.
        if (player != null) {
            player.pause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (player != null) {
            // Released and nulled so that the next view gets a new player from playVideo.
            player.release();
            player = null;
        }
        // Nulled so a later playVideo call returns early instead of using a view that is gone.
        playerView = null;
    }

    public void playVideo() {
        // Public, so it can be called when no view exists or no URL was found; nothing plays then.
        if (TextUtils.isEmpty(videoUrl) || playerView == null)
            return;
        // Built once per view; later calls, such as from each onResume, only resume playback.
        if (player == null) {
            player = new ExoPlayer.Builder(requireContext()).build();
            playerView.setPlayer(player);
            player.setMediaItem(MediaItem.fromUri(videoUrl));
            player.prepare();
        }
        player.play();
    }

    /**
     * Full screen shows the video alone, without the chat and the activity's header.
     */
    public void toggleFullScreen() {
        isFullScreen = !isFullScreen;
        rootView.findViewById(R.id.videoChatChatLayout).setVisibility(isFullScreen ? View.GONE : View.VISIBLE);
        ViewGroup.LayoutParams params = playerView.getLayoutParams();
        // Full screen stretches the player to its parent's height; leaving restores the fixed
        // videoChatPlayerHeight.
        params.height = isFullScreen ? ViewGroup.LayoutParams.MATCH_PARENT : getResources().getDimensionPixelSize(R.dimen.videoChatPlayerHeight);
        playerView.setLayoutParams(params);

        if (videoChatEventListener != null) {
            if (isFullScreen) {
                videoChatEventListener.enterFullScreen();
            } else {
                videoChatEventListener.exitFullScreen();
            }
        }
    }

    /**
     * Back leaves full screen first.
     */
    public boolean onBackPressed() {
        // Returns true when the press was used to leave full screen, and false when the host
        // should handle it.
        if (isFullScreen) {
            toggleFullScreen();
            return true;
        }
        return false;
    }

    /**
     * The same rule SectionFrontActivity uses to show the consent sheet.
     */
    private static boolean isUserConsentPending() {
        // Once consent is accepted nothing is pending, whatever the config says.
        if (UserPrefs.isUserConsentAccepted())
            return false;
        try {
            String userConsentScreen = AppConfig.getUserConsentScreen();
            // Pending only when the config holds a non-empty "user_consent_html". A config that
            // fails to parse counts as having no consent screen.
            return !TextUtils.isEmpty(userConsentScreen)
                    && !TextUtils.isEmpty(new JSONObject(userConsentScreen).optString("user_consent_html"));
        } catch (Exception e) {
            return false;
        }
    }
}
