/*
 * Main Cordova activity that hosts the game's web view. onCreate restores any Facebook session,
 * lets DroidGap build appView and starts a profiler task. Then, only when the device is online, it
 * moves appView into the layout container, attaches AppWebViewClient, sets full screen and
 * scaling, loads the local index.html behind a splash screen, and initialises analytics and
 * conversion tracking. When offline it shows a no-internet dialog instead. On resume the activity
 * is marked visible, a connectivity receiver is registered, the connection is checked, an
 * analytics session starts and crash reporting is registered; pause undoes the visibility,
 * receiver and session.
 */
package gree.gii.mlbfulldeck;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.RelativeLayout;

import com.talveren.marketing.controller.MarketingController;

import gree.gii.mlbfulldeck.analytics.AnalyticsManager;
import gree.gii.mlbfulldeck.facebook.FacebookPlugin;
import gree.gii.mlbfulldeck.network.NetworkManager;
import gree.gii.mlbfulldeck.utility.Utility;
import gree.gii.mlbfulldeck.utility.dialog.AlertDialogManager;
import gree.gii.mlbfulldeck.utility.message.Logger;
import gree.gii.mlbfulldeck.utility.profiler.UpdateProfilerAsyncTask;

import java.io.UnsupportedEncodingException;

import net.hockeyapp.android.CrashManager;

import org.apache.cordova.DroidGap;
import org.json.JSONException;

public class MLBFullDeck extends DroidGap
{
	private static final String TAG = MLBFullDeck.class.getName();
	/**
	 * Static flag read by ConnectionChangeReceiver, so connectivity changes are only checked while
	 * the activity is in the foreground.
	 */
	public static boolean isVisible = false;
	
	// Used to lock the screen to landscape mode
	protected static final int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = 6;
	
	/**
	 * Created on the first resume and kept afterwards; its own flag records whether it is
	 * currently registered.
	 */
	private ConnectionChangeReceiver mConnectionChanageReceiver;
	
	@Override
    public final void onCreate(Bundle savedInstanceBundle)
    {
        super.onCreate(savedInstanceBundle);
        
        // Runs with the saved bundle before super.init(), which creates appView.
        FacebookPlugin.restoreSession(this, savedInstanceBundle);
        super.init();
        setContentView(R.layout.main);
        // Debug memory read-out on memory_tv; it loops until stopped, so it gets a pool thread of its own
        new UpdateProfilerAsyncTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Workflow to check on network connection and load game
        startGame();
    }
	
