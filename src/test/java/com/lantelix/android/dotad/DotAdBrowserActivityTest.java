package com.lantelix.android.dotad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
}
