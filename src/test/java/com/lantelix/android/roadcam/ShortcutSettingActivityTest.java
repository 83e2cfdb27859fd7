/*
 * Tests of the screen that names a camera shortcut. It opens with a preference key plus the
 * camera's road, id and description as extras. On the set button it stores a CamShortcut encoded
 * under that key, sets RESULT_OK and finishes. The tests read the result back with
 * CamShortcut.decode.
 */
package com.lantelix.android.roadcam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ShortcutSettingActivityTest {

	/**
	 * This is the application's default preference store, the same one the activity writes
	 * shortcuts to.
	 */
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/**
	 * The helper builds the activity and takes it through setup to resumed. Road "N1" and the
	 * description are fixed, and only the key and camera id change from test to test.
	 */
	static ActivityController<ShortcutSettingActivity> open(String key, String camId) {
		return Robolectric.buildActivity(ShortcutSettingActivity.class, new Intent().putExtra("key", key)
				.putExtra("roadId", "N1").putExtra("camId", camId).putExtra("displayInfo", "國道1號 南下 164")).setup();
	}

	@Test
	public void showsHelpAndSavesTheTypedName() throws Exception {
		// The shortcut already stored under "s3" gives the name field its first text. Its camera
		// and description differ from the extras, so the saved values show they were taken from
		// the extras.
		prefs.edit().putString("s3", new CamShortcut("舊名", "N1", "0?N1-S-152", "國道1號 南下 152").encode()).commit();
		ActivityController<ShortcutSettingActivity> controller = open("s3", "0?N1-S-164");
		ShortcutSettingActivity setting = controller.get();
		String help;
		try (InputStream in = setting.getResources().openRawResource(R.raw.shortcuthelp)) {
			help = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// The web view shows the raw help resource, read as UTF-8.
		assertEquals(help, shadowOf((WebView) setting.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data);
		assertEquals("國道1號 南下 164", ((TextView) setting.findViewById(R.id.location)).getText().toString());
		EditText name = setting.findViewById(R.id.name);
		assertEquals("舊名", name.getText().toString());

		// The spaces around the name are trimmed, so " 上班 " is saved as "上班".
		name.setText(" 上班 ");
		setting.findViewById(R.id.setBt).performClick();
		CamShortcut saved = CamShortcut.decode(prefs.getString("s3", null));
		assertEquals("上班", saved.name);
		assertEquals("0?N1-S-164", saved.camId);
		assertEquals("國道1號 南下 164", saved.description);
		assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
		assertTrue(setting.isFinishing());
		// once closed, its web view is destroyed on the main thread after the zoom controls' timeout
		WebView web = setting.findViewById(R.id.webView);
		// Destroying the activity leads to the web view's destroy only after main-looper time, so
		// the looper is advanced by the zoom controls' timeout.
		controller.pause().stop().destroy();
		ShadowLooper.idleMainLooper(ViewConfiguration.getZoomControlsTimeout(), TimeUnit.MILLISECONDS);
		assertTrue(shadowOf(web).wasDestroyCalled());
	}

	@Test
	public void blankNameSavesTheKeysFallbackName() {
		// Key "s4" has nothing stored, so the name field starts empty and is then set to spaces
		// only.
		ShortcutSettingActivity setting = open("s4", "0?N1-N-170").get();
		((EditText) setting.findViewById(R.id.name)).setText("  ");
		setting.findViewById(R.id.setBt).performClick();
		CamShortcut saved = CamShortcut.decode(prefs.getString("s4", null));
		// A blank name falls back to a name made from the key: "s4" gives "4".
		assertEquals("4", saved.name);
		assertEquals("0?N1-N-170", saved.camId);
	}
}
