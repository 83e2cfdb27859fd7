/*
 * Shows an ad link's web page in a WebView with its own back, forward, close-popup, finish and
 * open-in-browser controls, and reports staying time and first-page loading time to usage
 * counters. The launching intent supplies the first URL, the counter IDs and an optional page
 * message. onCreate wires the WebView to MainWebViewClient and to one of two chrome clients,
 * chosen by SDK level; both implement ChromeHost, so the back key, pause and close button can
 * leave full-screen video or a popup the same way. Page script calls into the activity through
 * JsBridge, and the activity answers by loading javascript: URLs posted to the WebView. startTime,
 * set in onResume, is the start of both the staying-time and the loading-time measurements.
 */
package com.lantelix.android.dotad;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import app.usage.UsageDataHelper;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import com.lantelix.android.dotad.ui.MyWebView;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Activity that shows the web page of an ad message link.
 */
public class DotAdBrowserActivity extends Activity {

	private static final String TAG = "DotAdBrowserActivity";

    /**
     * Main WebView; the delayed task in onDestroy destroys it and then sets this field to null.
     */
    private MyWebView webView;

    /** Containers of main content and of video in full screen. */
	private ViewGroup mainContent;
	private ViewGroup fullscreenContainer;
    /** Container of popup window. */
	private ViewGroup subwinContainer;
	
	/** 
	 * WebChromeClient that adapts different Android versions:
	 * custom view and popup window.
	 */
	private ChromeHost windowClient;

	/**
	 * pageNav is hidden while a popup is open and closeSubwinButton is shown only then; prev and
	 * next are enabled from the history after each finished page.
	 */
	private View prevButton, nextButton, closeSubwinButton, pageNav;
	private ProgressBar progressBar;
	/**
	 * Looked up by reflection in onCreate; where WebView lacks these methods they stay null and
	 * onPause and onResume skip the call.
	 */
	private Method onPauseMethod, onResumeMethod;
	
	/** LogCounter ID for staying time. */
	int stayingTimeCounterId;
	/** LogCounter ID for average loading time. */
	int aveLoadingTimeCounterId;
	
	/**
	 * Event bits set by page script through enableCallback; bit 0 (value 1) makes orientation
	 * changes call webActivityCallback in the page.
	 */
	private int callbackFlags;
	
	/**
	 * Wall-clock time of the last onResume.
	 */
	private long startTime;

	private LocationManager locationManager;

	/**
	 * Message from the intent that is passed to message2JsFunction after each page in the main
	 * WebView finishes; it is never cleared, so every later page receives it too.
	 */
	private String pendingJsMessage;

