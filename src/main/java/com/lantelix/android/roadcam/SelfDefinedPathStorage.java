/*
 * Keeps the user's self-defined route points in memory and persists them as one SharedPreferences
 * string under "selfDefinedPath". The constructor parses that string once, and getInstance shares
 * the result. Each add or remove rewrites the whole string through savePath and commits it
 * synchronously. Ids come from a persisted counter, so they keep rising across removals and
 * restarts.
 */
package com.lantelix.android.roadcam;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import app.route.model.RoutePoint;

import java.util.ArrayList;

/**
 * 自定義路況點設定 儲存
 *
 */
public class SelfDefinedPathStorage {
	public static final String TAG = "SelfDefinePathStorage";
	private static SelfDefinedPathStorage thisInstance = null;
	
	private SharedPreferences sharedPreferences;
	private int nextSelfDefPathId;
	private ArrayList<SelfDefinedPath> selfDefinedPathList;
	

	public static class SelfDefinedPath extends RoutePoint {
		public String refCamId;
		public int camSelectType;
		public int camNo;
	}

	private SelfDefinedPathStorage(Context context) {
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		String str = sharedPreferences.getString("selfDefinedPath", null);
		String[] selfDefPathStrings;
		
		selfDefinedPathList = new ArrayList<SelfDefinedPath>();

		boolean dataOk = false;
		// The format is '#', the next id, then one ';'-separated record per path with six
		// '$'-separated fields: id, routeId, refCamId, name, camSelectType and camNo, e.g.
		// "#3;1$R$0?C$Home$0$10". A bad record stops the loop and keeps only the paths read before
		// it; if the counter itself fails to parse, it stays 0.
		if (str != null && str.length() > 0 && str.charAt(0) == '#') {
			try {
				selfDefPathStrings = str.substring(1).split(";");
				nextSelfDefPathId = Integer.parseInt(selfDefPathStrings[0]);
				
				for (int i=1; i<selfDefPathStrings.length; i++) {
					String[] pathStrings = selfDefPathStrings[i].split("\\$");

					String id = pathStrings[0];
					String routeId = pathStrings[1];
					String refCamId = pathStrings[2];
					String name = pathStrings[3];
					int camSelectType = Integer.parseInt(pathStrings[4]);
					int camNo = Integer.parseInt(pathStrings[5]);
					
					// A refCamId without '?' gets a "0?" prefix, so every loaded value contains
					// one.
					if (refCamId.indexOf('?') < 0)
						refCamId = "0?" + refCamId;
					
					SelfDefinedPath sdp = new SelfDefinedPath();
					sdp.id = id;
					sdp.routeId = routeId;
					sdp.refCamId = refCamId;
					sdp.name = name;
					sdp.camSelectType = camSelectType;
					sdp.camNo = camNo;
					selfDefinedPathList.add(sdp);
				}
			}
			catch (Exception e) {
				Log.e(TAG, "Fail to load selfDefinedPaths",e);
			}
			// stored data was present, so no default path is added even if parsing failed
			dataOk = true;
		}

		// A default path is added only when there is no stored string or it does not start with
		// '#'; it takes id 1 and leaves the counter at 2.
		if (!dataOk) {
			nextSelfDefPathId = 1;	
			
			addPath("N1","3?A41,161,7|115&161_7_1039","林口北上", 0, 10);
		}
	}
	
	/**
	 * The context is used only on the first call; later calls return the same instance.
	 */
	public static SelfDefinedPathStorage getInstance(Context context) {
        if (thisInstance == null) {
                thisInstance = new SelfDefinedPathStorage(context);
        }

        return thisInstance;
	}

	/**
	 * Fields are written without escaping, so none may contain ';' or '$', or the loader will
	 * split them wrongly.
	 */
	private void savePath() {
		StringBuilder sb = new StringBuilder();
		sb.append('#').append(nextSelfDefPathId);
		for (SelfDefinedPath sdp : selfDefinedPathList) {
			sb.append(';')
				.append(sdp.id).append('$')
				.append(sdp.routeId).append('$')
				.append(sdp.refCamId).append('$')
				.append(sdp.name).append('$')
				.append(sdp.camSelectType).append('$')
				.append(sdp.camNo);
		}
		String str = sb.toString();

		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("selfDefinedPath", str);
		editor.commit();
	}

	public int addPath(String routeId, String refCamId, String name, int camSelectType, int camNo) {
		SelfDefinedPath sdp = new SelfDefinedPath();

		int id = nextSelfDefPathId;
		sdp.id = Integer.toString(id);
		nextSelfDefPathId++;
		
		sdp.routeId = routeId;
		sdp.refCamId = refCamId;
		sdp.name = name;
		sdp.camSelectType = camSelectType;
		sdp.camNo = camNo;
		selfDefinedPathList.add(sdp);
		
		savePath();
		
		return id;
	}

	public SelfDefinedPath getSelfDefinedPath(int index) {
		return selfDefinedPathList.get(index);
	}

	public SelfDefinedPath[] getSelfDefinedPaths() {
		SelfDefinedPath[] arrayDef = new SelfDefinedPath[selfDefinedPathList.size()];
		return selfDefinedPathList.toArray(arrayDef);
	}
	
	public int getNextId() {
		return nextSelfDefPathId;
	}

	/**
	 * An out-of-range index is logged and yields null, with nothing saved.
	 */
	public SelfDefinedPath removePath(int index) {
		try {
			SelfDefinedPath result = selfDefinedPathList.remove(index);
			savePath();
			
			return result;
		}
		catch (Exception e) {
			Log.e(TAG, "Fail to remove path, index: " + index, e);
			return null;
		}
	}

	/**
	 * Matches by equals; the string is saved even when nothing was removed.
	 */
	public boolean removePath(SelfDefinedPath selfDefinedPath) {
		try {
			boolean result = selfDefinedPathList.remove(selfDefinedPath);
			savePath();
			
			return result;
		}
		catch (Exception e) {
			Log.e(TAG, "Fail to remove path, id: " + selfDefinedPath.id, e);
			return false;
		}
	}
}
