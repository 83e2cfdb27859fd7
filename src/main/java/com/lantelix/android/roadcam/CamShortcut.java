/*
 * Holds one saved camera shortcut and turns it into, or back from, one string of four fields
 * joined by '$'.
 */
package com.lantelix.android.roadcam;

public class CamShortcut {
	String name;
	String roadId;
	String camId;
	String description;

	public CamShortcut(String name, String roadId, String camId, String description) {
		this.name = name;
		this.roadId = roadId;
		this.camId = camId;
		this.description = description;
	}

	public static CamShortcut decode(String s) {
		try {
			// '$' is escaped because split takes a regex. Null input or fewer than four fields
			// gives null, through the length check or the caught exception.
			String[] data = s.split("\\$");
			if (data.length<2)
				return null;
			return new CamShortcut(data[0], data[1], data[2], data[3]);
		} catch (Exception e) {
			// do nothing
		}
		return null;
	}

	public String encode() {
		return name+"$"+roadId+"$"+camId+"$"+description;
	}
}
