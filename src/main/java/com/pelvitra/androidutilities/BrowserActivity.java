/*
 * Shows a full-screen WebView for a URL requested from Unity code, and reports events back to a
 * named Unity object through UnitySendMessage. Open starts this activity with the URL as intent
 * data, and onCreate reads it and builds the WebView. onStart and onStop keep a static reference
 * to the started instance, so the static IsOpen and Close calls can reach it. Close relaunches the
 * activity with an EXIT extra, and onCreate then loads nothing and finishes. SetCloseCallback
 * stores the target object and method names that FireEvent uses for the "close" and "stop" events.
 */
package com.pelvitra.androidutilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.unity3d.player.UnityPlayer;

import java.util.List;

public class BrowserActivity extends Activity
{
	private static final String LOGTAG = "BrowserActivity";
	/**
	 * Names of the Unity object and method that receive events; they are static, so they can be
	 * set before Open and survive across instances.
	 */
	private static String closeCBObject;
	private static String closeCBMethod;
	
    /**
     * Builds an explicit intent to this class with the URL as its data, launched from the current
     * Unity activity; onCreate reads the URL back through getData.
     */
    public static void Open(String URL)
    {
    	final Activity activity = UnityPlayer.currentActivity;
    	Uri uri = Uri.parse(URL);
    	Intent intent = new Intent();
    	intent.setAction(Intent.ACTION_SEND);
        intent.setData(uri);
        intent.setClass(activity, BrowserActivity.class);
        activity.startActivity(intent);
    }

    public static boolean IsOpen()
    {
        // True only between an instance's onStart and onStop.
        return activeBrowser != null;
    }

    public static void Close()
    {
    	if (activeBrowser != null)
    		activeBrowser.DoClose();
    }
	
    public static void SetCloseCallback(String objectName, String methodName)
    {
        closeCBObject = objectName;
        closeCBMethod = methodName;
    }
    
    /**
     * An EXIT intent, a missing intent or an intent without data leaves openURL null, and the
     * check below then finishes the activity.
     */
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setFullscreen();
        Log.i(LOGTAG, "onCreateBundle");
        Intent intent = getIntent();
        if (intent != null)
        {
	        if (intent.getBooleanExtra("EXIT", false))
	        	Log.i(LOGTAG, "EXIT");
	        else
	        {
		        Uri uri = intent.getData();
		        if (uri != null)
	        	{
		    		openURL = uri.toString();
	        		Log.i(LOGTAG, "Uri: " + openURL);
					showWebView(openURL);
	        	}
	        }
        }
    	// This single check covers all three empty cases from the branches above.
    	if (intent == null || openURL == null)
    	{
    		Log.i(LOGTAG, "Finish, nothing to do");
    		finish();
    	}
    }
    
    @Override protected void onResume()
    {
        super.onResume();
		setFullscreen();
    }
    
    @Override protected void onStart()
    {
        super.onStart();
        // Set here and cleared in onStop, so activeBrowser follows visibility rather than
        // creation.
        activeBrowser = this;
    }

    @Override protected void onStop()
    {
        activeBrowser = null;
        super.onStop();
        // Sent on every stop, so Back with no web history sends "close" first and then "stop".
        FireEvent("stop");
    }

    @Override public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        // Back is always consumed: it steps back in web history when there is any, and otherwise
        // reports "close" and finishes; other keys go to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            if (keyCode == KeyEvent.KEYCODE_BACK)
            {
            	if (webView != null && webView.canGoBack())
            	{
            		webView.goBack();
            	}
            	else
            	{
            		FireEvent("close");
                    finish();
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Runs on the UI thread, reuses an existing layout and WebView if present, and enables
     * JavaScript, DOM storage and script-opened windows before loading the URL.
     */
    public void showWebView(final String webURL)
    {
    	final Context activityContext = this;
    	runOnUiThread(new Runnable() {
    		public void run()
    		{
    			Log.i(LOGTAG, "Want to open webview for " + webURL);
    			if (webLayout == null)
    				webLayout = new LinearLayout(activityContext);
    			webLayout.setOrientation(LinearLayout.VERTICAL);
    			LinearLayout.LayoutParams layoutParamsControl = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    			addContentView(webLayout, layoutParamsControl);
    			if (webView == null)
    				webView = new WebView(activityContext);
                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setDomStorageEnabled(true);
                webView.setWebChromeClient(new WebChromeClient());

                webView.setWebViewClient(new WebViewClient(){
				    @Override
				    public boolean shouldOverrideUrlLoading(WebView view, String url)
				    {
				    	// http, https, file and javascript: URLs load in the WebView; any other
				    	// scheme, such as mailto:, goes out as an ACTION_VIEW intent, only if some
				    	// activity resolves it. Returning true stops the WebView from loading it
				    	// either way.
				    	if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://") || url.startsWith("javascript:"))
				    	{
				    		// Default, regular webview handling of http URLs
				    		return false;
				    	}
				    	else
				    	{
				    		// If it isn't an http URL, try to open it with an app that handles the scheme
				    		Intent vIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				    		PackageManager manager = getPackageManager();

				            List<ResolveInfo> list = manager.queryIntentActivities(vIntent, 0);

				            if (list.size() > 0) {
				                view.getContext().startActivity(vIntent);
				            }
				    		return true;
				    	}
				    }});
				
                // Weight 1 lets the WebView fill the vertical layout; this params object is also
                // the one the layout was added with.
                layoutParamsControl.weight = 1;
    			webView.setLayoutParams(layoutParamsControl);
    			webView.loadUrl(webURL);
    			webLayout.addView(webView);
    		}
    	});
    }
    
    /**
     * Empties and hides the layout and drops both references, so a later showWebView creates fresh
     * views.
     */
    public void closeWebView()
    {
    	runOnUiThread(new Runnable() {
    		public void run()
    		{
    			if (webLayout != null)
    			{
	    			webLayout.removeAllViews();
	    			webLayout.setVisibility(View.GONE);
	    			webLayout = null;
	    			webView = null;
    			}
    		}
    	});
    }
    
    private void DoClose()
    {
    	Log.i(LOGTAG, "DoClose");
    	// CLEAR_TOP plus the EXIT extra makes onCreate skip loading and call finish.
    	Intent intent = new Intent(getApplicationContext(), BrowserActivity.class);
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	intent.putExtra("EXIT", true);
    	startActivity(intent);
    }
    
    private void setFullscreen()
    {
    	Log.i(LOGTAG, "setFullscreen ");
    	// Hides the status bar; it is reapplied in onResume because the system can clear this flag
    	// while the activity is away.
    	getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    private void FireEvent(String eventType)
    {
    	Log.i(LOGTAG, "FireEvent: " + eventType);
        // Events are dropped while either name is null or empty, for example before
        // SetCloseCallback is called.
        if (closeCBObject == null || closeCBObject.isEmpty() ||
            closeCBMethod == null || closeCBMethod.isEmpty())
            return;
        UnityPlayer.UnitySendMessage(closeCBObject, closeCBMethod, eventType);
    }
	
	private static BrowserActivity activeBrowser = null;
	private String openURL;
	private WebView webView;
	private LinearLayout webLayout;
}
