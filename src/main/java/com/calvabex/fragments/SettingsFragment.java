/*
 * A settings screen that builds its view once and wires font size, refresh interval, video and
 * audio autoplay, login, subscription rows, help links and a feedback email to stored preferences.
 * Each control writes through to UserPrefs as the user changes it, and missing stored values are
 * first filled from app resources. Login state lives in mIsLoggedIn. It is set by initLoginState
 * and by the dialog, browser, Auth0 and activity-result callbacks, cleared by logout, and read by
 * login() to choose between logging in and logging out. The buy, restore and link subscription
 * rows are greyed or re-enabled by disableTextView and enableTextView as the login and
 * subscription flags change. onCreateView must run before the other UI methods, since they read
 * root_view.
 */
package com.calvabex.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.calvabex.activity.CreateAccountActivity;
import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.SubscriptionActivity;
import com.calvabex.activity.WebkitActivity;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.AnalyticsManager;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ProductsTable;
import com.calvabex.iap.IABConfig;
import com.calvabex.loginmanager.LoginManager;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.presenter.Auth0LoginListener;
import com.calvabex.presenter.BrowserLoginListener;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.io.File;

/**
 * Acts as its own listener for clicks, seek bar moves, text edits, focus changes and the login
 * callbacks of LoginManager, LoginDialogFragment and Auth0, so every control and login flow
 * reports back into the methods below.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener,
        LoginManager.LoginResponseListener, SeekBar.OnSeekBarChangeListener,
        TextWatcher, View.OnFocusChangeListener, LoginDialogFragment.LoginStatusListener, Auth0LoginListener {
    /**
     * getActivity returns null while the fragment is detached, and most callers call methods on
     * the result without checking, so those callers must run while the fragment is attached.
     */
    private androidx.fragment.app.FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    public static final String TAG = "SETTINGS_FRAGMENT";
    /**
     * Becomes true once a stored or completed login of any supported kind is seen. login() reads
     * it to choose between logout and starting a login flow, and onLoginResponseReceived skips its
     * work when it is already set.
     */
    private boolean mIsLoggedIn;
    /**
     * Request codes passed to startActivityForResult by sendEmail and checked in onActivityResult
     * to show the sent-email toast. The feedback code also selects the subject suffix and the
     * chooser title.
     */
    private final int REQ_CODE_SEND_FEEDBACK = 1;
    private final int REQ_CODE_SEND_REQUEST_SUPPORT = 2;
    /**
     * Refresh interval field in minutes, kept so onTextChanged can read its text and onClick can
     * use its window token to hide the keyboard.
     */
    private EditText etRefreshMinutes = null;
    /**
     * Inflated only once. onCreateView builds and wires the layout only while this is null, so
     * later calls return the same view tree with its listeners already attached.
     */
    private View root_view = null;
    private SeekBar seekBar = null;
    /**
     * Class taken from the CallerActivity extra of the hosting activity's intent in onCreateView.
     */
    private Class<?> mCallerActivity;
    private SettingsFragment mSettingsFragment = this;

    public SettingsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // App theme color, used below to tint the refresh field text and the autoplay checkboxes.
        int color = AppConfig.getAppColorScheme();

        // This guard limits view creation and listener wiring to a single pass for each fragment
        // instance.
        if (root_view == null) {
            root_view = inflater.inflate(R.layout.settings_fragment, container, false);
            etRefreshMinutes = root_view.findViewById(R.id.refrershCnt);
            seekBar = root_view.findViewById(R.id.seekBar);
            UIUtils.setAppColor(seekBar);
            UIUtils.setAppColor((ProgressBar) root_view.findViewById(android.R.id.progress));
            int defaultFontSize = UserPrefs.getFontSize();
            // A zero or negative value means no size has been saved, so the resource default is
            // stored and used instead.
            if (defaultFontSize <= 0) {
                defaultFontSize = getLifecycleActivity().getResources().getInteger(R.integer.defaultFont);
                UserPrefs.setFontSize(defaultFontSize);
            }
            // Maps the font size to seek bar steps of 20 starting at 80. A size of 120 gives (120
            // - 80) / 20 = 2, and 130 also gives 2 because of integer division. onProgressChanged
            // applies the inverse mapping.
            defaultFontSize = defaultFontSize - 80;
            int progress = defaultFontSize / 20;
            seekBar.setProgress(progress);
            // The listener is attached only after setProgress, so setting the initial position
            // does not write the size back.
            seekBar.setOnSeekBarChangeListener(this);
            int updateInterval = UserPrefs.getUpdateInterval();
            // Uses the same seeding rule as the font size: a non-positive saved interval is
            // replaced by the resource default, which is then stored.
            if (updateInterval <= 0) {
                updateInterval = getLifecycleActivity().getResources().getInteger(R.integer.updateInterval);
                UserPrefs.setUpdateInterval(updateInterval);
            }
            // The text is set before the watcher is added, so filling the field here does not
            // trigger onTextChanged and re-save the value.
            etRefreshMinutes.setText(updateInterval + "");
            etRefreshMinutes.addTextChangedListener(this);
            etRefreshMinutes.setOnFocusChangeListener(this);
            etRefreshMinutes.setTextColor(color);
            CheckBox chkAutoPlay = root_view.findViewById(R.id.chkAutoPlayVdo);
            chkAutoPlay.setButtonTintList(ColorStateList.valueOf(color));
            CheckBox chkAutoPlayMute = root_view.findViewById(R.id.chkAutoPlayMute);
            chkAutoPlayMute.setButtonTintList(ColorStateList.valueOf(color));
            // Video autoplay controls appear only when the build flag enables them. Otherwise the
            // whole autoPlaySettings group is hidden and no listeners are attached.
            if (getResources().getBoolean(R.bool.videoAutoPlay)) {
                boolean isAutoPlayHintShown = UserPrefs.isAutoPlayHintShown();
                boolean enableAutoPlay = UserPrefs.isAutoPlayEnabled();
                boolean autoPlayDefaultOn = getResources().getBoolean(R.bool.videoAutoPlayDefaultON);
                // Checked when the user has explicitly enabled autoplay, or when the opt-in hint
                // has never been shown and the build defaults autoplay on. Example: hint not
                // shown, default on and enabled false gives checked; hint shown and enabled false
                // gives unchecked.
                chkAutoPlay.setChecked((!isAutoPlayHintShown && autoPlayDefaultOn) || enableAutoPlay);
                // Any toggle records the choice in analytics and UserPrefs and marks the hint as
                // shown. After the first change, only the explicit enabled flag decides the
                // checked state.
                chkAutoPlay.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    FBAnalytics.setVideoAutoPlayProperty(isChecked ? "ON" : "OFF");
                    FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AutoPlayOptIn")
                            .add(FBAnalytics.Param.CHOICE, isChecked ? "ON" : "OFF")
                            .build());
                    UserPrefs.setAutoPlayEnabled(isChecked);
                    if (!UserPrefs.isAutoPlayHintShown()) {
                        UserPrefs.setAutoPlayHintShown(true);
                    }
                    root_view.findViewById(R.id.chkAutoPlayMute).setEnabled(isChecked);
                    // Turning autoplay off also clears mute in prefs and on screen. The line above
                    // disables the mute box at the same time, so mute cannot stay set while
                    // autoplay is off.
                    if (!isChecked) {
                        UserPrefs.setAutoPlayMute(0);
                        chkAutoPlayMute.setChecked(false);
                    }
                });
                // The stored mute value is compared with resource integers for unset, enabled and
                // disabled. An unset value falls back to the build's default mute choice before
                // the box is checked.
                int isAutoPlayMute = UserPrefs.isAutoPlayMute();
                if (isAutoPlayMute == getResources().getInteger(R.integer.unset)) {
                    if (getResources().getBoolean(R.bool.videoAutoPlayDefaultMute)) {
                        isAutoPlayMute = getResources().getInteger(R.integer.enabled);
                    } else {
                        isAutoPlayMute = getResources().getInteger(R.integer.disabled);
                    }
                }
                chkAutoPlayMute.setChecked(isAutoPlayMute == getResources().getInteger(R.integer.enabled));
                // Mute toggles report MUTE or ON as the autoplay property, then store the enabled
                // or disabled resource integer.
                chkAutoPlayMute.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    FBAnalytics.setVideoAutoPlayProperty(isChecked ? "MUTE" : "ON");
                    FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AutoPlayOptIn")
                            .add(FBAnalytics.Param.CHOICE, isChecked ? "MUTE" : "ON")
                            .build());
                    UserPrefs.setAutoPlayMute(getResources().getInteger(isChecked ? R.integer.enabled : R.integer.disabled));
                });
                // Sets the initial state: mute cannot be changed while autoplay starts unchecked.
                if (!chkAutoPlay.isChecked()) {
                    chkAutoPlayMute.setEnabled(false);
                }
            } else {
                root_view.findViewById(R.id.autoPlaySettings).setVisibility(View.GONE);
            }
            CheckBox chkAutoPlayAdo = root_view.findViewById(R.id.chkAutoPlayAdo);
            chkAutoPlayAdo.setButtonTintList(ColorStateList.valueOf(color));
            // Live audio autoplay controls are shown and wired to UserPrefs only when this build
            // flag is true.
            if (getResources().getBoolean(R.bool.enableAutoPlayRadioOnAppStart)) {
                root_view.findViewById(R.id.txtAutoPlayAdo).setVisibility(View.VISIBLE);
                root_view.findViewById(R.id.subtxtAutoPlayAdo).setVisibility(View.VISIBLE);
                chkAutoPlayAdo.setVisibility(View.VISIBLE);
                chkAutoPlayAdo.setChecked(UserPrefs.isLiveAudioAutoPlayEnabled());
                chkAutoPlayAdo.setOnCheckedChangeListener((buttonView, isChecked) -> UserPrefs.setLiveAudioAutoPlayEnabled(isChecked));
            }

            mCallerActivity = (Class<?>) getLifecycleActivity().getIntent().getSerializableExtra("CallerActivity");

            // Both calls run only during this single build pass. onResume re-checks the
            // subscription-dependent rows each time the fragment comes back to the foreground.
            setupUI();
            initLoginState();
            // The login button is wired here rather than through setupButton, so it gets the app
            // color as a plain text color instead of the color state list.
            Button login = root_view.findViewById(R.id.login);
            login.setOnClickListener(this);
            login.setTextColor(AppConfig.getAppColorScheme());
            setupButton(root_view.findViewById(R.id.feedback));
            setupButton(root_view.findViewById(R.id.terms));
            setupButton(root_view.findViewById(R.id.privacyPolicy));
            setupButton(root_view.findViewById(R.id.credits));
            setupButton(root_view.findViewById(R.id.pushNotification));
            setupButton(root_view.findViewById(R.id.loginHelp));
            setupButton(root_view.findViewById(R.id.faq));
            setupButton(root_view.findViewById(R.id.buySubButton));
            setupButton(root_view.findViewById(R.id.restoreSubButton));
            setupButton(root_view.findViewById(R.id.linkSubToAccButton));

            // The do-not-sell row is shown and wired only when CCPA is enabled. onClick checks the
            // same flag again before acting.
            if (AppConfig.isCCPAEnabled()) {
                View dntSellAdapterItemView = root_view.findViewById(R.id.dontSellMyInfo);
                dntSellAdapterItemView.setVisibility(View.VISIBLE);
                setupButton(dntSellAdapterItemView);
            }
        }
        return root_view;
    }

    /**
     * Shared wiring for tappable rows: clicks go to this fragment's onClick, and UIUtils applies
     * the app color state list.
     */
    private void setupButton(final View button) {
        button.setOnClickListener(this);
        UIUtils.setAppColorStateList(button);
    }

    /**
     * Re-evaluates the subscription rows on every resume, so changes to the subscription flags
     * made while another screen was on top are shown when the user returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        boolean isNoLoginApp = getResources().getBoolean(R.bool.noLogin);
        if (isNoLoginApp) {
            root_view.findViewById(R.id.linkSubToAccButton).setVisibility(View.GONE);
        }
        // With a free-content subscription, buy and restore are greyed and the login area is
        // hidden.
        if (UserPrefs.isSubscribedToFreeContent()) {
            disableTextView(root_view.findViewById(R.id.buySubButton));
            disableTextView(root_view.findViewById(R.id.restoreSubButton));
            root_view.findViewById(R.id.loginLayout).setVisibility(View.GONE);
            // Linking is offered only when a primary Google account exists and is not already the
            // linked one. Example: device account present and none linked gives enabled; device
            // account equal to the linked one gives disabled; no device account clears the stored
            // link and disables the row.
            if (!isNoLoginApp) {
                String googleAccount = Utils.getPrimaryGoogleAccount(getLifecycleActivity());
                String linkedGoogleAccount = UserPrefs.getLinkedGoogleAccount();
                if (TextUtils.isEmpty(googleAccount)) {
                    UserPrefs.setLinkedGoogleAccount(null);
                    disableTextView(root_view.findViewById(R.id.linkSubToAccButton));
                } else if (TextUtils.isEmpty(linkedGoogleAccount)) {
                    enableTextView(root_view.findViewById(R.id.linkSubToAccButton));
                } else {
                    if ((googleAccount).equals(linkedGoogleAccount)) {
                        disableTextView(root_view.findViewById(R.id.linkSubToAccButton));
                    } else {
                        enableTextView(root_view.findViewById(R.id.linkSubToAccButton));
                    }
                }
            }
        } else {
            // Without the subscription, linking is greyed. For no-login apps nothing is done here
            // because the row was already hidden above.
            if (!isNoLoginApp) {
                disableTextView(root_view.findViewById(R.id.linkSubToAccButton));
            }
        }
    }

    /**
     * Hides each row whose target is not configured and sets the starting enabled state of the
     * subscription rows. Any exception is caught and printed, which leaves the remaining steps of
     * this method undone.
     */
    public void setupUI() {
        try {
            if (Utils.isAboutTextAvailable(getLifecycleActivity())) {
                TextView aboutBtn = root_view.findViewById(R.id.aboutApp);
                aboutBtn.setText("About " + AppConfig.getPaperName());
                setupButton(aboutBtn);
            } else {
                root_view.findViewById(R.id.aboutApp).setVisibility(View.GONE);
            }

            String feedBackEmail = AppConfig.getFeedbackEmail();
            // A null or empty feedback address hides the feedback row, so sendEmail is reached
            // only when a recipient is configured.
            if (feedBackEmail == null || feedBackEmail.length() == 0) {
                root_view.findViewById(R.id.feedback).setVisibility(View.GONE);
            }

            String terms = AppConfig.getTermsConditionsUrl();
            if (terms == null || terms.length() == 0) {
                root_view.findViewById(R.id.terms).setVisibility(View.GONE);
            }

            String privacyPolicy = AppConfig.getPrivacyPolicyUrl();
            if (privacyPolicy == null || privacyPolicy.length() == 0) {
                root_view.findViewById(R.id.privacyPolicy).setVisibility(View.GONE);
            }

            String loginHelp = AppConfig.getLoginHelpUrl();
            if (loginHelp == null || loginHelp.length() == 0) {
                root_view.findViewById(R.id.loginHelp).setVisibility(View.GONE);
            }

            String faq = AppConfig.getFaqUrl();
            if (faq == null || faq.length() == 0) {
                root_view.findViewById(R.id.faq).setVisibility(View.GONE);
            }

            // Without in-app purchase support, the whole subscription section, its header and its
            // divider are removed.
            if (!IABConfig.useIAP(getLifecycleActivity())) {
                root_view.findViewById(R.id.subItemsLayout).setVisibility(View.GONE);
                root_view.findViewById(R.id.subsText).setVisibility(View.GONE);
                root_view.findViewById(R.id.dividerSubscription).setVisibility(View.GONE);
            }
            // Restore and buy are exclusive: a pending restore greys buy, and otherwise restore is
            // greyed.
            if (UserPrefs.isRestoreSubscription()) {
                disableTextView(root_view.findViewById(R.id.buySubButton));
            } else {
                disableTextView(root_view.findViewById(R.id.restoreSubButton));
            }
            // Subscribers cannot buy again and non-subscribers cannot link, so exactly one of buy
            // or link is greyed here.
            if (UserPrefs.isSubscribedToFreeContent()) {
                disableTextView(root_view.findViewById(R.id.buySubButton));
            } else {
                disableTextView(root_view.findViewById(R.id.linkSubToAccButton));
            }
            // A non-empty pushSystem string shows the notification settings row with its section
            // header and divider. An empty string hides all three.
            if (getString(R.string.pushSystem).length() > 0) {
                root_view.findViewById(R.id.pushNotification).setVisibility(View.VISIBLE);
                root_view.findViewById(R.id.applicationSettings).setVisibility(View.VISIBLE);
                root_view.findViewById(R.id.dividerApp).setVisibility(View.VISIBLE);
            } else {
                root_view.findViewById(R.id.pushNotification).setVisibility(View.GONE);
                root_view.findViewById(R.id.applicationSettings).setVisibility(View.GONE);
                root_view.findViewById(R.id.dividerApp).setVisibility(View.GONE);
            }
            // Falls back to the appName string resource when Utils returns an empty or null name.
            String appName = Utils.getAppName(getLifecycleActivity());
            if (TextUtils.isEmpty(appName)) {
                ((TextView) root_view.findViewById(R.id.appName)).setText(getResources().getString(R.string.appName));
            } else {
                ((TextView) root_view.findViewById(R.id.appName)).setText(appName);
            }
            ((TextView) root_view.findViewById(R.id.versionNo)).setText("Version " + getResources().getString(R.string.appVersionString));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the login area only for apps that have login, a usable login URL and no free-content
     * subscription, then fills it from whichever stored login is present.
     */
    public void initLoginState() {
        boolean isNoLoginApp = getResources().getBoolean(R.bool.noLogin);
        if (isNoLoginApp) {
            root_view.findViewById(R.id.linkSubToAccButton).setVisibility(View.GONE);
        }
        String loginUrl = AppConfig.getLoginUrl();
        // When no login URL is configured, piano login falls back to the authentication URL and
        // auth0 to the authorization URL. Other types keep the empty value and so hide the login
        // area.
        if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano") && TextUtils.isEmpty(loginUrl)) {
            loginUrl = AppConfig.getAuthenticationUrl();
        } else if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0") && TextUtils.isEmpty(loginUrl)) {
            loginUrl = AppConfig.getAuthorizationUrl();
        }
        if (!isNoLoginApp && !TextUtils.isEmpty(loginUrl) && !UserPrefs.isSubscribedToFreeContent()) {
            root_view.findViewById(R.id.loginLayout).setVisibility(View.VISIBLE);

            Button loginButton = root_view.findViewById(R.id.login);
            String userName = null;
            // The first matching source wins: the stored login name, then the authorisation user,
            // then the Auth0 user name. This method only ever sets mIsLoggedIn to true; clearing
            // it is left to logout.
            if (UserPrefs.isLoggedIn()) {
                mIsLoggedIn = true;
                userName = UserPrefs.getLoginName();
            } else if (UserPrefs.getAuthorisation()) {
                mIsLoggedIn = true;
                userName = UserPrefs.getUser();
            } else if (UserPrefs.isAuth0LoggedIn()) {
                mIsLoggedIn = true;
                userName = UserPrefs.getAuth0UserName();
            }
            // While logged in, all three subscription rows are greyed and the button switches to
            // Log Out.
            if (mIsLoggedIn) {
                ((TextView) root_view.findViewById(R.id.loginPrompt)).setText("Logged in as: " + userName);
                loginButton.setText("Log Out");
                disableTextView(root_view.findViewById(R.id.buySubButton));
                disableTextView(root_view.findViewById(R.id.restoreSubButton));
                disableTextView(root_view.findViewById(R.id.linkSubToAccButton));
            } else {
                ((TextView) root_view.findViewById(R.id.loginPrompt)).setText(R.string.settings_login_prompt);
            }
        } else {
            root_view.findViewById(R.id.loginLayout).setVisibility(View.GONE);
        }
    }

    /**
     * The flag is passed straight to setEnabled for the user name, password and login views. The
     * change is posted to the UI thread so this can be called from callbacks on other threads.
     */
    public void enableUI(final boolean bLock) {
        getLifecycleActivity().runOnUiThread(() -> {
            root_view.findViewById(R.id.userName).setEnabled(bLock);
            root_view.findViewById(R.id.password).setEnabled(bLock);
            root_view.findViewById(R.id.login).setEnabled(bLock);
        });
    }

    /**
     * Returns early when NetworkHelper reports no connection. Otherwise mIsLoggedIn chooses
     * logout, or a login flow picked by the AppConfig login type.
     */
    public void login() {
        if (!NetworkHelper.isNetworkConnected(getLifecycleActivity(), true)) {
            return;
        }
        if (mIsLoggedIn) {
            AnalyticsManager.setUserSubscriberStatus(0);
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings")
                    .add(FBAnalytics.Param.SETTINGS_ITEM, "Logout")
                    .build());
            logout();
        } else {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings")
                    .add(FBAnalytics.Param.SETTINGS_ITEM, "Login")
                    .build());
            // The whiz type and any unrecognised type both open LoginDialogFragment, whose result
            // arrives through onLoginStatusChanged. Piano uses a browser login, and auth0 uses the
            // Auth0 flow that reports to onLoginSuccess or onLoginFailure.
            if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("whiz")) {
                LoginDialogFragment loginDialogFragment = new LoginDialogFragment();
                loginDialogFragment.setLoginStatusListener(this);
                loginDialogFragment.show(getLifecycleActivity().getSupportFragmentManager(), "LOGIN_DIALOG_FRAGMENT");
            } else if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano")) {
                // The spinner is shown before the browser login starts. Only the success callback
                // below hides it again.
                MFFragmentActivity.leaveCalled = true;
                root_view.findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
                ((MFApp) getLifecycleActivity().getApplication()).doBrowserLogin(getLifecycleActivity(),
                        new BrowserLoginListener() {
                            @Override
                            public void onLoginSuccess() {
                                // The UI update is posted to the main thread, and the name shown
                                // is whatever UserPrefs.getUser holds when the callback runs.
                                getLifecycleActivity().runOnUiThread(() -> {
                                    ((TextView) root_view.findViewById(R.id.loginPrompt)).setText("Logged in as: " + UserPrefs.getUser());
                                    root_view.findViewById(android.R.id.progress).setVisibility(View.GONE);
                                    ((Button) root_view.findViewById(R.id.login)).setText("Log Out");
                                    mIsLoggedIn = true;
                                });
                            }
                        });
            } else if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0")) {
                root_view.findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
                ((MFApp) getLifecycleActivity().getApplication()).doAuth0Login(getLifecycleActivity(), this, false);
            } else {
                LoginDialogFragment loginDialogFragment = new LoginDialogFragment();
                loginDialogFragment.setLoginStatusListener(this);
                loginDialogFragment.show(getLifecycleActivity().getSupportFragmentManager(), "LOGIN_DIALOG_FRAGMENT");
            }
        }
    }

    /**
     * Clears the login flag and password first. It then hands off to Auth0 logout when Auth0 is
     * the type and logged in, or wipes the stored tokens, user, expiry and product code for
     * authorisation logins, before resetting the UI. Any exception stops the remaining steps and
     * is printed.
     */
    private void logout() {
        try {
            UserPrefs.setLoggedIn(false);
            UserPrefs.setPassword("");
            if (!TextUtils.isEmpty(AppConfig.getLoginType())
                    && AppConfig.getLoginType().equalsIgnoreCase("auth0")
                    && UserPrefs.isAuth0LoggedIn()) {
                ((MFApp) getLifecycleActivity().getApplication()).doAuth0Logout(getLifecycleActivity(), this);
            } else if (UserPrefs.getAuthorisation()) {
                UserPrefs.setAuthorisation(false);
                UserPrefs.setAccessToken("");
                UserPrefs.setAccessTokenExpiry("");
                UserPrefs.setRefreshToken("");
                UserPrefs.setUser("");
                UserPrefs.setExpiryDate("");
                UserPrefs.setProductCode("");
            }
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Logout");
            FBAnalytics.setLoggedInProperty(false);
            ((MFFragmentActivity) getLifecycleActivity()).showToast("Logged out.");
            ((Button) root_view.findViewById(R.id.login)).setText(R.string.login);
            // Re-enables whichever subscription action now applies: buy when neither subscribed
            // nor restore-pending, link when subscribed, and restore when a restore is pending.
            if (!UserPrefs.isSubscribedToFreeContent() && !UserPrefs.isRestoreSubscription()) {
                enableTextView(root_view.findViewById(R.id.buySubButton));
            } else if (UserPrefs.isSubscribedToFreeContent()) {
                enableTextView(root_view.findViewById(R.id.linkSubToAccButton));
            } else if (UserPrefs.isRestoreSubscription()) {
                enableTextView(root_view.findViewById(R.id.restoreSubButton));
            }
            ((TextView) root_view.findViewById(R.id.loginPrompt)).setText(R.string.settings_login_prompt);
            // The flag is cleared only after the UI reset. Stored product rows are then deleted,
            // and Android Auto data is fetched again from the configured URL.
            mIsLoggedIn = false;
            new ProductsTable().deleteAll();
            Utils.fetchAndroidAutoData(AppConfig.getAndroidAutoUrl());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the soft keyboard before any action, using the refresh field's window token, then
     * dispatches on the clicked view's id.
     */
    @Override
    public void onClick(final View v) {
        InputMethodManager imm = (InputMethodManager)
                getLifecycleActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etRefreshMinutes.getWindowToken(), 0);
        int id = v.getId();

        if (id == R.id.login) {
            login();
        } else if (id == R.id.aboutApp) {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings")
                    .add(FBAnalytics.Param.SETTINGS_ITEM, "About App")
                    .build());
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "About App");
            // On phones, AboutFragment is added to sfListFragmentContainer and pushed onto the
            // back stack. Other devices show AboutDialogFragment instead.
            if (MFApp.isPhone()) {
                getLifecycleActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_middle_to_right,
                                0, R.anim.slide_middle_to_left)
                        .addToBackStack("ABOUT_PAGE_FRAGMENT")
                        .add(R.id.sfListFragmentContainer, new AboutFragment(), "ABOUT_PAGE_FRAGMENT").commit();
            } else {
                AboutDialogFragment aboutDialogFragment = new AboutDialogFragment();
                aboutDialogFragment.show(getLifecycleActivity().getSupportFragmentManager(), "ABOUT_DIALOG_FRAGMENT");
            }
        } else if (id == R.id.feedback) {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings")
                    .add(FBAnalytics.Param.SETTINGS_ITEM, "Feedback")
                    .build());
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Feedback");
            sendFeedback();
        } else if (id == R.id.terms) {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings")
                    .add(FBAnalytics.Param.SETTINGS_ITEM, "Terms and Conditions")
                    .build());
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Terms and Conditions");
            loadURL(AppConfig.getTermsConditionsUrl(), "Terms & Conditions");
        } else if (id == R.id.privacyPolicy) {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings")
                    .add(FBAnalytics.Param.SETTINGS_ITEM, "Privacy Policy")
                    .build());
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Privacy Policy");
            loadURL(AppConfig.getPrivacyPolicyUrl(), "Privacy Policy");
        } else if (id == R.id.credits) {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings")
                    .add(FBAnalytics.Param.SETTINGS_ITEM, "Credits")
                    .build());
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Credits");
            Utils.launchUrlInWebkit(getLifecycleActivity(), "/nativeapp/credits",
                    "Licenses", "Settings");
        } else if (id == R.id.pushNotification) {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings")
                    .add(FBAnalytics.Param.SETTINGS_ITEM, "Notification Settings")
                    .build());
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Notifications");
            getLifecycleActivity().getSupportFragmentManager().beginTransaction()
                    .addToBackStack("NOTIFICATION_SETTINGS_FRAGMENT")
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_middle_to_right,
                            0, R.anim.slide_middle_to_left)
                    .add(R.id.fragment_container, new NotificationSettingsFragment(), "NOTIFICATION_SETTINGS_FRAGMENT")
                    .commit();
        } else if (id == R.id.loginHelp) {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings")
                    .add(FBAnalytics.Param.SETTINGS_ITEM, "Login Help")
                    .build());
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Login Help");
            loadURL(AppConfig.getLoginHelpUrl(), "Login Help");
        } else if (id == R.id.faq) {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings")
                    .add(FBAnalytics.Param.SETTINGS_ITEM, "FAQ")
                    .build());
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "FAQ");
            loadURL(AppConfig.getFaqUrl(), "Frequently Asked Questions");
        } else if (id == R.id.forgotPassword) {
            // forgotPassword is not among the rows wired to this listener in onCreateView, so this
            // branch runs only for a view that has this fragment set as its click listener.
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings")
                    .add(FBAnalytics.Param.SETTINGS_ITEM, "Forgot Password")
                    .build());
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Forgot Password");
            loadURL(AppConfig.getForgotPasswordUrl(), "Forgot Password");
        } else if (id == R.id.buySubButton) {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings")
                    .add(FBAnalytics.Param.SETTINGS_ITEM, "Buy Subscription")
                    .build());
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Buy Subscription");
            // Passes the hosting activity class under the same CallerActivity key that
            // onCreateView reads from its own intent.
            Intent intent = new Intent(getLifecycleActivity(), SubscriptionActivity.class);
            intent.putExtra("CallerActivity", getLifecycleActivity().getClass());
            startActivity(intent);
        } else if (id == R.id.restoreSubButton) {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings")
                    .add(FBAnalytics.Param.SETTINGS_ITEM, "Restore Subscription")
                    .build());
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Restore Subscription");
            restoreSubscription();
        } else if (id == R.id.linkSubToAccButton) {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings")
                    .add(FBAnalytics.Param.SETTINGS_ITEM, "Link Subscription")
                    .build());
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Link Subscription");
            startActivity(new Intent(getLifecycleActivity(), CreateAccountActivity.class));
        } else if (id == R.id.dontSellMyInfo && AppConfig.isCCPAEnabled()) {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings")
                    .add(FBAnalytics.Param.SETTINGS_ITEM, "DNS")
                    .build());
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "DNS");
            getLifecycleActivity().getSupportFragmentManager().beginTransaction()
                    .addToBackStack("PRIVACY_SETTINGS_FRAGMENT")
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_middle_to_right, 0, R.anim.slide_middle_to_left)
                    .add(R.id.fragment_container, new PrivacySettingsFragment(), "PRIVACY_SETTINGS_FRAGMENT").commit();
        }
    }

    /**
     * Shows a progress dialog, then after 2000 ms shows a result dialog through Utils.showDialog.
     * The runnable given to that call sets the subscription flags, updates the rows and dismisses
     * the progress dialog; nothing else dismisses it.
     */
    private void restoreSubscription() {
        final ProgressDialog progressDialog = new ProgressDialog(getLifecycleActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
        progressDialog.setMessage("Restoring your subscriptions on this device...");
        progressDialog.setTitle("Restore");
        progressDialog.show();
        root_view.findViewById(R.id.restoreSubButton).postDelayed(() -> {
            final Runnable runnable = () -> {
                // Marks free content as subscribed and clears the restore flag, so later setupUI
                // and onResume passes treat the user as a subscriber.
                UserPrefs.setSubscribedToFreeContent(true);
                UserPrefs.setRestoreSubscription(false);
                Analytics.logEvent("Settings", "Selection", "Restore Subscription");
                WhizGoogleAnalytics.logEvent("Settings", "Selection", "Restore Subscription");
                // View changes are posted to the UI thread because the thread that runs this
                // runnable is chosen inside Utils.showDialog.
                getLifecycleActivity().runOnUiThread(() -> {
                    disableTextView(root_view.findViewById(R.id.restoreSubButton));
                    disableTextView(root_view.findViewById(R.id.buySubButton));
                    // No-login apps keep the link row hidden; otherwise linking becomes available.
                    if (getResources().getBoolean(R.bool.noLogin)) {
                        root_view.findViewById(R.id.linkSubToAccButton).setVisibility(View.GONE);
                    } else {
                        enableTextView(root_view.findViewById(R.id.linkSubToAccButton));
                    }
                    root_view.findViewById(R.id.loginLayout).setVisibility(View.GONE);
                    progressDialog.dismiss();
                });
            };
            Utils.showDialog(getLifecycleActivity(), Utils.getAppName(getLifecycleActivity()),
                    "Subscription Restored Successfully", null, "Ok", null, runnable);
        }, 2000);
    }

    /**
     * RESULT_OK for either email request code shows a sent toast. A WebkitActivity success code is
     * treated as a completed web login and updates the login row and flag.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQ_CODE_SEND_FEEDBACK || requestCode == REQ_CODE_SEND_REQUEST_SUPPORT) {
                ((MFFragmentActivity) getLifecycleActivity()).showToast("Successfully sent the email.");
            }
        } else if (resultCode == WebkitActivity.RESULT_CODE_SUCCESS) {
            ((TextView) root_view.findViewById(R.id.loginPrompt)).setText("Logged in as: " + UserPrefs.getUser());
            ((Button) root_view.findViewById(R.id.login)).setText("Log Out");
            ((MFFragmentActivity) getLifecycleActivity()).showToast("Login successful.");
            mIsLoggedIn = true;
        }
    }

    /**
     * Computes free space on the data partition in whole megabytes as available blocks times block
     * size, divided by 1048576. Example: 500000 blocks of 4096 bytes is 2048000000 bytes, which
     * gives 1953 MB. Any error returns an empty string, so the email body simply leaves out the
     * line.
     */
    private String getMemoryInfo() {
        StringBuilder memoryInfo = new StringBuilder();
        try {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            long availableMemInMegabytes = (availableBlocks * blockSize) / (1024 * 1024);
            memoryInfo.append("\n\nAvailable Memory - ").append(availableMemInMegabytes).append("MB\n");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        return memoryInfo.toString();
    }

    /**
     * Fetches the Firebase Analytics app instance id and then the Firebase Installations id, one
     * after the other. A failed task leaves NOT FOUND in place. sendEmail runs only after both
     * tasks have completed.
     */
    private void sendFeedback() {
        FirebaseAnalytics.getInstance(MFApp.getContext()).getAppInstanceId().addOnCompleteListener(task -> {
            String faid = "NOT FOUND";
            if (task.isSuccessful()) {
                faid = task.getResult();
            }
            final String finalFaid = faid;

            FirebaseInstallations firebaseInstallations = FirebaseInstallations.getInstance();
            firebaseInstallations.getId().addOnCompleteListener(task1 -> {
                String fiid = "NOT FOUND";
                if (task1.isSuccessful()) {
                    fiid = task1.getResult();
                }
                sendEmail(finalFaid, fiid, REQ_CODE_SEND_FEEDBACK);
            });
        });
    }

    /**
     * Builds a body with blank space for the user's text above a marker line, followed by app
     * version, device and OS details and free storage. Each push or analytics id is appended only
     * when non-empty, while the two Firebase ids are always included.
     */
    private void sendEmail(String aid, String iid, int actionCode) {
        String pushToken = UserPrefs.getPushToken();
        pushToken = !TextUtils.isEmpty(pushToken) ? "\n\nTokenFB: " + pushToken + "\n" : "";
        Log.d(TAG, "PushToken: " + pushToken);
        String registrationId = UserPrefs.getUAChannelID();
        registrationId = !TextUtils.isEmpty(registrationId) ? "\n\nTokenUA: " + registrationId + "\n" : "";
        String signalToken = UserPrefs.getOneSignalPushUserId();
        signalToken = !TextUtils.isEmpty(signalToken) ? "\n\nTokenOSP: " + signalToken + "\n" : "";
        aid = "\n\nFAID: " + aid;
        iid = "\n\nFIID: " + iid;
        String analyticsId = WhizGoogleAnalytics.getClientId();
        analyticsId = !TextUtils.isEmpty(analyticsId) ? "\n\nGoogle Analytics Id:\n" + analyticsId : "";
        String emailBody = "\n\n\n\n\n<< Write feedback above this line >>\n\n"
                + "<< App information below. Do not modify >>\n\n" + "*Technical Information*"
                + "\n\n" + "App Version# " + getString(R.string.appVersionString) + " ("
                + Utils.getAppVersionCode(getContext()) + ")" + "\n\n" + "Phone Model " + Build.MANUFACTURER
                + " (" + Build.MODEL + ")" + "\n\n" + "OS v " + Build.VERSION.RELEASE
                + " (" + Build.DISPLAY + ");" + getMemoryInfo() + pushToken + registrationId + signalToken + aid + iid + analyticsId;
        // The feedback code gives the Feedback suffix; any other code gives Support Request.
        String actionStr = actionCode == REQ_CODE_SEND_FEEDBACK ? " Feedback" : " Support Request";
        boolean startFailed = false;
        try {
            Intent emailIntent = Utils.findEmailIntent(AppConfig.getFeedbackEmail(),
                    Utils.getAppName(getLifecycleActivity()) + actionStr, emailBody);
            // Utils.findEmailIntent is tried first. A null result, an ActivityNotFoundException or
            // any other exception falls through to a generic ACTION_SEND chooser with the same
            // recipient, subject and body.
            if (emailIntent != null) {
                startActivityForResult(emailIntent, actionCode);
            } else {
                startFailed = true;
            }
        } catch (ActivityNotFoundException ex) {
            startFailed = true;
        } catch (Exception e) {
            startFailed = true;
            e.printStackTrace();
        }
        if (startFailed) {
            Intent Email = new Intent(Intent.ACTION_SEND);
            Email.putExtra(Intent.EXTRA_EMAIL, new String[]{AppConfig.getFeedbackEmail()});
            Email.putExtra(Intent.EXTRA_SUBJECT, Utils.getAppName(getLifecycleActivity()) + actionStr);
            Email.putExtra(Intent.EXTRA_TEXT, emailBody);
            // The message/rfc822 type asks the chooser for apps that handle email messages.
            Email.setType("message/rfc822");
            try {
                startActivityForResult(Intent.createChooser(Email,
                        actionCode == REQ_CODE_SEND_FEEDBACK ? "Submit Feedback" : "Request Support"),
                        actionCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Launch errors are printed rather than thrown, so a bad URL leaves the settings screen as it
     * is.
     */
    private void loadURL(String url, String titleBarText) {
        try {
            Utils.launchUrl(getLifecycleActivity(), url, titleBarText, "Settings");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Greying changes the text color, enabled state and clickable state together. enableTextView
     * reverses all three and uses black text.
     */
    private void disableTextView(TextView textView) {
        textView.setTextColor(Color.GRAY);
        textView.setEnabled(false);
        textView.setClickable(false);
    }

    private void enableTextView(TextView textView) {
        textView.setTextColor(Color.BLACK);
        textView.setEnabled(true);
        textView.setClickable(true);
    }

    /**
     * Acts only while not already logged in. On success it stores the login, copies the name and
     * password from the userName and password fields, and updates the UI on the main thread. On
     * failure it shows the message, or a default message when the message is null.
     */
    @Override
    public void onLoginResponseReceived(boolean bSuccess, final String strMessage,
                                        boolean displaySuccessDlg,
                                        boolean isSubscriptionDetailsDownloaded) {
        try {

            if (bSuccess) {
                if (!mIsLoggedIn) {
                    mIsLoggedIn = true;
                    UserPrefs.setLoggedIn(true);
                    AnalyticsManager.setUserSubscriberStatus(1);
                    // The field values are read when the callback runs, so they must still hold
                    // what the user submitted.
                    String userName = ((EditText) root_view.findViewById(R.id.userName)).getText().toString();
                    String password = ((EditText) root_view.findViewById(R.id.password)).getText().toString();
                    UserPrefs.setLoginName(userName);
                    FBAnalytics.setLoggedInProperty(true);
                    UserPrefs.setPassword(password);
                    getLifecycleActivity().runOnUiThread(() -> {
                        ((TextView) root_view.findViewById(R.id.loginPrompt)).setText("Logged in as: " + userName);
                        root_view.findViewById(R.id.userNameLayout).setVisibility(View.GONE);
                        root_view.findViewById(R.id.passwordLayout).setVisibility(View.GONE);
                        root_view.findViewById(R.id.forgotPassword).setVisibility(View.GONE);
                        ((Button) root_view.findViewById(R.id.login)).setText("Log Out");
                        WhizGoogleAnalytics.logEvent("Settings", "Selection", "Login");
                        disableTextView(root_view.findViewById(R.id.buySubButton));
                        disableTextView(root_view.findViewById(R.id.restoreSubButton));
                        disableTextView(root_view.findViewById(R.id.linkSubToAccButton));
                        ((MFFragmentActivity) getLifecycleActivity()).showToast("Login successful.");
                    });
                }
            } else {
                if (!mIsLoggedIn) {
                    getLifecycleActivity().runOnUiThread(() -> {
                        String failureMsg = strMessage;
                        if (failureMsg == null) {
                            failureMsg = "Incorrect username/password. Please try again.";
                        }
                        Toast.makeText(getLifecycleActivity(), failureMsg, Toast.LENGTH_LONG).show();
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block re-enables the inputs after a failure, or after a success once
            // subscription details are downloaded. A success without those details leaves the
            // inputs as they were.
            if (!bSuccess || isSubscriptionDetailsDownloaded) {
                enableUI(true);
            }
        }
    }

    /**
     * Only user drags (b true) are saved, using the inverse of the mapping in onCreateView: step 3
     * gives 3 * 20 + 80 = 140.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
        if (seekBar != null && b) {
            try {
                FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings")
                        .add(FBAnalytics.Param.SETTINGS_ITEM, "Font Size")
                        .build());
            } catch (Exception e) {
                e.printStackTrace();
            }
            int fontSize = (progress * 20) + 80;
            UserPrefs.setFontSize(fontSize);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    /**
     * Saves the interval on every edit that leaves the field non-empty, so clearing the field
     * keeps the last saved value. Integer.parseInt needs plain decimal digits that fit in an int.
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        if (etRefreshMinutes != null) {
            String textValue = etRefreshMinutes.getText().toString();
            if (!TextUtils.isEmpty(textValue)) {
                try {
                    FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings")
                            .add(FBAnalytics.Param.SETTINGS_ITEM, "Refresh Interval")
                            .build());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                UserPrefs.setUpdateInterval(Integer.parseInt(textValue));
            }
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    /**
     * Hides the keyboard when an EditText loses focus; gaining focus is left to the system.
     */
    @Override
    public void onFocusChange(View view, boolean b) {
        if (!b && (view instanceof EditText)) {
            InputMethodManager imm = (InputMethodManager)
                    getLifecycleActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Dialog login results re-run initLoginState on the UI thread, whatever the result flag.
     */
    @Override
    public void onLoginStatusChanged(boolean loginResult) {
        getLifecycleActivity().runOnUiThread(this::initLoginState);
    }

    /**
     * Auth0 success shows the stored Auth0 user name, hides the spinner shown by login and sets
     * the button to Log Out. It runs on the calling thread without posting to the UI thread.
     */
    @Override
    public void onLoginSuccess() {
        ((TextView) root_view.findViewById(R.id.loginPrompt)).setText("Logged in as: " + UserPrefs.getAuth0UserName());
        root_view.findViewById(android.R.id.progress).setVisibility(View.GONE);
        ((Button) root_view.findViewById(R.id.login)).setText("Log Out");
        mIsLoggedIn = true;
    }

    /**
     * Failure and both logout callbacks only hide the progress spinner. Login state and button
     * text stay as they were.
     */
    @Override
    public void onLoginFailure() {
        root_view.findViewById(android.R.id.progress).setVisibility(View.GONE);
    }

    @Override
    public void onLogoutSuccess() {
        root_view.findViewById(android.R.id.progress).setVisibility(View.GONE);
    }

    @Override
    public void onLogoutFailure() {
        root_view.findViewById(android.R.id.progress).setVisibility(View.GONE);
    }
}