	/**
	 * Everything after the online check depends on it: when offline, no web view client is
	 * attached, no page is loaded and no SDK starts.
	 */
	private void startGame()
    {
        // Check for network connection
        final boolean isOnline = NetworkManager.isOnline(this);
        // If on, then load the game
        if (isOnline)
        {
            // setupAppView attaches AppWebViewClient before loadUrl, so the first page load
            // already runs the timeout check and the forced analytics start.
            setupAppView();
            configureAppView();
            
            super.setIntegerProperty("splashscreen", R.drawable.splash);
            
            // The second argument is the splash timeout, 60000 ms.
            super.loadUrl("file:///android_asset/www/index.html", Constants.WebView.WEBVIEW_SPLASH_TIMEOUT);
            
            // Lock screen to landscape mode
            // Only do this for Android 2.3 (gingerbread) and above.
            if (Build.VERSION.SDK_INT >= Constants.AndroidVersion.ANDROID_BUILD_GINGERBREAD)
            {
                setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            
            this.setupSDKs();
            
            Utility.getSuperGC(this);
        }
        else
        {
            // Display dialog box if the device is not connected to the Internet
            AlertDialogManager.showDialogNoInternet(this);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        isVisible = false;
        unregisterConnectionChangeListener();
        // Ends the session only if one was started, so start and end calls stay paired.
        if (AnalyticsManager.hasInitialized && AnalyticsManager.hasStarted)
        {
            AnalyticsManager.endSession(this);
        }
        // Hide any AlertDialog (such as the Back pressed)
        AlertDialogManager.hideDialog();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        isVisible = true;
        
        // Check that connection change receiver is registered before continuing
        registerConnectionChangeListener();
        
        // Check for internet connection
        NetworkManager.runInternetConnectionCheck(this);
        
        // On a cold start onCreate has already set forceStart, so this is skipped and
        // AppWebViewClient's timer thread starts the session once the page begins loading. On
        // later resumes forceStart is false, and a session starts here unless one is already
        // running.
        if (AnalyticsManager.hasInitialized && !AnalyticsManager.forceStart && !AnalyticsManager.hasStarted) AnalyticsManager.startSession(this, null);
        
        // Check for application crashes to send to HockeyApp
        checkForCrashes();
    }

    @Override
    public void onBackPressed()
    {
        // Back does not call super, so it never finishes the activity directly; the choice is left
        // to the dialog.
        AlertDialogManager.showDialog(this, null, "You have pressed the back button to exit the game.  Press 'Cancel' to continue playing the game.", "Exit", "Cancel", false, true, false);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Save the facebook instance
        FacebookPlugin.saveInstanceState(outState);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * The parent of appView, built by init(), is added to phonegap_container and fills it in both
     * directions.
     */
    private void setupAppView()
    {
        // Get the parent view
        RelativeLayout rl = (RelativeLayout)findViewById(R.id.phonegap_container);
        // Get the View holding the DroidGap app view
        View v = (View)appView.getParent();
        rl.setClipToPadding(true);
        // Add to the RelativeLayout
        rl.addView(v, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
        // Set the app view with a web view client
        appView.setWebViewClient(new AppWebViewClient(this, appView));
    }
    
    /**
     * Each SDK runs in its own try block, so an analytics failure does not stop conversion
     * tracking. forceStart is set only if initializeSDK returned normally.
     */
    private void setupSDKs()
    {
    	// Turn on Analytics
    	try
    	{
    		AnalyticsManager.initializeSDK(this);
    		AnalyticsManager.forceStart = true;
    	}
    	catch (Exception e)
    	{
    		Logger.w(TAG, "Analytics SDK exception error", e);
    	}
        // Conversion tracking
    	try
    	{
    		conversionTrack();
    	}
    	catch (Exception e)
    	{
    		Logger.w(TAG, "Marketing SDK exception error", e);
    	}
    	// Check for updates
        checkForUpdates();
    	
    }
    
    private void configureAppView()
    {
		// Fullscreen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        
        // Disable scrollbar
        appView.setHorizontalScrollBarEnabled(false);
        appView.setHorizontalScrollbarOverlay(false);
        appView.setVerticalScrollBarEnabled(false);
        appView.setVerticalScrollbarOverlay(false);

        // Keep the display from sleeping
        appView.setKeepScreenOn(true);
        
        // Scale the WebView
        float density = Utility.getDeviceHeight(this) / Constants.Application.ORIG_APP_HEIGHT;
        int scale = (int) Math.ceil(density * 100.0f);
        appView.setInitialScale(scale);
        WebSettings webSettings = appView.getSettings();
        
        // Enable scripts
        webSettings.setJavaScriptEnabled(true);
        
        // With wide viewport and zoom off, the page stays at the initial scale set above and the
        // user cannot zoom.
        webSettings.setUseWideViewPort(false);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
    }
    
    /**
     * The server URL is set before conversionTrackAllNetworks is called; both checked exceptions
     * are caught in setupSDKs.
     */
    private void conversionTrack() throws UnsupportedEncodingException, JSONException
    {
    	Resources res = getResources();
    	// Conversion tracking, to the marketing server the settings name
        MarketingController.setServerUrl(res.getString(R.string.marketing_deploy_target), res.getString(R.string.marketing_server_url));
        MarketingController.conversionTrackAllNetworks(this, res.getString(R.string.marketing_public_key), res.getString(R.string.marketing_secret_key));
    }
    
    private void checkForCrashes()
    {
    	// Called from every onResume, so crash reports are checked each time the activity returns.
    	CrashManager.register(this, Constants.Social.HOCKEYAPP_ID);
    }
    
    private void checkForUpdates()
    {
    }
    
    /**
     * onResume can run many times; the registered flag keeps the same receiver from being
     * registered twice.
     */
    private void registerConnectionChangeListener()
    {
        // Register a connection change receiver in order to track changes on the devices internet connectivity
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        
        if (mConnectionChanageReceiver == null)
        {
            mConnectionChanageReceiver = new ConnectionChangeReceiver();
        }
        
        if (!mConnectionChanageReceiver.isRegistered())
        {
            registerReceiver(mConnectionChanageReceiver, intentFilter);
            mConnectionChanageReceiver.setRegistered(true);
        }
    }
    
    /**
     * onPause always follows an onResume, so the receiver exists here. The finally block clears
     * the flag even if unregisterReceiver throws, so the next resume registers it again.
     */
    private void unregisterConnectionChangeListener()
    {
        try
        {
            unregisterReceiver(mConnectionChanageReceiver);
        }
        finally
        {
            mConnectionChanageReceiver.setRegistered(false);
        }
    }
    
    private class ConnectionChangeReceiver extends BroadcastReceiver
    {
        private final String TAG = ConnectionChangeReceiver.class.getName();
        private boolean mRegistered;
        
        public ConnectionChangeReceiver ()
        {
            mRegistered = false;
        }
        
        // CheckConnection handler for onReceive changes
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            Logger.i(TAG, "Connection change receiver");
            // Only connectivity broadcasts are handled, and only while the activity is visible.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
            {
                // Don't need to check connection while app is in background
                if (isVisible)
                {
                    NetworkManager.runInternetConnectionCheck(MLBFullDeck.this);
                }
            }
        }
        
        public boolean isRegistered()
        {
            return mRegistered;
        }
        
        public void setRegistered(boolean registered)
        {
            mRegistered = registered;
        }
    }
}
