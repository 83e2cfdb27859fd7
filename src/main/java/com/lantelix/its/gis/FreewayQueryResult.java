package com.lantelix.its.gis;

/**
 * A matched freeway position: the route id ending in its direction letter (for example "N1N")
 * and the mileage in km.
 */
public class FreewayQueryResult {

	private final String routeId;
	private final double mileage;

	public FreewayQueryResult(String routeId, double mileage) {
		this.routeId = routeId;
		this.mileage = mileage;
	}

	public String getRouteId() {
		return routeId;
	}

	public double getMileage() {
		return mileage;
	}

}
