package com.lantelix.android.dotad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class DotAdBrowserActivityTest {

	static final String FIRST = "http://127.0.0.1/dotad/msg/works.html", LINK = "http://127.0.0.1/dotad/msg/traffic.html";

	@Test
	public void linksLoadInPageAndPrevNextAndBackFollowItsHistory() {
		DotAdBrowserActivity browser = Robolectric.buildActivity(DotAdBrowserActivity.class,
				new Intent().putExtra("firstUrl", FIRST).putExtra("title", "台74線施工公告")).setup().get();
		WebView web = browser.findViewById(R.id.web_view);
		ShadowWebView engine = shadowOf(web);
		assertEquals(FIRST, engine.getLastLoadedUrl());
		// an ad's own page: no outside-browser and brand buttons
		assertEquals(View.INVISIBLE, browser.findViewById(R.id.goto_browser).getVisibility());

		// The page's links: web ones load here, others go to their app.
		WebViewClient client = engine.getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(web, LINK));
		assertEquals(LINK, engine.getLastLoadedUrl());
		client.shouldOverrideUrlLoading(web, "tel:0800000000");
		Intent call = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, call.getAction());
		assertEquals("tel:0800000000", call.getDataString());

		// what the engine reports as both pages finish loading
		engine.pushEntryToHistory(FIRST);
		engine.pushEntryToHistory(LINK);
		client.onPageFinished(web, LINK);
		View prev = browser.findViewById(R.id.prev_page), next = browser.findViewById(R.id.next_page);
		assertTrue(prev.isEnabled());
		assertFalse(next.isEnabled());
		prev.performClick();
		client.onPageFinished(web, web.getUrl());
		assertEquals(FIRST, web.getUrl());
		assertFalse(prev.isEnabled());
		assertTrue(next.isEnabled());
		next.performClick();
		assertEquals(LINK, web.getUrl());

		browser.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(FIRST, web.getUrl());
		assertFalse(browser.isFinishing());
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(browser.isFinishing());
	}

	@Test
	public void pageRequestsGoThroughTheUserAndTheBridge() throws Exception {
		DotAdBrowserActivity browser = Robolectric.buildActivity(DotAdBrowserActivity.class,
				new Intent().putExtra("firstUrl", FIRST)).setup().get();
		WebView web = browser.findViewById(R.id.web_view);
		ShadowWebView engine = shadowOf(web);
		WebChromeClient chrome = engine.getWebChromeClient();
		// a page asking for the location waits for the user's answer
		boolean[] allowed = new boolean[1];
		chrome.onGeolocationPermissionsShowPrompt("http://other.example", (origin, allow, retain) -> allowed[0] = allow);
		assertFalse(allowed[0]);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(allowed[0]);

		// the page closes its own window while no popup is open
		chrome.onCloseWindow(web);
		// script sees only the bridge's methods marked for it
		Object bridge = engine.getJavascriptInterface("AndroidInterface");
		assertTrue(bridge.getClass().getMethod("enableCallback", int.class).isAnnotationPresent(JavascriptInterface.class));
		// a store link for an app not installed, with no store app either
		shadowOf(browser.getApplication()).checkActivities(true);
		engine.getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=com.example.parking");
		assertFalse(browser.isFinishing());
	}
}
