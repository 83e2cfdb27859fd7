package com.lantelix.android.dotad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import app.analytics.CounterLogger;
import app.usage.Histogram;
import app.usage.UsageDataHelper;

import com.lantelix.android.dotad.ui.DotAdScrollView;

/**
 * An adaptor to bridge DotAdClient and scroll view.
 */
@SuppressLint("NewApi")
public class DotAdAdaptor implements DotAdClient.DotAdListener, View.OnClickListener {

	/**
	 * Whether ad messages data is loaded.
	 */
	private boolean loaded;
	
	private DotAdScrollView scrollView;
	private Activity activity;
	
	/**
	 * DOT AD library.
	 */
	private DotAdClient client;
	
	/**
	 * Histogram for counting clicks.
	 */
	private Histogram clickHistogram;
	
	private int counterId;
	private int stayingTimeCounterId;
	private int aveLoadingTimeCounterId;

	private MessageProvider messageProvider;

	private boolean detached;
	
	/**
	 * Constructor. Will register click listener to scroll view.
	 * @param activity A context.
	 * @param view Scroll view that will display ad messages.
	 * @param client DOT AD library.
	 * @param initialDelay Initial delay in milliseconds before this adaptor is set as
	 *     listener of the DOT AD library.
	 * @param counterId LogCounter ID for accumulating counter of ad message click.
	 * @param stayingTimeCounterId LogCounter ID for accumulating staying time.
	 * @param aveLoadingTimeCounterId LogCounter ID for average loading time.
	 */
	public DotAdAdaptor(Activity activity, DotAdScrollView view, DotAdClient client, long initialDelay,
			int counterId, int stayingTimeCounterId, int aveLoadingTimeCounterId) {
		view.bind(client, this);
		scrollView = view;
		this.activity = activity;
		this.client = client;
		this.counterId = counterId;
		this.stayingTimeCounterId = stayingTimeCounterId;
		this.aveLoadingTimeCounterId = aveLoadingTimeCounterId;
    	view.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (!detached)
					client.setListener(DotAdAdaptor.this);
			}
		}, initialDelay);
	}
	
	@Override
    public void onRotate() {
    }

	/**
	 * Set histogram for counting clicks.
	 * @param clickHistogram A histogram for add message campaign ID.
	 */
	public void setClickHistogram(Histogram clickHistogram) {
		this.clickHistogram = clickHistogram;
	}

	public void setMessageProvider(MessageProvider msgProvider) {
		this.messageProvider = msgProvider;
	}

	/**
	 * Callback when ads is loaded successfully and ready for display.
	 */
    @Override
	public void onReady() {
		scrollView.refresh();
		loaded = true;
	}
	
    /**
     * Callback when the ad list of DotAdClient changed.
     */
	@Override
	public void onListChanged() {
		scrollView.refresh();
	}

	/**
	 * Detach from DotAdClient.
	 */
	public void detach() {
		detached = true;
		client.setListener(null);
	}

	/**
	 * Handle click on DOT AD ad button. Such as open web browser.
	 * {@inheritDoc}
	 */
    @Override
	public void onClick(View v) {
		if (!loaded)
			return;
		int messageIndex = (Integer)v.getTag();
		String targetUrl = client.getMessageUrl(messageIndex);
		if (targetUrl == null)
			return;
		String gaEventName = client.getGaEventName(messageIndex);
		if (gaEventName != null && !gaEventName.trim().isEmpty()) {
			Log.d("DotAdAdaptor", "GoogleAnalytics gaEventName: " + gaEventName);
			CounterLogger.logCounter(activity, gaEventName.trim().toLowerCase());
		}
		if (counterId >= 0)
			UsageDataHelper.incTimesCounter(activity, counterId);
		AdMessage message = client.getMessage(messageIndex);
		AdMessage.AppInfo app = message.getApp();
		
		if (clickHistogram != null)
			clickHistogram.increment(message.getCampaignId());
		Intent intent = new Intent();
		if (app != null && !activity.getPackageName().equals(app.getPackageName())) {
			intent.setAction(DotAdAdaptor.class.getName() + ".broadcast");
			intent.putExtra("pkg", app.getPackageName());
			intent.putExtra("className", app.getClassName());
			activity.sendBroadcast(intent);
		} else if (targetUrl.startsWith("openbrowser:")) {
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(targetUrl.replace("openbrowser:", "")));
			try {
				activity.startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				Log.e("DotAdAdaptor", "No app opens " + targetUrl, ex);
			}
		} else if (targetUrl.startsWith("mailto:") || targetUrl.startsWith("tel:")
				|| targetUrl.startsWith("vnd.youtube:") || targetUrl.startsWith("geo:")) {
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(targetUrl));
			try {
				activity.startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				Log.e("DotAdAdaptor", "No app opens " + targetUrl, ex);
			}
		} else {
			String message2JsFunction;
			String title = client.getTitle(messageIndex);
			if (messageProvider == null)
				message2JsFunction = null;
			else
				message2JsFunction = messageProvider.message2JsFunction(title);
			intent.setClass(activity, DotAdBrowserActivity.class);
			intent.putExtra("stayingTimeCounterId", stayingTimeCounterId);
			intent.putExtra("aveLoadingTimeCounterId", aveLoadingTimeCounterId);
			intent.putExtra("firstUrl", targetUrl);
			intent.putExtra("title", client.getTitle(messageIndex));
			if (message2JsFunction != null) {
				intent.putExtra("message2JsFunction", message2JsFunction);
			}
			activity.startActivity(intent);
		}
	}

	/**
	 * Provides the message passed to the page's message2JsFunction.
	 */
	public interface MessageProvider {
		String message2JsFunction(String title);
	}
}
