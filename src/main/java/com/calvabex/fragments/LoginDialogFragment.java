/*
 * Presents a login/logout form in a dialog that fills the screen on phones and uses fixed
 * dimension resources elsewhere. onCreateView inflates the form, then setupUI attaches clicks and
 * theme color. initLoginScreen then reads stored preferences to decide whether the credential
 * fields are wired and whether the form shows fields or a log-out button. Tapping the button or
 * the keyboard's done action calls login. When mIsLoggedIn is set, login logs out locally;
 * otherwise it validates input on a background thread and hands the credentials to the login
 * manager. The manager's callback, onLoginResponseReceived, either stores the session and closes
 * the dialog or re-enables the form with an error toast.
 */
package com.calvabex.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.analytics.AnalyticsManager;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ProductsTable;
import com.calvabex.loginmanager.LoginManager;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

public class LoginDialogFragment extends DialogFragment implements View.OnClickListener,
        TextView.OnEditorActionListener, LoginManager.LoginResponseListener {
    private androidx.fragment.app.FragmentActivity getLifecycleActivity() {
        return getActivity();
    }


    public static final String TAG = "LOGIN_DIALOG_FRAGMENT";
    private View mParentView = null;
    /**
     * Cached login state. It is set from preferences in initLoginScreen, set true on a successful
     * response, and cleared by logout. login() branches on it.
     */
    private boolean mIsLoggedIn;
    /**
     * Notified from closeDialog. The value is true only after a successful login whose
     * subscription details were downloaded, and false for the back control.
     */
    private LoginStatusListener mLoginStatusListener;

    public void setLoginStatusListener(LoginStatusListener listener) {
        this.mLoginStatusListener = listener;
    }

    public interface LoginStatusListener {
        void onLoginStatusChanged(boolean isLoggedIn);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Phones get plain white. Other devices get a rounded white drawable, which combines with
        // the transparent window background set in onCreateDialog so only the rounded shape shows.
        mParentView = inflater.inflate(R.layout.login, container, false);
        if (MFApp.isPhone()) {
            mParentView.setBackgroundColor(Color.WHITE);
        } else {
            mParentView.setBackgroundResource(R.drawable.bg_white_rounded_corners);
        }
        // setupUI always wires back, login and forgot-password. Because of this, the back control
        // still works when initLoginScreen returns early with no login URL.
        setupUI();
        initLoginScreen();
        return mParentView;
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Outside taps do not dismiss the dialog. The back control and a completed login close it
        // through closeDialog.
        dialog.setCanceledOnTouchOutside(false);
        // A window feature must be requested before content is set, which is why this happens here
        // rather than once the view exists.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Pan mode shifts the window so the focused field stays above the keyboard, instead of
        // resizing the layout.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        return dialog;
    }

    @Override
    public void onResume() {
        // The size is reapplied on every resume: MATCH_PARENT both ways on phones, otherwise
        // dialogWidth by dialogHeight in pixels from resources.
        int width = -1;
        int height = -1;
        if (MFApp.isPhone()) {
            width = ViewGroup.LayoutParams.MATCH_PARENT;
            height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            width = getResources().getDimensionPixelSize(R.dimen.dialogWidth);
            height = getResources().getDimensionPixelSize(R.dimen.dialogHeight);
        }
        getDialog().getWindow().setLayout(width, height);
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // This repeats the onResume sizing. The dimensions are read again here so
        // configuration-specific resource values take effect.
        int width = getResources().getDimensionPixelSize(R.dimen.dialogWidth);
        int height = getResources().getDimensionPixelSize(R.dimen.dialogHeight);
        if (MFApp.isPhone()) {
            width = ViewGroup.LayoutParams.MATCH_PARENT;
            height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        getDialog().getWindow().setLayout(width, height);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Notifies the listener with the outcome before dismissing, so the listener never sees a call
     * after dismissal from this path.
     */
    private void closeDialog(boolean isLoggedIn) {
        if (mLoginStatusListener != null) {
            mLoginStatusListener.onLoginStatusChanged(isLoggedIn);
        }
        dismiss();
    }

    @Override
    public void onClick(final View v) {
        int id = v.getId();
        if (id == R.id.back) {
            closeDialog(false);
        } else if (id == R.id.login) {
            // Login proceeds only when the network check passes. The keyboard is hidden first so
            // the busy spinner and any toast are not covered.
            if (NetworkHelper.isNetworkConnected(getContext(), true)) {
                InputMethodManager imm = (InputMethodManager) getLifecycleActivity().getSystemService
                        (Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(mParentView.findViewById(R.id.password).getWindowToken(), 0);
                }
                login();
            }
        } else if (id == R.id.forgotPassword) {
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Forgot Password");
            loadURL(AppConfig.getForgotPasswordUrl(), "Forgot Password");
        }
    }

    /**
     * Opens the page through the shared launcher with the source label "Login". Any launch failure
     * is logged and swallowed.
     */
    private void loadURL(String url, String title) {
        try {
            Utils.launchUrl(getLifecycleActivity(), url, title, "Login");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setupUI() {
        View back = mParentView.findViewById(R.id.back);
        back.setOnClickListener(this);
        if (MFApp.isPhone()) {
            UIUtils.setAppColor((ImageView) back);
        } else {
            UIUtils.setAppColor((TextView) back);
        }

        Button btLogin = (Button) mParentView.findViewById(R.id.login);
        btLogin.setOnClickListener(this);
        UIUtils.setAppColor(btLogin);

        View forgotPassword = mParentView.findViewById(R.id.forgotPassword);
        forgotPassword.setOnClickListener(this);
    }

    /**
     * The endpoint is the configured login URL. When that is empty, two specific login types fall
     * back to other AppConfig URLs. With no URL, or for free-content subscribers, the method
     * returns before wiring the text fields, leaving only setupUI's handlers.
     */
    public void initLoginScreen() {

        String url = AppConfig.getLoginUrl();

        // The type comparison ignores case, and it is consulted only when the login URL is empty.
        if (TextUtils.isEmpty(url) && !TextUtils.isEmpty(AppConfig.getLoginType()) &&
                AppConfig.getLoginType().equalsIgnoreCase("piano")) {
            url = AppConfig.getAuthenticationUrl();
        } else if (TextUtils.isEmpty(url) && !TextUtils.isEmpty(AppConfig.getLoginType()) &&
                AppConfig.getLoginType().equalsIgnoreCase("auth0")) {
            url = AppConfig.getAuthorizationUrl();
        }

        if (TextUtils.isEmpty(url) || UserPrefs.isSubscribedToFreeContent()) {
            return;
        }
        EditText password = (EditText) mParentView.findViewById(R.id.password);
        // This flag stops the keyboard from taking the whole screen in landscape, so the dialog
        // stays visible while typing.
        password.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
        // Only the password field handles editor actions, so pressing done in the username field
        // does not submit.
        password.setOnEditorActionListener(this);
        UIUtils.setEditTextClearButtonListener(password);

        EditText userName = (EditText) mParentView.findViewById(R.id.userName);
        userName.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
        UIUtils.setEditTextClearButtonListener(userName);

        String forgotPasswordUrl = AppConfig.getForgotPasswordUrl();
        TextView forgotPassword = (TextView) mParentView.findViewById(R.id.forgotPassword);
        // With no forgot-password URL the link is hidden. Otherwise its click listener from
        // setupUI is set again and it is tinted.
        if (TextUtils.isEmpty(forgotPasswordUrl)) {
            forgotPassword.setVisibility(View.GONE);
        } else {
            forgotPassword.setOnClickListener(this);
            UIUtils.setAppColor(forgotPassword);
        }

        Button login = (Button) mParentView.findViewById(R.id.login);
        // A stored logged-in flag sets mIsLoggedIn to true. This method never sets it back to
        // false.
        if (UserPrefs.isLoggedIn()) {
            mIsLoggedIn = true;
            UserPrefs.getLoginName();
        }
        // Logged-in mode hides the credential rows and the forgot link and relabels the button as
        // log out. Otherwise, the last stored login name is prefilled.
        if (mIsLoggedIn) {
            login.setText("Log Out");
            mParentView.findViewById(R.id.userNameLayout).setVisibility(View.GONE);
            mParentView.findViewById(R.id.passwordLayout).setVisibility(View.GONE);
            mParentView.findViewById(R.id.forgotPassword).setVisibility(View.GONE);
        } else {
            String loginName = UserPrefs.getLoginName();
            if (loginName != null) {
                userName.setText(loginName);
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // IME_NULL also covers a hardware Enter key. Returning true consumes every editor action,
        // including ones not handled here.
        if (actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_NULL) {
            try {
                InputMethodManager imm = (InputMethodManager) getLifecycleActivity().getSystemService
                        (Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(mParentView.findViewById(R.id.password).getWindowToken(), 0);
                }
                login();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Logging out runs synchronously. Logging in checks the fields on a new thread named "login".
     * An empty username or password shows a toast through the activity's UI-thread helper and
     * stops there. Otherwise the form is locked and LoginManager.login is called with this
     * fragment as its response listener.
     */
    public void login() {
        if (mIsLoggedIn) {
            logout();
        } else {
            (new Thread("login") {
                @Override
                public void run() {
                    try {
                        String userName = ((EditText) mParentView.findViewById(R.id.userName)).getText().toString();
                        if (userName == null || userName.length() == 0) {
                            ((MFFragmentActivity) getLifecycleActivity()).
                                    showToastOnUiThread("Please enter username.");
                            return;
                        }
                        String password = ((EditText) mParentView.findViewById(R.id.password)).getText().toString();
                        if (password == null || password.length() == 0) {
                            ((MFFragmentActivity) getLifecycleActivity()).
                                    showToastOnUiThread("Please enter password.");
                            return;
                        }
                        // Locking before the request disables the login button, so a second tap
                        // cannot start another attempt while one is pending.
                        enableUI(false);
                        LoginManager.login(getLifecycleActivity(), userName, password, LoginDialogFragment.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Clears the stored login flag and password, records analytics, restores the credential rows,
     * and deletes every row of the products table. The stored login name is kept, so the username
     * is prefilled after logging out. An exception partway through stops the remaining steps.
     */
    private void logout() {
        try {
            UserPrefs.setLoggedIn(false);
            UserPrefs.setPassword("");
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Logout");
            FBAnalytics.setLoggedInProperty(false);
            ((MFFragmentActivity) getLifecycleActivity()).showToast("Logged out.");
            ((Button) mParentView.findViewById(R.id.login)).setText(R.string.login);
            mParentView.findViewById(R.id.userNameLayout).setVisibility(View.VISIBLE);
            mParentView.findViewById(R.id.passwordLayout).setVisibility(View.VISIBLE);
            mParentView.findViewById(R.id.forgotPassword).setVisibility(View.VISIBLE);
            mIsLoggedIn = false;
            ProductsTable productsTable = new ProductsTable();
            productsTable.deleteAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores black text and re-enables the text view and its clicks.
     */
    private void enableTextView(TextView tv) {
        tv.setTextColor(Color.BLACK);
        tv.setEnabled(true);
        tv.setClickable(true);
    }

    //After getting response from server
    @Override
    public void onLoginResponseReceived(final boolean success, final String message, boolean isSocialLogin,
                                        boolean isSubscriptionDetailsDownloaded) {
        // On success, the first callback marks the user logged in and saves the name and password
        // from the fields. Later successful callbacks skip this because mIsLoggedIn is already
        // true. The dialog closes only when isSubscriptionDetailsDownloaded is true; a success
        // without it leaves the form open and still locked. On failure, a toast shows the server
        // message or a default text.
        try {
            if (success) {
                if (!mIsLoggedIn) {
                    mIsLoggedIn = true;
                    UserPrefs.setLoggedIn(true);
                    AnalyticsManager.setUserSubscriberStatus(1);
                    final String userName = ((EditText) mParentView.findViewById(R.id.userName)).getText().toString();
                    String password = ((EditText) mParentView.findViewById(R.id.password)).getText().toString();
                    UserPrefs.setLoginName(userName);
                    FBAnalytics.setLoggedInProperty(true);
                    UserPrefs.setPassword(password);
                }

                if (isSubscriptionDetailsDownloaded) {
                    closeDialog(true);
                }
            } else {
                // Ui session thread for update on UI
                if (!mIsLoggedIn) {
                    getLifecycleActivity().runOnUiThread(() -> {
                        enableUI(true);
                        String m = message != null ? message : "Incorrect username/password. Please try again.";
                        Toast.makeText(getLifecycleActivity(), m, Toast.LENGTH_LONG).show();
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Failure always re-enables the form here. This covers the case where mIsLoggedIn was
            // already true and no toast was posted, and the case where the branch above threw.
            if (!success) {
                enableUI(true);
            }
        }
    }

    /**
     * When bLock is true, the fields and button are enabled and the spinner is hidden; when false,
     * they are disabled and the spinner shown. The work is posted to the UI thread, so the login
     * thread and the response callback can both call it. Each call also brings the spinner to the
     * front and tints it.
     */
    public void enableUI(final boolean bLock) {

        getLifecycleActivity().runOnUiThread(() -> {
            mParentView.findViewById(R.id.userName).setEnabled(bLock);
            mParentView.findViewById(R.id.password).setEnabled(bLock);
            mParentView.findViewById(R.id.login).setEnabled(bLock);
            mParentView.findViewById(R.id.busyIcon).setVisibility(bLock ? View.INVISIBLE : View.VISIBLE);
            mParentView.findViewById(R.id.busyIcon).bringToFront();
            UIUtils.setAppColor((ProgressBar) mParentView.findViewById(R.id.busyIcon));
        });
    }

}
