/*
 * A RoutePoint that carries one extra byte of flags.
 */
package app.route.data;

import app.route.model.RoutePoint;

public class ExtendedRoutePoint extends RoutePoint {

	public byte flags;
	
}
