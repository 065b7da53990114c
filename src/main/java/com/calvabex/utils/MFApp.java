/*
 * Sets up process-wide services when the app starts, then serves as a static access point for the
 * rest of the app. onCreate stores this instance as the static context and registers it for
 * process lifecycle and database change events. It then initialises config, location, database,
 * analytics, notification channels and ad SDKs, and starts network tracking last. Optional
 * collaborators (external SDK handler, weather SDK listener, Auth0 connector, browser login
 * callback) are injected through setters, and each forwarding method does nothing, or returns null
 * or false, while its collaborator is unset. Online state lives in a volatile static flag that the
 * connectivity callback updates before it notifies registered listeners.
 */
package com.calvabex.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StrictMode;
import android.util.ArrayMap;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.analytics.AnalyticsManager;
import com.calvabex.analytics.FBAnalyticsProvider;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.Database;
import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.mflib_common.R;
import com.calvabex.offline.OfflineManager;
import com.calvabex.presenter.Auth0LibraryConnector;
import com.calvabex.presenter.Auth0LoginListener;
import com.calvabex.presenter.BrowserLoginLibraryCallback;
import com.calvabex.presenter.BrowserLoginListener;

import java.lang.reflect.Method;

/**
 * Implements DatabaseChangeListener so cached-state preferences are reset when the database
 * changes, and LifecycleObserver so foreground state follows the whole process rather than any
 * single activity.
 */
public class MFApp extends MultiDexApplication implements Database.DatabaseChangeListener, LifecycleObserver
{
    /**
     * The leading space lets this be appended directly to another user agent string without adding
     * a separator.
     */
    public final static String USER_AGENT_SUFFIX = " Whiz-App";

    /**
     * Called from the connectivity callback registered in startNetworkStatusMonitoring; without a
     * Handler, ConnectivityManager delivers those callbacks on its own thread, so implementations
     * that touch UI must post to the main thread.
     */
    public interface NetworkStatusListerner
    {
        public void onNetworkConnected();
        public void onNetworkDisconnected();
    }

    /**
     * Volatile because it is written on the connectivity callback thread and read from any thread
     * through isIsOnline; it stays false until the initial check or the first callback sets it.
     */
    private static volatile boolean isOnline;
    /**
     * Starts true, so code running before the first process ON_START treats the app as in the
     * foreground.
     */
    private static boolean isAppForegrounded = true;
    /**
     * Assigned in onCreate; before that, getContext returns null and the device-type helpers throw
     * NullPointerException.
     */
    private static MFApp mContext;
    public BrowserLoginLibraryCallback browserLoginLibraryCallback;
    private BaronWeatherSdkEventListener baronWeatherSdkEventListener;
    public Auth0LibraryConnector auth0LibraryConnector;
    /**
     * Only stored and returned by the two static accessors below; nothing in this class reads it.
     */
    private static boolean show_app_start_ad = true;

    /**
     * Optional; every static forwarding method below skips the call while this is null.
     */
    private static ExternalSDKHandler xSDKHandler;
    /**
     * Keyed by the listener's class name and guarded by synchronizing on the map itself, so at
     * most one listener per class is held at a time.
     */
    private static ArrayMap<String, NetworkStatusListerner> networkStatusListerners = new ArrayMap<String, NetworkStatusListerner>();

    public MFApp()
    {
        super();
    }

    public void setBaronWeatherSdkEventListener(BaronWeatherSdkEventListener baronWeatherSdkEventListener)
    {
        Log.d("MFApp", "setBaronWeatherSdkEventListener()");
        this.baronWeatherSdkEventListener = baronWeatherSdkEventListener;
    }

    public void setAuth0LibraryConnector(Auth0LibraryConnector auth0LibraryConnector)
    {
        this.auth0LibraryConnector = auth0LibraryConnector;
    }

    public void setBrowserLoginLibraryCallback(BrowserLoginLibraryCallback browserLoginLibraryCallback)
    {
        this.browserLoginLibraryCallback = browserLoginLibraryCallback;
    }

