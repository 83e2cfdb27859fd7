/*
 * Holds route points and finds the ones nearest to a location. Points are kept per route id and in
 * two flat lists, standard and N/F, which a loader fills. Both nearest-point searches rank a list
 * by an approximate squared distance on coordinates scaled by 100000. The per-route search also
 * pairs each hit with nearby type-11 points from that hit's route.
 */
package app.route.data;

import app.route.model.RoutePoint;
import com.lantelix.its.gis.GeoPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class RouteTable {
	
	/**
	 * Templates in which "{0}" is replaced by a parameter taken from a point id.
	 */
	public static class Meta {
		public int kind;
		public String nameTemplate, urlTemplate;
	}
	
	protected int totalCount;
	protected String serviceName;
	protected Meta[] metas;
	protected HashMap<String, RoutePoint[]> pointsByRoute = new HashMap<String, RoutePoint[]>();
	
	/** 種別 11/16/17/18 のポイント*/
	protected ArrayList<RoutePoint> standardPoints = new ArrayList<RoutePoint>();
	/** 上記以外の種別で、ルートIDが "N" または "F" で始まるポイント*/
	protected ArrayList<RoutePoint> nfPoints = new ArrayList<RoutePoint>();
	
	/** データ中の総数を返す。*/
	public int getTotalCount() { return totalCount; }
	
	/**
	 * ルートのポイントを設定する。
	 * @param routeId ルートID
	 * @param points ポイント一覧
	 */
	public void putRoutePoints(String routeId, RoutePoint[] points) {
		pointsByRoute.put(routeId, points);
	}
	
	/**
	 * 指定座標から、近い順の標準ポイントを取得する。
	 * @param loc 現在地
	 * @param num 取得件数
	 */
	public RoutePoint[] findNearestPoints(GeoPoint loc, int num) {
		
		// Coordinates are scaled by 100000 and truncated, so 35.123456 becomes 3512345; x is
		// compared with lat and y with lng.
		long qx=(long)(loc.getX()*100000), qy=(long)(loc.getY()*100000);
		long[] list = new long[standardPoints.size()];
		for (int i=0; i<list.length; i++) {
			RoutePoint p1 = standardPoints.get(i);
			long a = qx - (long)(p1.lat*100000), b = qy - (long)(p1.lng*100000);
			// The second-axis difference is weighted by 13/12 in integer math, so 120 becomes 130.
			b = (b * 13) / 12;
			// 距離の二乗を上位ビットに、インデックスを下位12ビットに格納する
			list[i] = ((a*a+b*b) << 12) + i;
			if (list[i] < 0) {
				list[i] = Long.MAX_VALUE << i+12;
			}
		}
		// Sorting orders the points by distance: a=3, b=4 at index 7 packs to 102407, whose low 12
		// bits give back 7.
		Arrays.sort(list);
		// num must not exceed the number of standard points, or the loop reads past the sorted
		// array.
		RoutePoint[] ret = new RoutePoint[num];
		for (int i=0; i<num; i++) {
			ret[i] = standardPoints.get((int)(list[i]&0xFFF));
		}
		return ret;
	}
	
	/**
	 * 指定座標から、違うルート別に近い順のポイントを取得する。
	 * 1件ごとに、ポイント・前方の順方向ポイント・後方の逆方向ポイントの3要素を返す。
	 * @param loc 現在地
	 * @param num 取得件数
	 * @param max ルートごとの最大件数
	 */
	public RoutePoint[] findNearestPointsPerRoute(GeoPoint loc, int num, int max) {
		
		long qx=(long)(loc.getX()*100000), qy=(long)(loc.getY()*100000);
		long[] list = new long[nfPoints.size()];
		for (int i=0; i<list.length; i++) {
			RoutePoint p1 = nfPoints.get(i);
			long a = qx - (long)(p1.lat*100000), b = qy - (long)(p1.lng*100000);
			b = (b * 13) / 12;
			// 距離の二乗を上位ビットに、インデックスを下位12ビットに格納する
			list[i] = ((a*a+b*b) << 12) + i;
			if (list[i] < 0) {
				list[i] = Long.MAX_VALUE << i+12;
			}
		}
		Arrays.sort(list);
		// Results come in triples, and the slots after the last hit stay null when fewer than num
		// points qualify.
		RoutePoint[] ret = new RoutePoint[num*3];
		HashMap<String,Integer> routeNums = new HashMap<String,Integer>();
		int found = 0;
		for (int i=0; i<list.length; i++) {
			RoutePoint p = nfPoints.get((int)(list[i] & 0xFFF));
			Integer rn = routeNums.get(p.routeId);
			if (rn == null) {
				routeNums.put(p.routeId, 1);
			} else {
				// Once a route has produced max hits, its farther points are skipped.
				if (rn >= max) continue;
				routeNums.put(p.routeId, rn+1);
			}
			// The hit's route must have been registered through putRoutePoints, or points is null.
			RoutePoint[] points = pointsByRoute.get(p.routeId);
			int baseIndex = found * 3;
			ret[baseIndex] = p;
			float mileage = p.mileage;
			RoutePoint n = null, l = null;
			// Among the route's type-11 points, n is the first forward one at or ahead of the
			// hit's mileage and ends the scan; l is the last reverse one behind it that is seen
			// before then.
			for (int k=0; k<points.length; k++) {
				RoutePoint p2 = points[k];
				if (p2.type != 11) continue;
				double a = p2.mileage - mileage;
				boolean rev = p2.isReverse();
				if (a > -0.0001) {
					if (!rev) {
						n = p2;
						break;
					}
				} else {
					if (rev) {
						l = p2;
					}
				}
			}
			ret[baseIndex+1] = n;
			ret[baseIndex+2] = l;
			found ++;
			if (found >= num) break;
		}
		return ret;
	}
	
	/** ルートのポイントを取得する。*/
	public RoutePoint[] getRoutePoints(String routeId) {
		return pointsByRoute.get(routeId);
	}
	
	/**
	 * サービス名を取得する。
	 */
	public String getServiceName() {
		return serviceName;
	}
	
}
