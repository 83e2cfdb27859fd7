/*
 * Tracks the device's position and heading on a Google map and picks the road camera ahead,
 * reporting it through OnMyLocationOverlayListener. Location fixes pass through onLocationChanged,
 * which classifies the user as still, driving, or driving on a freeway. It also refreshes a
 * nearby-camera list, moves the car marker and chooses a camera either by heading (city) or by
 * route mileage (freeway). While still, orientation sensors take over heading updates through
 * onSensorChanged. The constructor replays the last known fix and then calls onResume; the owning
 * activity must pair onPause and onResume to register and unregister the broadcast receiver and
 * sensors.
 */
package com.lantelix.android.roadcam.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Toast;

import c.b.a.c.tracking.TrackRecorder;
import app.core.analytics.helper.util.ToastUtil;
import app.route.model.RoutePoint;
import app.route.data.RouteDatabase;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lantelix.android.roadcam.MyApplication;
import com.lantelix.android.roadcam.R;
import com.lantelix.its.gis.GisMapMatcher;
import com.lantelix.its.gis.FreewayQueryResult;
import com.lantelix.its.gis.GeoPoint;
import com.lantelix.its.gis.SimpleGis;

import java.util.List;
import java.util.Properties;

public class MyCustomizedLocationOverlay implements SensorEventListener {

	/**
	 * Receives the camera chosen as lying ahead; both the location path and the sensor path call
	 * it, and only with a non-null camera.
	 */
	interface OnMyLocationOverlayListener  {
		void onFrontCamChange(RoutePoint frontCam);
	}
	
	private final static String TAG=MyCustomizedLocationOverlay.class.getSimpleName();
	private List<RoutePoint> camNodeInfos;	
	private GoogleMap mapView;	
	private MyApplication myApplication;
	private SimpleGis simpleGis;	
	private RouteDatabase roadCamGisData;
	private Location lastMyLocation;
	private float lastBearing;
	private TrafficMapActivity trafficMapActivity;
	private TrackRecorder trackRecorder;
	private OnMyLocationOverlayListener onMyLocationOverlayListener;
	private boolean isAcceptSensorEvent=true;
	