    public static void setAppStartAdFlag(boolean flag)
    {
        show_app_start_ad = flag;
    }

    public static boolean getAppStartAdFlag()
    {
        return show_app_start_ad;
    }

    public static void setExternalSDKHandler(ExternalSDKHandler externalSDKHandler)
    {
        xSDKHandler = externalSDKHandler;
    }

    public static void onCreateDefaultActivity()
    {
        if (xSDKHandler != null) xSDKHandler.onCreateDefaultActivity();
    }

    public static void onResumeDefaultActivity()
    {
        if (xSDKHandler != null) xSDKHandler.onResumeDefaultActivity();
    }

    public static void onPauseDefaultActivity()
    {
        if (xSDKHandler != null) xSDKHandler.onPauseDefaultActivity();
    }

    public static void onDestroyDefaultActivity()
    {
        if (xSDKHandler != null) xSDKHandler.onDestroyDefaultActivity();
    }

    /**
     * Returns null when no handler is set, so callers must cope with a null array rather than an
     * empty one.
     */
    public static SectionHandler.NewsSection[] createSections()
    {
        if (xSDKHandler != null) return xSDKHandler.createSections();
        return null;
    }

    public static void onSectionSelected(SectionHandler.NewsSection section)
    {
        if (xSDKHandler != null) xSDKHandler.onSectionSelected(section);
    }

    /**
     * Reads an integer resource through the static context, so this and the three checks below
     * need onCreate to have run first.
     */
    public static int getDeviceType()
    {
        return mContext.getResources().getInteger(R.integer.deviceType);
    }

    /**
     * Each check compares the device type with a different integer resource, so a device type that
     * matches none of them makes all three return false.
     */
    public static boolean isPhone()
    {
        return getDeviceType() == mContext.getResources().getInteger(R.integer.phone);
    }

    public static boolean is7InchTab()
    {
        return getDeviceType() == mContext.getResources().getInteger(R.integer.tab7);
    }

    public static boolean is10InchTab()
    {
        return getDeviceType() == mContext.getResources().getInteger(R.integer.tab10);
    }

