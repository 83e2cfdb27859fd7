package com.lantelix.its.gis;

/**
 * One driver's matching state for SimpleGis.queryFreeway. Another line takes over from the
 * current one after switchThreshold matches in a row; once the current line has been matched
 * stableThreshold times in a row it is kept while it stays near, even when another line is nearer.
 */
public class GisMapMatcher {

	int switchThreshold = 1, stableThreshold = Integer.MAX_VALUE;
	/** the current line and its matches in a row */
	String current;
	int hits;
	/** the line waiting to take over and its matches in a row */
	String pending;
	int pendingHits;

	public void setSwitchThreshold(int switchThreshold) {
		this.switchThreshold = switchThreshold;
	}

	public void setStableThreshold(int stableThreshold) {
		this.stableThreshold = stableThreshold;
	}

}
