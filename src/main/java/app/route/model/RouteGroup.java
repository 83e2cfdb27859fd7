/*
 * A Path that also carries a group id, used for RouteDatabase's group entries.
 */
package app.route.model;

public class RouteGroup extends Path {

	/** グループID*/
	public String groupId;
	
	/*
	 * (非 Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return "groupId:" + groupId + ", name:" + name + ", pathId:" + pathId + ", type:" + type;
	}
	
}
