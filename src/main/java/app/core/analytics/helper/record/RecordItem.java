/*
 * Route point that also carries an integer decodeId and value and label strings.
 */
package app.core.analytics.helper.record;

import app.route.model.RoutePoint;

/**
 * Track record 點資料
 *
 */
public class RecordItem extends RoutePoint {
    public int decodeId;
    public String value;
    public String label;
}
