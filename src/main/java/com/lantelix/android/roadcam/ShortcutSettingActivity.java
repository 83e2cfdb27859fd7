/*
 * Edits one saved camera shortcut: the caller passes a preference key, road and camera ids and a
 * display string as intent extras. The screen shows the display string, prefills the name from the
 * CamShortcut already saved under that key and shows an HTML help page read from a raw resource.
 * Setting encodes a new CamShortcut into the default shared preferences under the same key and
 * returns RESULT_OK; back simply finishes. The help WebView is hidden on destroy and destroyed
 * later on the main thread.
 */
package com.lantelix.android.roadcam;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lantelix.android.dotad.ui.MyWebView;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;

public class ShortcutSettingActivity extends Activity {
    private static final String TAG = "ShortcutSettingActivity";
    private TextView back;
    private Button setBt;
    private EditText name;
    private TextView location;
    private MyWebView webView;
    
    private SharedPreferences sharedPreferences;
    private String key;
    private String roadId,camId,displayInfo;
    private OnClickListener buttonClickListener = new OnClickListener() {
	
	@Override
	public void onClick(View view) {
	    switch (view.getId()) {
	    case R.id.back:
		finish();
		break;
	    case R.id.setBt:
		String nameStr = name.getText().toString().trim();
		if(nameStr.length()==0){
		    // An empty name falls back to the key without its first character, so a key "x3" gives
		    // "3"; the key must therefore be present and non-empty.
		    nameStr = key.substring(1);
		}
		CamShortcut camShortcut = new CamShortcut(nameStr, roadId,camId, displayInfo);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Replaces whatever shortcut was saved under this key.
		editor.putString(key, camShortcut.encode());
		editor.commit();
		Intent it = new Intent();
                // The returned Intent carries no data; callers go by RESULT_OK, while back leaves
                // the default RESULT_CANCELED.
                setResult(RESULT_OK, it);
                finish();
		break;
	    default:
		break;
	    }
	}
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.shortcut_setting);
	findViews();
	setListeners();
	sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	Intent it = getIntent();
	// getStringExtra returns null for a missing extra; key is used for lookup here and for saving
	// later.
	key = it.getStringExtra("key");
	roadId = it.getStringExtra("roadId");
	camId = it.getStringExtra("camId");
	displayInfo = it.getStringExtra("displayInfo");
	location.setText(displayInfo);
	// When nothing is stored yet, encoded is null. The name field is filled only if decode returns an
	// object.
	String encoded = sharedPreferences.getString(key, null);
	CamShortcut shortcut = CamShortcut.decode(encoded);
	if(shortcut!=null){
	    name.setText(shortcut.name);
	}
	
	// A null result means the help failed to load, and the web view is then left empty.
	String help = loadContent(getResources(), R.raw.shortcuthelp);
	if(help != null){
	    // Fully transparent, so the layout background shows behind the help page.
	    webView.setBackgroundColor(Color.TRANSPARENT);
	    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	    // The help is loaded as a UTF-8 HTML string with no base URL.
	    webView.loadDataWithBaseURL(null, help, "text/html", "utf-8", null);
	}
    }
    
    /**
     * Reads the whole raw resource into a string in 1024-char chunks until read returns -1,
     * decoding with InputStreamReader's default charset; closing the reader also closes the
     * stream, and any error is logged and yields null.
     */
    private String loadContent(Resources resources,int id) {
	InputStream inputStream = null;
	StringWriter writer = null;
	Reader reader = null;
	try {
	    inputStream = resources.openRawResource(id);
	    reader = new InputStreamReader(inputStream);
	    writer = new StringWriter();
	    char[] buf = new char[1024];
	    for (int c = 0; (c = reader.read(buf)) > 0;) {
	        writer.write(buf, 0, c);
	    }
	    return writer.toString();

	} catch (Exception e) {
	    Log.e(TAG, "load help error", e);
	} finally {
	    if (reader != null) {
	        try {
		    reader.close();
	        } catch (Exception e) {

	        }
	    }
	}
	return null;
    }
    
    @Override
    protected void onDestroy() {
	super.onDestroy();
	  // The WebView is hidden now and destroyed only after the zoom-controls timeout, on the
	  // main thread, as WebView calls must be. Errors from destroy are ignored.
	  webView.getSettings().setBuiltInZoomControls(true);
	  webView.setVisibility(View.GONE);
	    // The delay is the system zoom-controls timeout in milliseconds.
	    long ctrlTimeout = ViewConfiguration.getZoomControlsTimeout();
	    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
		
		@Override
		public void run() {
		    try{
		    webView.destroy();
		    }catch (Throwable e) {
			
		    }
		    // Dropping the reference lets the destroyed view be collected.
		    webView = null;
		}
	    }, ctrlTimeout);
    }
    
    public void findViews() {
	back = (TextView) findViewById(R.id.back);
	setBt = (Button) findViewById(R.id.setBt);
	name = (EditText) findViewById(R.id.name);
	location = (TextView)findViewById(R.id.location);
	webView = (MyWebView)findViewById(R.id.webView);
    }
    
    public void setListeners() {
	back.setOnClickListener(buttonClickListener);
	setBt.setOnClickListener(buttonClickListener);
    }
}
