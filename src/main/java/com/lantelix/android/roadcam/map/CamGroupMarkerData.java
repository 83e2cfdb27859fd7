/*
 * Groups route points under camera-group markers parsed from "lat,lng" strings. assignMarker()
 * hands each point to the marker RoadCamLocationUtil picks as nearest. findCamGroupMarker() finds
 * the marker holding a point by matching routeId and id.
 */
package com.lantelix.android.roadcam.map;

import android.graphics.Bitmap;

import app.route.model.RoutePoint;

import java.util.ArrayList;
import java.util.List;

public class CamGroupMarkerData {
	
	public List<CamGroupMarker> camGroupMarkerList = new ArrayList<CamGroupMarker>();
	
	public CamGroupMarkerData(String[] gpsArray) {
		for (String gpsStr : gpsArray) {
			CamGroupMarker camGroupMarker = new CamGroupMarker(gpsStr);
			camGroupMarkerList.add(camGroupMarker);
		}
	}

	/**
	 * When the utility returns null, the point is not attached anywhere.
	 */
	public void assignMarker(RoutePoint routePoint) {
		CamGroupMarker shortDistanceCamGroupMarker = RoadCamLocationUtil.getShortDistanceCamGroupMarker(camGroupMarkerList, routePoint); 
		if (shortDistanceCamGroupMarker != null) {
			shortDistanceCamGroupMarker.addCamNodeInfo(routePoint);
		}
	}
	
	/**
	 * Scans every marker's points in list order and returns the first match, or null.
	 */
	public CamGroupMarker findCamGroupMarker(RoutePoint routePoint) {
		for (CamGroupMarker cMarker : camGroupMarkerList) {
			for (RoutePoint rp : cMarker.getCamNodeInfos()) {
    			if (routePoint.routeId.equals(rp.routeId) && routePoint.id.equals(rp.id)) {
    				return cMarker;
    			}
    		}
		}
		return null;
	}
	
	public class CamGroupMarker {
		public int bmpWidth;
		public int bmpHeight;
		public float lat;
		public float lng;
		
		private List<RoutePoint> camNodeInfos = new ArrayList<RoutePoint>();

		/**
		 * Needs at least two comma-separated fields. "25.03, 121.56" gives lat 25.03 and lng
		 * 121.56, and extra fields are ignored. Fewer fields throw ArrayIndexOutOfBoundsException
		 * and non-numbers throw NumberFormatException.
		 */
		public CamGroupMarker(String gpsStr) {
			String[] latlng = gpsStr.split(",");
			lat = Float.parseFloat(latlng[0].trim());
			lng = Float.parseFloat(latlng[1].trim());
		}
		
		public void addCamNodeInfo(RoutePoint routePoint) {
			camNodeInfos.add(routePoint);
		}
		
		public RoutePoint getCamNodeInfo(int index) {
			return camNodeInfos.get(index);
		}
		
		public int getCamNodeInfoSize() {
			return camNodeInfos.size();
		}
		
		/**
		 * Returns the internal list itself, so callers see and can change later additions.
		 */
		public List<RoutePoint> getCamNodeInfos() {
			return camNodeInfos;
		}
		
		public void setBitmapWh(Bitmap bmp) {
			bmpWidth = bmp.getWidth();
			bmpHeight = bmp.getHeight();
		}
		
		public void setLatLng(float lat, float lng) {
			this.lat = lat;
			this.lng = lng;
		}
	}
}