	/**
	 * Return the last known location. It first check the last location provided by GPS provider,
	 * if not found then check the one provided by network provider.
	 * @return A last known location or <code>null</code>.
	 */
    public Location getLastLocation() {
    	Location location = null;
    	try {
	    	// Either fine or coarse permission is enough; with neither, null is returned without
	    	// asking the location manager.
	    	if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return null;
			}
	    	// A GPS fix is preferred; the network provider is asked only when GPS has no last fix.
	    	location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	    	if(location == null)
	    		location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    	} catch(Exception ex) {
    		// Any exception is logged and whatever location was found so far, possibly null, is
    		// returned.
    		Log.e(TAG, "Failed to get last location", ex);
    	}
    	return location;
    }
    
    /**
     * Try to launch application or open URL.
     * @param url A URL does not start with "http:" or "https:". Typically starts with
     * "market:".
     */
    public void launchAppOrView(String url) {
		int equalIndex = url.indexOf("=");
		if (equalIndex != -1) {
			String packageName = url.substring(equalIndex + 1);
			PackageManager manager = getPackageManager();
			try {
				// getLaunchIntentForPackage returns null for an app that is not installed, so
				// addCategory throws and the catch falls back to viewing the URL itself.
				Intent intent = manager.getLaunchIntentForPackage(packageName);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				startActivity(intent);
			} catch (Exception ex) {
				// fail to launch app.
				Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					startActivity(intent);
				} catch (Exception ex2) {
					ex2.printStackTrace();
				}
			}
		}
	}

	/**
	 * Callback when screen orientation changed.
	 * {@inheritDoc}
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Bit 0 of callbackFlags selects this event; the orientation goes to the page as its
		// Configuration value, 1 for portrait and 2 for landscape.
		if((callbackFlags & 0x01) != 0) {
			final int orientation = newConfig.orientation;
			// Posted to the WebView so the script call runs after this callback returns, on the
			// view's thread.
			webView.post(new Runnable() {

				@Override
				public void run() {
					webView.loadUrl("javascript:webActivityCallback({event:1,value:" + orientation + "})");
				}
				
			});
		}
	}

	/**
	 * Called when this activity is first launched.
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dotad_browser_activity);

		// Used by getLastLocation, which JsBridge.getLocation calls.
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		fullscreenContainer = (ViewGroup) findViewById(R.id.fullscreen_custom_content);
		mainContent = (ViewGroup) findViewById(R.id.main_content);
		progressBar = (ProgressBar) findViewById(R.id.load_progress);
		subwinContainer = (ViewGroup) findViewById(R.id.subwin_container);
		
		webView = (MyWebView) findViewById(R.id.web_view);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

	    WebSettings settings = webView.getSettings();
	    settings.setGeolocationEnabled(true);
	    settings.setJavaScriptEnabled(true);
	    settings.setSupportZoom(true);
	    settings.setBuiltInZoomControls(true);
	    settings.setSupportMultipleWindows(true);
	    settings.setJavaScriptCanOpenWindowsAutomatically(false);
	    settings.setLayoutAlgorithm(LayoutAlgorithm.NARROW_COLUMNS);
	    settings.setSaveFormData(true);
	    settings.setSavePassword(true);
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
	    	WebSettingsHelper.configure(this, settings);
	    
	    // Page script reaches JsBridge as the global object "AndroidInterface".
	    webView.addJavascriptInterface(new JsBridge(), "AndroidInterface");
	    
	    try {
	    	// If the first lookup throws, the second is skipped too, so both methods stay null.
	    	onPauseMethod = WebView.class.getMethod("onPause");
	    	onResumeMethod = WebView.class.getMethod("onResume");
	    } catch (Exception ex) {
	    }
	    
	    // CookieSyncManager for WebView.
	    CookieSyncManager.createInstance(this);
	    
	    webView.setWebViewClient(new MainWebViewClient());

	    // Either client is also kept in windowClient so the back key, pause and close button reach
	    // it through ChromeHost.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
	    	LegacyChromeClient client = new LegacyChromeClient(this);
	    	webView.setWebChromeClient(client);
	    	windowClient = client;
	    } else {
	    	ModernChromeClient client = new ModernChromeClient(this);
	    	webView.setWebChromeClient(client);
	    	windowClient = client;
	    }
	    
	    pageNav = findViewById(R.id.page_nav);
	    
	    prevButton = findViewById(R.id.prev_page);
	    prevButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			    webView.goBack();
			}
		});
	    nextButton = findViewById(R.id.next_page);
	    nextButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			    webView.goForward();
			}
		});
	    closeSubwinButton = findViewById(R.id.close_subwin);
	    closeSubwinButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Guarded so a tap with no popup open does nothing.
				if (windowClient.hasSubwindow()) {
					windowClient.closeSubwindow(webView);
				}
			}
		});
	    findViewById(R.id.finish).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	    findViewById(R.id.goto_browser).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Hands the current page URL to whatever app handles ACTION_VIEW.
				intent.setData(Uri.parse(webView.getUrl()));
				startActivity(intent);
			}
		});

		findViewById(R.id.itsgood).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Loads a fixed page into this same WebView.
				webView.loadUrl("https://social.example/brand-page");
			}
		});
	    
	    Intent intent = getIntent();
	    String firstUrl = intent.getStringExtra("firstUrl");
	    // -1 when the extra is missing, which turns off the matching counter in onPause or
	    // onPageFinished.
	    stayingTimeCounterId = intent.getIntExtra("stayingTimeCounterId", -1);
	    aveLoadingTimeCounterId = intent.getIntExtra("aveLoadingTimeCounterId", -1);

		if (firstUrl.toLowerCase().contains("/dotad/")) {
			findViewById(R.id.goto_browser).setVisibility(View.INVISIBLE);
			findViewById(R.id.itsgood).setVisibility(View.INVISIBLE);
		}

	    webView.loadUrl(firstUrl);
	    // Read after loadUrl without harm: onPageFinished runs later on the main thread, after
	    // onCreate returns, so the message is already set by then.
	    pendingJsMessage = intent.getStringExtra("message2JsFunction");
	}

	/** {@inheritDoc} */
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Destroy the WebView only after its zoom controls have timed out.
    	webView.getSettings().setBuiltInZoomControls(true);
    	// Hidden at once so the user no longer sees it while its destruction waits.
    	webView.setVisibility(View.GONE);
    	// The delay is the system zoom-controls timeout; the task runs on the main looper and
    	// swallows any Throwable from destroy.
    	long delay = ViewConfiguration.getZoomControlsTimeout();
    	Runnable task = new Runnable() {
			
			@Override
			public void run() {
				try {
					webView.destroy();
				} catch(Throwable th) {
				}
				webView = null;
			}
		};
		new Handler(Looper.getMainLooper()).postDelayed(task, delay);
    }

    /** {@inheritDoc} */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back follows a fixed order: leave full-screen video, else close the popup, else step
		// back in history, and only with none of these finish; the key is always consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (windowClient.hasCustomView()) {
				windowClient.exitCustomView();
			} else if (windowClient.hasSubwindow()) {
				windowClient.closeSubwindow(webView);
			} else if (webView.canGoBack()) {
		    	webView.goBack();
		    } else {
		    	finish();
		    }
	    	return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		super.onPause();
		CookieSyncManager.getInstance().stopSync();
		if (stayingTimeCounterId >= 0) {
			// Seconds since onResume, truncated: resumed at 10,000 ms and paused at 73,500 ms adds
			// 63.
			int elapsedSec = (int)((System.currentTimeMillis() - startTime) / 1000); 
			UsageDataHelper.accPeriodCounter(this, stayingTimeCounterId, elapsedSec);
		}
		if (onPauseMethod != null) {
			try {
				// Pauses the WebView's extra processing, such as script timers and media, when the
				// reflected method exists; failures are ignored.
				onPauseMethod.invoke(webView);
			} catch (Exception ex) {
			}
		}
		// Full-screen video is left on pause, so the activity comes back in its normal layout.
		if (windowClient.hasCustomView())
			windowClient.exitCustomView();
	}

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().startSync();
		// Restarts the staying-time clock; the first page's loading time is also measured from
		// here.
		startTime = System.currentTimeMillis();
		if (onResumeMethod != null) {
			try {
				onResumeMethod.invoke(webView);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

    /**
     * Handles navigation in the main WebView: records loading time once, updates the history
     * buttons and passes the pending message to each finished page.
     */
    private class MainWebViewClient extends WebViewClient {
    	@Override
    	public void onPageFinished(WebView view, String url) {
    		Log.d(TAG, "onPageFinished url: " + url);
    		if (aveLoadingTimeCounterId >= 0) {
    			// Measured from the last onResume, so started at 5,000 ms and finished at 7,900 ms
    			// records 2 s; a clock moved backwards gives 0.
    			int loadingTimeSec = (int)((System.currentTimeMillis() - startTime) / 1000);
    			if (loadingTimeSec < 0)
    				loadingTimeSec = 0;
    			UsageDataHelper.putInAverageCounter(DotAdBrowserActivity.this, aveLoadingTimeCounterId, loadingTimeSec);
    			// Set to -1 so only the first finished page of this activity feeds the average.
    			aveLoadingTimeCounterId = -1;
    		}
    		// prev and next are enabled only when the history allows a step in that direction.
    		if (view.canGoBack())
    			prevButton.setEnabled(true);
    		else
    			prevButton.setEnabled(false);
    		if (view.canGoForward())
    			nextButton.setEnabled(true);
    		else
    			nextButton.setEnabled(false);
    		super.onPageFinished(view, url);
    		if (pendingJsMessage != null) {
    			// Posted so the script URL loads after this callback returns; the message is
    			// placed between single quotes as it is.
    			webView.post(new Runnable() {

					@Override
					public void run() {
						webView.loadUrl("javascript:message2JsFunction('" + pendingJsMessage + "')");						
					}
				});
    		}
    	}
    	
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG, "onPageStarted url: " + url);
			// Restarts the cookie sync timer while a page is loading.
			CookieSyncManager.getInstance().resetSync();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(TAG, "shouldOverrideUrlLoading load url: " + url);
			// Returning true for every URL keeps all loading in this method: market links go to
			// launchAppOrView, mailto, tel, vnd.youtube and geo go to other apps, about: and fb:
			// are dropped, and the rest load into this WebView.
			if (url.startsWith("market:")) {
				launchAppOrView(url);
			} else if (url.startsWith("mailto:") || url.startsWith("tel:")
					|| url.startsWith("vnd.youtube:") || url.startsWith("geo:")) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					// A missing handler app is only printed; the page stays as it is.
					startActivity(intent);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if (!url.startsWith("about:") && !url.startsWith("fb:")) {
				view.loadUrl(url);
			}
			return true;
		}
    }

	/** 
	 * Interface for JavaScript to interact with this. 
	 */
    final class JsBridge {

    	@JavascriptInterface
    	public void callRoadCam(String json) {
    		Log.i(TAG, "callRoadCamApp: " + json);
    		try {
    			// Gson fills a raw HashMap and turns numbers into Double, so
    			// {"routeId":"A1","mileage":12.5} gives extras routeId "A1" and mileage 12.5f,
    			// while a numeric routeId 7 becomes "7.0".
    			Map<String, Object> val = new Gson().fromJson(json, HashMap.class);
    			Log.i(TAG, "json2Map: " + val);
    			Intent intent = new Intent();
    			// Keys missing from the JSON are simply left out of the broadcast intent.
    			intent.setAction("com.lantelix.android.dotad.DotAdBrowserActivity.broadcast");
    			if (val.containsKey("routeId"))
    				intent.putExtra("routeId", val.get("routeId").toString());
    			if (val.containsKey("mileage"))
    				intent.putExtra("mileage", Float.parseFloat(val.get("mileage").toString()));
    			sendBroadcast(intent);
    			// This resolves to JsBridge.finish, which finishes the activity, so the page
    			// closes only after the broadcast is sent; a parse error skips both.
    			finish();
    		} catch (Exception ex) {
    			Log.e(TAG, "callRoadCamApp", ex);
    		}
    	}
    	
    	/**
    	 * Change screen orientation.
    	 * @param orientation See {@link ActivityInfo} for the constant values.
    	 */
    	public void setRequestedOrientation(int orientation) {
    		DotAdBrowserActivity.this.setRequestedOrientation(orientation);
    	}
    	
    	/**
    	 * JavaScript function for for debugging. It just print the message
    	 * to Log.i().
    	 *  
    	 * @param message Text message to print to Log stream.
    	 */
    	public void debugLog(String message) {
    		Log.i(TAG, message);
    	}
    	
    	/**
    	 * Enable callback if some event is triggered.
    	 * <p>
    	 * During screen orientation change, calls "webActivityCallback({event:1,value:orientation})".
    	 * </p>
    	 * @param events Flags of events; bit 0 is screen orientation change.
    	 */
    	@JavascriptInterface
    	public void enableCallback(int events) {
    		// Replaces all flags at once; passing 0 turns every callback off.
    		callbackFlags = events;
    	}
    	
		/**
		 * Called by *.js code to finish this activity.
		 */
		public void finish() {
			DotAdBrowserActivity.this.finish();
		}
		
		@JavascriptInterface
		public void getLocation(final String callback) {
			Log.i(TAG, "getLocation: " + callback);
			try {
				// Bridge calls run on the WebView's own script thread, so the answer is posted to
				// the view's thread; the callback argument is only logged and the result always
				// goes to updateLocation.
				final Location location = getLastLocation();
				Log.i(TAG, "location: " + location);
				if (location != null) {
					webView.post(new Runnable() {

						@Override
						public void run() {
							// Six decimals each, as in "25.033000,121.565000"; with no last fix
							// the page gets no call.
							webView.loadUrl("javascript:updateLocation('" +
									String.format("%.6f,%.6f", location.getLatitude(), location.getLongitude()) + "')");
						}
						
					});
				}
			} catch (Exception ex) {
				Log.e(TAG, "getLocation", ex);
			}
		}
		
		/**
		 * Get width of visible part of screen. The split portion in screen
		 * is also excluded.
		 * @return Screen width in pixel units.
		 */
		public int getScreenWidth() {
	        Rect bounds = new Rect();
	        // The visible frame leaves out system decorations such as the status bar and, in split
	        // screen, the other app's part.
	        getWindow().getDecorView().getWindowVisibleDisplayFrame(bounds);
			return bounds.width();
		}

		/**
		 * Get height of visible part of screen. The split portion in screen
		 * is also excluded.
		 * @return Screen height in pixel units.
		 */
		public int getScreenHeight() {
	        Rect bounds = new Rect();
	        getWindow().getDecorView().getWindowVisibleDisplayFrame(bounds);
			return bounds.height();
		}
		
		/**
		 * Get OS version.
		 * @return Integer value of {@linkplain Build.VERSION#SDK_INT}.
		 */
		public int getOsSdkVersion() {
			return Build.VERSION.SDK_INT;
		}
		
		/**
		 * Get version of this WebApi.
		 * @return An integer represents version of this WebApi. Currently is 2.
		 */
		public int getVersion() {
			return 2;
		}
		
		/**
		 * Does nothing; calls from script have no effect.
		 */
		public void msgReady() { }
		
        /**
         * Request to back to last URL.
         */
    	public void goBack() {
    		webView.goBack();
    	}

		public void startActivity(String action, String data) {
			// Any action and data URI from script are launched as given.
			Intent intent = new Intent(action);
			intent.setData(Uri.parse(data));
			DotAdBrowserActivity.this.startActivity(intent);
		}

    }
    
    /**
     * Common view of the two chrome clients so the activity can leave full-screen video or close
     * the popup without knowing which client is set.
     */
    private interface ChromeHost {
    	boolean hasCustomView();
    	void exitCustomView();
    	boolean hasSubwindow();
    	void closeSubwindow(WebView webView);
    }
    
    /**
     * Chrome client for SDKs before Eclair: shows load progress and one popup window, and has no
     * full-screen video, so its custom-view methods do nothing.
     */
    private class LegacyChromeClient extends WebChromeClient implements ChromeHost {

    	/**
    	 * Keeps the progress bar from being shown or hidden more than once per load.
    	 */
    	private boolean loading;
    	private boolean subwinOpen;
    	private Context context;
    	
    	public LegacyChromeClient(Context ctx) {
    		context = ctx;
    	}
    	
		@Override
		public void onProgressChanged(WebView view, int progress) {
			// Progress 100 hides the bar and syncs cookies; any lower value after a finished load
			// shows the bar again.
			if (progress == 100) {
				if (loading) {
					progressBar.setVisibility(View.GONE);
					loading = false;
				}
				CookieSyncManager.getInstance().sync();
			} else if (!loading) {
				loading = true;
				progressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog,
				boolean isUserGesture, Message resultMsg) {
			// Only one popup at a time; false tells the WebView no window was created.
			if (subwinOpen)
				return false;
			WebView newWebView = new WebView(context);
			WebSettings settings = newWebView.getSettings();
			settings.setJavaScriptEnabled(true);
			newWebView.setWebChromeClient(this);
			newWebView.setWebViewClient(new PopupWebViewClient());
			newWebView.setLayoutParams(matchParams);
			newWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			subwinContainer.addView(newWebView);
			// The new WebView reaches the requesting page through the transport in resultMsg, and
			// it must be set before sendToTarget.
			WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
			transport.setWebView(newWebView);
			resultMsg.sendToTarget();
			subwinContainer.setVisibility(View.VISIBLE);
			newWebView.requestFocus(View.FOCUS_DOWN);
			// While the popup shows, page navigation is hidden and the close button takes its
			// place.
			pageNav.setVisibility(View.INVISIBLE);
			closeSubwinButton.setVisibility(View.VISIBLE);
			subwinOpen = true;
			return true;
		}

		@Override
		public void onCloseWindow(WebView window) {
			subwinContainer.setVisibility(View.GONE);
			// The popup WebView is only removed from the container here.
			subwinContainer.removeAllViews();
			pageNav.setVisibility(View.VISIBLE);
			closeSubwinButton.setVisibility(View.GONE);
			subwinOpen = false;
		}

		@Override
		public void exitCustomView() {
		}

		@Override
		public boolean hasCustomView() {
			return false;
		}

		@Override
		public boolean hasSubwindow() {
			return subwinOpen;
		}

		@Override
		public void closeSubwindow(WebView webView) {
			// The close button and back key reuse onCloseWindow, the same path the WebView takes
			// when the page closes its window.
			onCloseWindow(webView);
		}
    	
    }
    
    /**
     * Chrome client for Eclair and later: adds full-screen video, a video loading view and
     * geolocation prompts to progress and popup handling; a non-null subwinWebView marks an open
     * popup.
     */
    private class ModernChromeClient extends WebChromeClient implements ChromeHost {
    	private Context context;
    	private LayoutInflater inflater;
    	private View customView, progressView;
    	private CustomViewCallback customViewCallback;
    	private boolean loading;
    	private WebView subwinWebView;
    	
    	public ModernChromeClient(Context ctx) {
    		context = ctx;
    		inflater = LayoutInflater.from(ctx);
    	}
    	
    	private void setFullscreen(boolean enabled) {
    		// FLAG_FULLSCREEN is set when enabled is false and cleared when it is true;
    		// onShowCustomView passes false and onHideCustomView passes true.
    		int bits = enabled ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN;
    		getWindow().setFlags(bits, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	}
    	
		@Override
		public void onProgressChanged(WebView view, int progress) {
			if (progress == 100) {
				if (loading) {
					progressBar.setVisibility(View.GONE);
					loading = false;
				}
				CookieSyncManager.getInstance().sync();
			} else if (!loading) {
				loading = true;
				progressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog,
				boolean isUserGesture, Message resultMsg) {
			// Only one popup at a time; the open one is tracked by reference so it can be
			// destroyed on close.
			if (subwinWebView != null)
				return false;
			WebView newWebView = new WebView(context);
			WebSettings settings = newWebView.getSettings();
			settings.setJavaScriptEnabled(true);
			newWebView.setWebChromeClient(this);
			newWebView.setWebViewClient(new PopupWebViewClient());
			newWebView.setLayoutParams(matchParams);
			newWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			subwinContainer.addView(newWebView);
			WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
			transport.setWebView(newWebView);
			resultMsg.sendToTarget();
			subwinContainer.setVisibility(View.VISIBLE);
			newWebView.requestFocus(View.FOCUS_DOWN);
			pageNav.setVisibility(View.INVISIBLE);
			closeSubwinButton.setVisibility(View.VISIBLE);
			subwinWebView = newWebView;
			return true;
		}

		@Override
		public void onCloseWindow(WebView window) {
			subwinContainer.setVisibility(View.GONE);
			subwinContainer.removeAllViews();
			pageNav.setVisibility(View.VISIBLE);
			closeSubwinButton.setVisibility(View.GONE);
			// Destroyed after removal so a closed popup frees its WebView; the null check covers a
			// close with no popup open.
			if (subwinWebView != null)
				subwinWebView.destroy();
			subwinWebView = null;
		}

		@Override
		public void onGeolocationPermissionsHidePrompt() {
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
				final GeolocationPermissions.Callback callback) {
			// The user decides for this page; an answer is not kept.
			DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// OK grants and Cancel denies; the dialog cannot be dismissed any other way.
					callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
				}
			};
			new AlertDialog.Builder(context).setMessage(getString(R.string.dotad_geolocation_prompt, origin))
					.setCancelable(false).setPositiveButton(android.R.string.ok, answer)
					.setNegativeButton(android.R.string.cancel, answer).show();
		}

		@Override
		public void onHideCustomView() {
			// Does nothing when no view is shown, so repeated calls from back and pause are
			// ignored.
			if (customView == null)
				return;
			customView.setVisibility(View.GONE);
			fullscreenContainer.removeView(customView);
			customView = null;
			fullscreenContainer.setVisibility(View.GONE);
			// The player is told only after the view is removed, then the window leaves full
			// screen and the page shows again.
			customViewCallback.onCustomViewHidden();
			setFullscreen(true);
			mainContent.setVisibility(View.VISIBLE);
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// A second custom view while one is shown is refused at once through its own callback.
			if (customView != null) {
				callback.onCustomViewHidden();
				return;
			}
			// centeredParams fills the container and centres the video; the main content is hidden
			// so only the video is visible.
			fullscreenContainer.addView(view, centeredParams);
			customView = view;
			customViewCallback = callback;
			mainContent.setVisibility(View.GONE);
			setFullscreen(false);
			fullscreenContainer.setVisibility(View.VISIBLE);
			fullscreenContainer.bringToFront();
		}

		@Override
		public View getVideoLoadingProgressView() {
			if (progressView == null) {
				// Inflated once and reused for every later video.
				progressView = inflater.inflate(R.layout.dotad_video_loading_progress, null);
			}
			return progressView;
		}

		@Override
		public boolean hasCustomView() {
			return customView != null;
		}

		@Override
		public void exitCustomView() {
			onHideCustomView();
		}

		@Override
		public boolean hasSubwindow() {
			return subwinWebView != null;
		}

		@Override
		public void closeSubwindow(WebView webView) {
			onCloseWindow(webView);
		}
		
    }

    /**
     * Popups follow a narrower rule set: only mailto and tel go to other apps, about: is dropped,
     * and everything else, market links included, loads inside the popup.
     */
    private class PopupWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			CookieSyncManager.getInstance().resetSync();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("mailto:") || url.startsWith("tel:")) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if (!url.startsWith("about:")) {
				view.loadUrl(url);
			}
			return true;
		}
    }

    /**
     * Shared layout params; matchParams makes each popup WebView fill its container.
     */
    static final FrameLayout.LayoutParams matchParams =
			new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	static final FrameLayout.LayoutParams centeredParams =
			new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
					Gravity.CENTER);
}
