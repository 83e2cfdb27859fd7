/*
 * A point on a route with its type, direction, name, ids, mileage and coordinates, plus helpers
 * for its direction.
 */
package app.route.model;

/**
 * ルートポイント
 */
public class RoutePoint {

	/** ポイント種別*/
	public byte type;
	
	/** 進行方向種別*/
	public byte dir;
	
	/** ポイント名*/
	public String name;
	
	/** ポイントID*/
	public String id;
	
	/** ルートID*/
	public String routeId;
	
	/** キロ程*/
	public float mileage;
	
	/** 緯度*/
	public float lat;
	
	/** 経度*/
	public float lng;
	
	/**
	 * ポイントの進行方向名称を返す。
	 */
	public String getDirName() {
		// Direction codes 3 to 6 map to the south, north, east and west names; any other code
		// gives null.
		switch (dir) {
		case 3: return "南下";
		case 4: return "北上";
		case 5: return "東向";
		case 6: return "西向";
		default:return null;
		}
	}
	
	/**
	 * 進行方向が南下(3)・東向(5)以外の場合にtrueを返す。
	 */
	public boolean isReverse() {
		switch (dir) {
		case 3: case 5: return false;
		default:return true;
		}
	}
	
	/**
	 * 対象ポイントの内容をコピーする。
	 * @param p
	 */
	public void populate(RoutePoint p) {
		// Copies all eight fields; the strings are shared references, not duplicates.
		this.type = p.type;
		this.dir = p.dir;
		this.name = p.name;
		this.id = p.id;
		this.routeId = p.routeId;
		this.mileage = p.mileage;
		this.lat = p.lat;
		this.lng = p.lng;
	}
	
	/*
	 * (非 Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return routeId + "," + name + ":" + mileage + "," + lat + "," + lng;
	}
	
}
