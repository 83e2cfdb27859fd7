package com.lantelix.android.dotad;

import android.content.Context;
import android.webkit.WebSettings;

/**
 * Settings a browsing page needs beyond those DotAdBrowserActivity sets itself: DOM storage,
 * and database and geolocation storage in the app's private directories.
 */
class WebSettingsHelper {

    @SuppressWarnings("deprecation")
    static void configure(Context context, WebSettings settings) {
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDatabasePath(context.getDir("databases", Context.MODE_PRIVATE).getPath());
        settings.setGeolocationDatabasePath(context.getDir("geolocation", Context.MODE_PRIVATE).getPath());
    }
}