	private GpsChangeReceiver gpsChangeReceiver=new GpsChangeReceiver();
	/**
	 * Shows a GPS on/off toast when location providers change, but only while location tracking is
	 * selected; uses lm, which the constructor sets before onResume registers this receiver.
	 */
	class GpsChangeReceiver extends BroadcastReceiver {  
		@Override  
		public void onReceive(Context context, Intent intent) {  
			if(intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)){  
				if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER)){  	
					if(!isLocationSelected) return;
					ToastUtil.showToast(trafficMapActivity, "GPS on!", Toast.LENGTH_LONG); 
				}else{  
					if(!isLocationSelected) return;
					ToastUtil.showToast(trafficMapActivity, "GPS off!", Toast.LENGTH_LONG);	
				}  
			}  
		}  
	}  
	
	
	/*****************************************************************************
	 * 設定 GPS 所得網路 tower 角度等資訊的最小差異，超過此差異才更新 GPS 資訊
	 * 設定 GPS 所得網路 tower 距離資訊的最小差異，超過此差異才更新 GPS 資訊
	 ****************************************************************************/
	private static float DistanceAccuracy = 0.03f;
	/**
	 * Both values are passed unchanged as tolerances to SimpleGis.queryFreeway on every freeway
	 * query.
	 */
	private static float BearingAccuracy  = 20.00f;

	/**
	 * While true, fixes still move the marker but no longer recentre the map camera.
	 */
	private boolean isTouchMapView;
	
	/****************************
	 * 從前端來的感測器事件回調 
	 ****************************/
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	/*****************************
	 * 從後端來的 location 事件回調 
	 *****************************/
	private long lastLocationChangedTime;
	/**
	 * Rate-limits freeway queries; resetting it to 0 forces a query on the next GPS fix in a
	 * moving state.
	 */
	private long lastQueryFreewayTime;

	private GeoPoint lastCreateAreaCamNodeInfosGisLatLng;
	private boolean isPause;
	private boolean isRegisterSensor;
	private long lastGPSTime;
	/**
	 * Hysteresis timestamps: 0 means no pending transition. They record the first consecutive
	 * query that disagrees with the current freeway state.
	 */
	private long leaveOnFreewayTime;
	private long startOnFreewayTime;
	
	long lastFrontCamFromSensorChangedTime;
	float lastFrontCamFromSensorChangedBearing;
	
	/**
	 * Dedupes by fix time, so replaying the same Location object returns at once. A GPS fix may
	 * run a freeway query; a network fix arriving within 6 s of a GPS fix is dropped before any
	 * state, marker or camera is updated. The status only enters or leaves the freeway state after
	 * query results disagree with it for more than USE_STATUS_JUDGE_TIME. Example: matches at 0,
	 * 2.1, 4.2 and 6.3 s while DRIVING set startOnFreewayTime at 0, then switch at 6.3 s because
	 * 6300 > 6000.
	 */
	public synchronized void onLocationChanged(Location location){
		if(location.getTime()==lastLocationChangedTime) return;
		lastLocationChangedTime=location.getTime();
		if(trackRecorder!=null){
			trackRecorder.writeLocation(location);
		}
		
		long curTime=System.currentTimeMillis();
	  	
		FreewayQueryResult freewayQueryResult=null;
		boolean isQuery=false;
		
		/**
		 * 判別是否是靜置或高速公路上
		 */
		if(useStatus!=USE_STATUS_DRIVING_ON_FREEWAY){
			//先判斷速度
			useStatus= (location.getSpeed()>2) ? USE_STATUS_DRIVING : USE_STATUS_STILL ;
		}
		if(location.getProvider().equals(LocationManager.GPS_PROVIDER)){
			lastGPSTime=curTime;
			if(useStatus!=USE_STATUS_STILL){
				long duration=curTime-lastQueryFreewayTime;
				// The query interval is longer on a freeway: 5 s instead of 2 s.
				isQuery= (useStatus==USE_STATUS_DRIVING_ON_FREEWAY) ? duration>5000 : duration>2000;
				if(isQuery){
					lastQueryFreewayTime=curTime;
					freewayQueryResult = simpleGis.queryFreeway(gisFreewayQueryContextInertia, new GeoPoint(location.getLatitude(), location.getLongitude()), 
							location.getBearing(), DistanceAccuracy, BearingAccuracy, location.getAccuracy()/1000);
					if(freewayQueryResult==null){//不在高速公路的路段上
						if(useStatus==USE_STATUS_DRIVING){
							// A single miss while merely driving restarts the entry timer, so
							// entering the freeway state needs an unbroken run of matches.
							startOnFreewayTime=0;
						}else if(useStatus==USE_STATUS_DRIVING_ON_FREEWAY){//原在高速公路的路段上
							if(leaveOnFreewayTime==0){
								leaveOnFreewayTime=curTime;
							}else if(curTime-leaveOnFreewayTime>USE_STATUS_JUDGE_TIME){
								useStatus=USE_STATUS_DRIVING;
							}
						}
					}else{//查到在高速公路的路段上
						if(useStatus==USE_STATUS_DRIVING){
							if(startOnFreewayTime==0){
								startOnFreewayTime=curTime;
							}else if(curTime-startOnFreewayTime>USE_STATUS_JUDGE_TIME){
								useStatus=USE_STATUS_DRIVING_ON_FREEWAY;
							}
						}else if(useStatus==USE_STATUS_DRIVING_ON_FREEWAY){
							// A match while on the freeway cancels any pending leave timer, so a
							// single dropped match does not end the freeway state.
							leaveOnFreewayTime=0;
						}
					}
				}
			}

		}else{
			if(curTime-lastGPSTime<6000){//GPS事件後6秒內忽略網路事件
				return;
			}
		}

		
		// The area list and the front-camera search below read this fix.
		lastMyLocation=location;
		// On a freeway the city area list is not rebuilt; cameras there come from the route's
		// point table instead.
		if(isLocationSelected && useStatus!=USE_STATUS_DRIVING_ON_FREEWAY){
			createCurAreaCamNodeInfos();
		}
			
		// Sensors drive the heading only while still; once moving, GPS bearing is used and the
		// sensors are released.
		if(useStatus==USE_STATUS_STILL){
			registerSensor();
		}else{
			unregisterSensor();	
			if(isLocationSelected){
				RoutePoint cameraRecord=null;
				if(useStatus==USE_STATUS_DRIVING){	
					// freewayQueryResult is non-null only when a query ran on this fix, so an
					// unmatched or skipped query falls back to the bearing-based city search.
					if(freewayQueryResult==null || !isQuery){
						cameraRecord=playFrontCamOnCity(location.getBearing());
					}else{
						cameraRecord=playFrontCamOnFreeway(freewayQueryResult);
					}
				}else if(useStatus==USE_STATUS_DRIVING_ON_FREEWAY){
					// On a freeway, fixes without a fresh query leave the previously reported
					// camera in place.
					if(freewayQueryResult!=null && isQuery){
						cameraRecord=playFrontCamOnFreeway(freewayQueryResult);
					}
				}				
				if(cameraRecord!=null){
					onMyLocationOverlayListener.onFrontCamChange(cameraRecord);
				}
			}
		}
		if(isLocationSelected && !isTouchMapView){
			LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
			mapView.moveCamera(CameraUpdateFactory.newLatLng(latLng));
		}
		
		// The marker always follows the fix, but its rotation comes from GPS bearing only when
		// moving; when still, onSensorChanged rotates it.
		marker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
		if(useStatus!=USE_STATUS_STILL)
			drawMarker(location.getBearing());
	}
	
    
	/**
	 * Registers either the orientation sensor or the accelerometer/magnetometer pair, as chosen by
	 * the constructor. The method is idempotent through isRegisterSensor and refuses while paused,
	 * unsupported or not still.
	 */
	private void registerSensor(){
		if(isPause)return;
		if(!isSupportSensor) return;
		if(isRegisterSensor) return;
		if (useStatus!=USE_STATUS_STILL) return;
		isRegisterSensor=true;
		if (oSensor != null) {
			sm.registerListener(MyCustomizedLocationOverlay.this, oSensor,
					SensorManager.SENSOR_DELAY_NORMAL);
		}
		if(aSensor!=null){
			sm.registerListener(MyCustomizedLocationOverlay.this, aSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		if(mSensor!=null){
			sm.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	
    private void unregisterSensor(){    	
		if(!isSupportSensor) return;
		if(!isRegisterSensor) return;
		isRegisterSensor=false;
        if(oSensor!=null){
        	sm.unregisterListener(this,oSensor);
        }
        if(aSensor!=null){
        	sm.unregisterListener(this,aSensor);
        }
        if(mSensor!=null){
        	sm.unregisterListener(this,mSensor);
        }    	
    }

    /**
     * Must be paired with onResume, since the receiver is unregistered here and registered there.
     */
    public void onPause() {
    	isPause=true;
		
		trafficMapActivity.unregisterReceiver(gpsChangeReceiver);  
		
		unregisterSensor();
    }

    /**
     * Resets the status to still and clears both freeway timers, so after a resume the freeway
     * state is re-earned through the hysteresis in onLocationChanged.
     */
    public void onResume() {  
    	isPause=false;

    	startOnFreewayTime=0l;
		leaveOnFreewayTime=0l;
		useStatus=USE_STATUS_STILL;
		
		isAcceptSensorEvent=true;
		
		IntentFilter filter = new IntentFilter();  
		filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);  
		trafficMapActivity.registerReceiver(gpsChangeReceiver, filter); 
		
		registerSensor();
    }

    
	private float[] magneticFieldValues;
	private float[] accelerometerValues;
	private SensorManager sm;
	private Sensor aSensor;
	private Sensor oSensor;
	private Sensor mSensor;
	@Override
   	public void onSensorChanged(SensorEvent event) {
		if(!isRegisterSensor){
			unregisterSensor();
		}
		if(!isAcceptSensorEvent) return;
		float bearing=Float.MIN_VALUE;
   		if(event.sensor.getType()==Sensor.TYPE_MAGNETIC_FIELD){
   			magneticFieldValues=event.values;
       	}else if(event.sensor.getType()==Sensor.TYPE_ACCELEROMETER){
       		accelerometerValues=event.values;
       	}else if(event.sensor.getType()==Sensor.TYPE_ORIENTATION){
       		bearing=event.values[0];
       	}
   		if(magneticFieldValues!=null && accelerometerValues!=null){   			
   			float[] values = new float[3];
   			float[] R = new float[9];
   			SensorManager.getRotationMatrix(R, null, accelerometerValues, magneticFieldValues);
   			SensorManager.getOrientation(R, values);
   			bearing = (float) Math.toDegrees(values[0]);
   		}
   		if(bearing==Float.MIN_VALUE) return;
   		drawMarker(bearing);
   		if(!isLocationSelected) return;
		long curTime=System.currentTimeMillis();
		// Throttles camera searches: a heading change under 6 degrees within 2 s of the last
		// reported camera is ignored. Example: last 90 degrees at 1 s ago, now 94 degrees means
		// skip; 97 degrees means search.
		if(Math.abs(bearing-lastFrontCamFromSensorChangedBearing)<6 && curTime-lastFrontCamFromSensorChangedTime<2000) return;
		
		RoutePoint cameraRecord = playFrontCamOnCity(bearing);	
		if(cameraRecord !=null){
			lastFrontCamFromSensorChangedTime=curTime;
			lastFrontCamFromSensorChangedBearing=bearing;
			onMyLocationOverlayListener.onFrontCamChange(cameraRecord);
		}
    }
	
	
	/************************
	 * 動態參數 
	 ************************/
	private float playFrontCamAfterDistanceOnFreeway = 0.6f;
	/**
	 * Distance thresholds compared with the GIS mileage and RoadCamLocationUtil distances;
	 * createCamAreaRange is passed to getAreaCamNodeInfos.
	 */
	private float playFrontCamAfterDistanceOnCity = 0.2f;
	private int createCamAreaRange=2000;
	private int allowCamAngle=25; //只要是 bearing 正負傾角在 allowCamAngle 度內, 就進入可 playFrontCam 範圍

	/**
	 * Each key overrides its default only when present. Parsing stops at the first malformed
	 * value, so keys before it keep their new values and later keys keep their old ones.
	 */
	public void setDynaConfig(Properties dynaConfig){
		try{
			String value=dynaConfig.getProperty("playFrontCamAfterDistanceOnFreeway");
			if(value!=null) playFrontCamAfterDistanceOnFreeway = Float.parseFloat(value);
			
			value=dynaConfig.getProperty("playFrontCamAfterDistanceOnCity");
			if(value!=null) playFrontCamAfterDistanceOnCity = Float.parseFloat(value);

			value=dynaConfig.getProperty("createCamAreaRange");
			if(value!=null) createCamAreaRange = Integer.parseInt(value);
			
			value=dynaConfig.getProperty("allowCamAngle");
			if(value!=null) allowCamAngle = Integer.parseInt(value);
			
		}catch(Exception e){
			
		}
	}

	private BitmapDescriptor marker1Bmp;
	private BitmapDescriptor marker2Bmp;

	private Marker marker;
	private BitmapDescriptor curmarkerBmp;
	private LocationManager lm;

	private boolean isSupportSensor=false;
	/**
	 * Uses the orientation sensor when present; otherwise sensor support needs both accelerometer
	 * and magnetometer. The marker is added before the last known fix is replayed, because
	 * onLocationChanged moves it. onResume runs last to register the receiver and, while still,
	 * the sensors.
	 */
	public MyCustomizedLocationOverlay(TrafficMapActivity trafficMapActivity, GoogleMap map, OnMyLocationOverlayListener onMyLocationOverlayListener){
		this.trafficMapActivity=trafficMapActivity;
		mapView=map;
		this.onMyLocationOverlayListener=onMyLocationOverlayListener;		
        myApplication=trafficMapActivity.myApplication;
        simpleGis=myApplication.getSimpleGis();
		roadCamGisData=myApplication.getRoadCamGisData();
		
		marker1Bmp=BitmapDescriptorFactory.fromResource(R.drawable.car_off);
		marker2Bmp=BitmapDescriptorFactory.fromResource(R.drawable.car_on);
		
		lm =  (LocationManager)trafficMapActivity.getSystemService(Context.LOCATION_SERVICE);  
        sm=(SensorManager)trafficMapActivity.getSystemService(Context.SENSOR_SERVICE);
		oSensor= sm.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		if(oSensor==null){
			aSensor=sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	        mSensor=sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		}
		isSupportSensor = oSensor!=null || aSensor!=null && mSensor!=null;
		
		curmarkerBmp=marker1Bmp;
        MarkerOptions op=new MarkerOptions()
        		.position(new LatLng(0,0))
        		.icon(curmarkerBmp)
        		.anchor(0.5f, 0.5f)
        		.flat(true);
        marker=mapView.addMarker(op); 
        gisFreewayQueryContextInertia.setSwitchThreshold(changeRouteThreshold);
		gisFreewayQueryContextInertia.setStableThreshold(lockRouteThreshold);
        lastMyLocation=myApplication.getLastLocation();
        if(lastMyLocation!=null){
        	onLocationChanged(lastMyLocation);
        }
        
		onResume();
	}		

	
	/**
	 * Rebuilds the nearby camera list only after moving at least
	 * CREATE_AREA_CAM_NODE_INFOS_DISTANCE, as measured by RoadCamLocationUtil.getDistance, from
	 * the last rebuild point. The first call always rebuilds because the distance starts at
	 * Float.MAX_VALUE. It does nothing until both a fix and the full camera list exist.
	 */
	private void createCurAreaCamNodeInfos(){
		if(lastMyLocation!=null && this.camNodeInfos!=null){
			GeoPoint gpsLatLng = new GeoPoint(lastMyLocation.getLatitude(), lastMyLocation.getLongitude());
			float d1000Float;
			if(lastCreateAreaCamNodeInfosGisLatLng!=null){
				d1000Float=RoadCamLocationUtil.getDistance(gpsLatLng.getX(), gpsLatLng.getY(), lastCreateAreaCamNodeInfosGisLatLng.getX(), lastCreateAreaCamNodeInfosGisLatLng.getY());
			}else{
				d1000Float=Float.MAX_VALUE;
			}
			if(d1000Float<CREATE_AREA_CAM_NODE_INFOS_DISTANCE){
				return;
			}
			curAreaCamNodeInfos=RoadCamLocationUtil.getAreaCamNodeInfos(camNodeInfos, lastMyLocation, createCamAreaRange);
			lastCreateAreaCamNodeInfosGisLatLng=gpsLatLng;
		}
	}
	
	
	private void drawMarker(float bearing){
		// Compares truncated degrees, so 45.2 to 45.9 does not rotate the marker, while 45.9 to
		// 46.1 does.
		if((int)bearing==(int)lastBearing) return;
		lastBearing=bearing;
		marker.setRotation(bearing);
	}
	
	public void drawMarker(int bearing){
		
	}

	
	/*******************************
	 * 選定定位功能開啟或關閉事件
	 * 關閉需要由外部設為 false
	 *******************************/
	private boolean isLocationSelected;
	
	/**
	 * Swaps the marker icon and, when enabling, rebuilds the area list and clears
	 * lastQueryFreewayTime so the next GPS fix queries the freeway at once. The flag is stored
	 * only after the replay of lastMyLocation, so that replay still sees the previous value.
	 */
	public void setLocationSelected(boolean isLocationSelected) {
		this.curmarkerBmp = isLocationSelected ?  marker2Bmp : marker1Bmp;
		if(isLocationSelected){
			createCurAreaCamNodeInfos();
			lastQueryFreewayTime=0;
			if(lastMyLocation!=null){
				LatLng latLng = new LatLng(lastMyLocation.getLatitude(), lastMyLocation.getLongitude());
				mapView.moveCamera(CameraUpdateFactory.newLatLng(latLng));
				
				onLocationChanged(lastMyLocation);
				
			}
		}
		this.isLocationSelected = isLocationSelected;
		marker.setIcon(this.curmarkerBmp);
	}

	
	public void setAcceptSensorEvent(boolean isAcceptSensorEvent) {
		this.isAcceptSensorEvent=isAcceptSensorEvent;
	}


	public Location getLastLocation() {
		return lastMyLocation;
	}

	public void setCamNodeInfos(List<RoutePoint> camNodeInfos) {
		this.camNodeInfos=camNodeInfos;
	}

	public void setTouchMapView(boolean isTouchMapView) {
		this.isTouchMapView=isTouchMapView;
	}

	public void setTrackRecorder(TrackRecorder trackRecorder) {
		this.trackRecorder=trackRecorder;
	}
	
		
	private List<RoutePoint> curAreaCamNodeInfos;
	private final int CREATE_AREA_CAM_NODE_INFOS_DISTANCE=1000;
	private final long USE_STATUS_JUDGE_TIME=6000;
	private final int USE_STATUS_STILL=0;
	private final int USE_STATUS_DRIVING=1;
	private final int USE_STATUS_DRIVING_ON_FREEWAY=2;
	private int useStatus=USE_STATUS_STILL;
	/**
	 * Map matcher shared across freeway queries; the constructor configures it with
	 * changeRouteThreshold and lockRouteThreshold.
	 */
	private GisMapMatcher gisFreewayQueryContextInertia=new GisMapMatcher();
	private int changeRouteThreshold=3;
	private int lockRouteThreshold=9;

	/**
	 * 普通路上依行進方向, 在目前區域的攝影機中找前方的攝影機
	 * @param bearing
	 */
	private RoutePoint playFrontCamOnCity(double bearing) {
		if(curAreaCamNodeInfos==null) return null;
		if(bearing<0) bearing+=360;
		RoadCamLocationUtil.JWD locationJwd=new RoadCamLocationUtil.JWD(lastMyLocation.getLatitude(), lastMyLocation.getLongitude());
		for(RoutePoint cameraRecord:curAreaCamNodeInfos){
			RoadCamLocationUtil.JWD cameraRecordJwd=new RoadCamLocationUtil.JWD(cameraRecord.lat,cameraRecord.lng);
			if(!(RoadCamLocationUtil.JWD.distance(locationJwd, cameraRecordJwd)<playFrontCamAfterDistanceOnCity)
					&& Math.abs(bearing-RoadCamLocationUtil.JWD.angle(locationJwd, cameraRecordJwd))<allowCamAngle){
				return cameraRecord;
			}
		}
		return null;
	}
	

	/**
	 * 高速公路上依里程找行進方向前方的攝影機, 找不到時回傳最接近的同向攝影機
	 * @param freewayQueryResult
	 * @return
	 */
	private RoutePoint playFrontCamOnFreeway(FreewayQueryResult freewayQueryResult){
		// The route id's last character gives the direction: 'S' or 'E' mean mileage increases.
		// The id without that character selects the route's point table.
		String freewayRouteId = freewayQueryResult.getRouteId();
		int lastIdx=0;
		RoutePoint[] nodes=roadCamGisData.getRoutePoints(freewayRouteId.substring(0, freewayRouteId.length()-1));
		double mileage=freewayQueryResult.getMileage();
		char lastChar=freewayRouteId.charAt(freewayRouteId.length()-1);
		RoutePoint camResult = null;
		// Reverse direction scans from the end for type-11 reverse cameras whose mileage is below
		// the current mileage minus the offset. If none is found, it falls back to the
		// lowest-index reverse camera seen, or index 0 if there is none.
		if(lastChar!='S' && lastChar!='E'){
			//反向行駛, 里程遞減
			double limitMileage=mileage-playFrontCamAfterDistanceOnFreeway;
			for(int i=nodes.length-1;i>=0;i--){
				RoutePoint node=nodes[i];
				if(node.type==11 && node.isReverse()){
					if(node.mileage<limitMileage){
						camResult=node;
						break;
					}
					lastIdx=i;
				}
			}
			if(camResult==null){
				camResult=nodes[lastIdx];
			}
			return camResult;
		}
		//順向行駛, 里程遞增
		double limitMileage=mileage+playFrontCamAfterDistanceOnFreeway;
		int forwardIdx=0;
		for(;lastIdx<nodes.length;lastIdx++){
			RoutePoint node=nodes[lastIdx];
			if(node.type==11 && !node.isReverse()){
				if(node.mileage>limitMileage){
					camResult=node;
					break;
				}
				forwardIdx=lastIdx;
			}
		}
		if(camResult==null){
			camResult=nodes[forwardIdx];
		}
		return camResult;
	}

}