    public static Context getContext()
    {
        return mContext;
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Registers for process-level ON_START and ON_STOP events, which drive onAppForegrounded
        // and onAppBackgrounded.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        Utils.log(getClass().getSimpleName() + "::onCreate()");
        // Defaults are applied asynchronously from XML so the RemoteConfig getters have values
        // before any fetch completes.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
        // Set before the init calls below, so getContext returns this instance from this point on.
        MFApp.mContext = this;

        AppConfig.init();

        LocationHelper locHelper = new LocationHelper();
        locHelper.buildGoogleApiClient(this);

        // Registered before initApp opens the database, so this listener is already in place for
        // any change reported from then on.
        Database.setDatabaseChangeListener(this);

        initApp();

        FCMTopicManager.createDefaultChannel(this);
        FCMTopicManager.createCustomSoundChannel(this);
        FCMTopicManager.createDNDChannel(this);
        OfflineManager.createNotificationChannel(this);

        //Turn off the file:// URI exposure check through reflection.
        try
        {
            if (Build.VERSION.SDK_INT >= 24)
            {
                try
                {
                    @SuppressLint("PrivateApi") Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Has an effect only if setBaronWeatherSdkEventListener was called before this point;
        // unlike baronSdkInitialize, it discards the result of onInitialize.
        initBaronSdk();
        AudienceNetworkAds.initialize(this);

        CCPAHelper.setDefaultsForAppStart();

        MobileAds.initialize(this);
        // Started last, after every SDK above has been initialised.
        startNetworkStatusMonitoring();
    }

    /**
     * ProcessLifecycleOwner sends ON_STOP after the last visible activity stops, so this marks the
     * whole app as backgrounded.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded()
    {
        Log.d("MF", "onAppBackgrounded()");
        isAppForegrounded = false;
    }

    /**
     * ON_START arrives when the first activity of the process becomes visible again.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded()
    {
        Log.d("MF", "onAppForegrounded()");
        isAppForegrounded = true;
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();
    }

    private void initApp()
    {
        Database.initDatabase(this);
        WhizGoogleAnalytics.initCustomDimensions(this);
        AnalyticsManager.addAnalyticsProvider(new FBAnalyticsProvider());
    }

    /**
     * Drops the cached-state preferences and zeroes the timeline last-updated time, so nothing
     * recorded against the previous database carries over after the change.
     */
    @Override
    public void onDatabaseChanged()
    {
        Utils.log(getClass().getSimpleName() + "::onDatabaseChanged()");


        UserPrefs.deletePref("LAST_MODIFIED");
        UserPrefs.deletePref("IS_CACHE_AVAILABLE");
        UserPrefs.deletePref("LAST_OPEN_CATEGORY_ID");

        UserPrefs.setTimelineLastUpdated(0L);
    }

    private void initBaronSdk()
    {
        if (baronWeatherSdkEventListener != null)
            baronWeatherSdkEventListener.onInitialize();
    }

    /**
     * Returns the listener's result, and false when no listener is set, so callers can tell
     * whether the SDK started.
     */
    public boolean baronSdkInitialize()
    {
        if (baronWeatherSdkEventListener != null)
            return baronWeatherSdkEventListener.onInitialize();
        else return false;
    }

    public void baronSdkBeginStartup(MFFragmentActivity activity)
    {
        if (baronWeatherSdkEventListener != null)
            baronWeatherSdkEventListener.onBeginStartup(activity);
    }

    public void baronSdkonRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        if (baronWeatherSdkEventListener != null)
            baronWeatherSdkEventListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void baronSdkLaunchForecastActivity(Context context, String adUnitIdForecastPage)
    {
        if (baronWeatherSdkEventListener != null)
            baronWeatherSdkEventListener.onLaunchForecastActivity(context, adUnitIdForecastPage);
    }

    public void baronSdkLaunchAlertsActivity(Context context)
    {
        if (baronWeatherSdkEventListener != null)
            baronWeatherSdkEventListener.onLaunchAlertsActivity(context);
    }

    public void baronSdkLaunchMapActivity(Context context, String adUnitIdRadarPage)
    {
        if (baronWeatherSdkEventListener != null)
            baronWeatherSdkEventListener.onLaunchMapActivity(context, adUnitIdRadarPage);
    }

    public void doAuth0Login(Activity activity, Auth0LoginListener auth0LoginListener, boolean promptLogin)
    {
        if (auth0LibraryConnector != null)
            auth0LibraryConnector.doAuth0Login(activity, auth0LoginListener, promptLogin);
    }

    public void doAuth0Logout(Activity activity, Auth0LoginListener auth0LoginListener)
    {
        if (auth0LibraryConnector != null)
            auth0LibraryConnector.doAuth0Logout(activity, auth0LoginListener);
    }

    /**
     * Passes empty strings for the connector's two trailing arguments.
     */
    public void doWhizBackendAuthorization(String userName, String accessToken, boolean showToast)
    {
        if (auth0LibraryConnector != null)
            auth0LibraryConnector.doWhizBackendAuthorization(userName, accessToken, showToast, "", "");
    }

    public void validateAuth0Credentials(Activity activity, Auth0LoginListener auth0LoginListener, boolean showToast)
    {
        if (auth0LibraryConnector != null)
            auth0LibraryConnector.validateAuth0Credentials(activity, auth0LoginListener, showToast);
    }

    public static boolean isIsOnline()
    {
        return isOnline;
    }
    /**
     * A second instance of an already registered class is ignored and the first stays in place,
     * because the key is the class name; each anonymous class has its own name. A null argument
     * throws NullPointerException at getClass.
     */
    public static void addNetworkStatusListener(NetworkStatusListerner networkStatusListerner)
    {
        synchronized (networkStatusListerners)
        {
            if(!networkStatusListerners.containsKey(networkStatusListerner.getClass().getName())){
                networkStatusListerners.put(networkStatusListerner.getClass().getName(), networkStatusListerner);
            }
        }
    }

    /**
     * Removes by class name, so it removes whichever instance of that class is registered, even if
     * it is not the object passed in.
     */
    public static void removeNetworkStatusListener(NetworkStatusListerner networkStatusListerner)
    {
        synchronized (networkStatusListerners)
        {
            networkStatusListerners.remove(networkStatusListerner.getClass().getName());
        }
    }

    /**
     * Copies the listeners into an array under the lock, so notifications run without holding it
     * and a listener can add or remove listeners during a callback without a
     * ConcurrentModificationException.
     */
    private static NetworkStatusListerner[] snapshotNetworkStatusListeners()
    {
        synchronized (networkStatusListerners)
        {
            return networkStatusListerners.values().toArray(new NetworkStatusListerner[0]);
        }
    }

    /**
     * An Exception thrown anywhere in here is printed and monitoring is not started; isOnline then
     * keeps the value it already had.
     */
    private void startNetworkStatusMonitoring()
    {
        try
        {
            ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

            // Callbacks follow only the system default network.
            connMgr.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback(){

                @Override
                public void onAvailable(@NonNull Network network)
                {
                    // Set before listeners run, so a listener that calls isIsOnline sees the new
                    // state.
                    isOnline = true;
                    for (NetworkStatusListerner networkStatusListerner1 : snapshotNetworkStatusListeners())
                    {
                        networkStatusListerner1.onNetworkConnected();
                    }
                    Log.d("MF:NetworkCallback", "NetworkCallback.onAvailable()");
                }

                // onLosing and onLinkPropertiesChanged only log and leave isOnline unchanged.
                @Override
                public void onLosing(@NonNull Network network, int maxMsToLive)
                {
                    super.onLosing(network, maxMsToLive);
                    Log.d("MF:NetworkCallback", "NetworkCallback.onLosing()");
                }

                @Override
                public void onLost(@NonNull Network network)
                {
                    isOnline = false;
                    for (NetworkStatusListerner networkStatusListerner1 : snapshotNetworkStatusListeners())
                    {
                        networkStatusListerner1.onNetworkDisconnected();
                    }
                    Log.d("MF:NetworkCallback", "NetworkCallback.onLost()");
                }

                @Override
                public void onUnavailable()
                {
                    super.onUnavailable();
                    isOnline = false;
                    for (NetworkStatusListerner networkStatusListerner1 : snapshotNetworkStatusListeners())
                    {
                        networkStatusListerner1.onNetworkDisconnected();
                    }
                    Log.d("MF:NetworkCallback", "NetworkCallback.onUnavailable()");
                }

                @Override
                public void onLinkPropertiesChanged(@NonNull Network network, @NonNull LinkProperties linkProperties)
                {
                    super.onLinkPropertiesChanged(network, linkProperties);
                    Log.d("MF:NetworkCallback", "NetworkCallback.onLinkPropertiesChanged()");
                }
            });

            // Queries the active network once, so isOnline has an initial value; when no network
            // info is returned, it keeps its default of false.
            NetworkInfo networkInfo = connMgr.getNetworkInfo(connMgr.getActiveNetwork());

            if(networkInfo != null)
            {
                isOnline = networkInfo.isConnected();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static boolean isAppForegrounded()
    {
        return isAppForegrounded;
    }

    /**
     * Supplies the authentication URL and colour scheme from AppConfig; does nothing while no
     * callback is set.
     */
    public void doBrowserLogin(Context context, BrowserLoginListener cctLoginListener)
    {
        if (browserLoginLibraryCallback != null)
            browserLoginLibraryCallback.doBrowserLogin(context, AppConfig.getAuthenticationUrl(), AppConfig.getAppColorScheme(), cctLoginListener);
    }
}
