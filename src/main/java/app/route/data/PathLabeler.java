/*
 * Declares lookups of a name, a description and a list of labels for a Path.
 */
package app.route.data;

import app.route.model.Path;

public class PathLabeler {

	public String getName(Path path) {
		throw null;
	}
	
	public String getDescription(Path path) {
		throw null;
	}
	
	public String[] getLabels(Path path) {
		throw null;
	}
	
}
