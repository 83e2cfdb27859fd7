/*
 * Opens the bundled freeway text for one version in the assets and parses it into a SimpleGis,
 * closing the stream even when parsing throws.
 */
package com.lantelix.its.gis;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class SimpleGisFactory {

	/**
	 * Reads the freeway lines bundled as assets/simplegis/{version}/freeway.txt.
	 */
	public static SimpleGis create(Context context, String version) throws IOException {
		// A missing version folder makes open throw IOException.
		InputStream in = context.getAssets().open("simplegis/" + version + "/freeway.txt");
		try {
			return new SimpleGis(in);
		} finally {
			in.close();
		}
	}

}
