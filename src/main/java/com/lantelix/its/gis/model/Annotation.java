/*
 * Holds a float position with a name and description, orders by position, and streams itself as a
 * float then two UTF strings, the layout RouteData uses for its annotation lists.
 */
package com.lantelix.its.gis.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Annotation implements Comparable<Annotation> {

	protected float position;
	protected String name;
	protected String description;

	public Annotation() {

	}

	@Override
	public int compareTo(Annotation node) {
		if (position > node.position)
			return 1;
		else if (position == node.position)
			return 0;
		else
			return -1;
	}

	public String getName() {
		return this.name;
	}

	public void read(DataInputStream dis) throws IOException {
		position = dis.readFloat();
		name = dis.readUTF();
		description = dis.readUTF();
	}

	public void write(DataOutputStream dos) throws IOException {
		dos.writeFloat(position);
		// Null text is written as an empty string, so it reads back as "" rather than null.
		if (name != null)
			dos.writeUTF(name);
		else
			dos.writeUTF("");
		if (description != null)
			dos.writeUTF(description);
		else
			dos.writeUTF("");
	}

	public float getPosition() {
		return position;
	}

	public String getDescription() {
		return this.description;
	}

	public String toString() {
		return "[" + position + "," + name + "," + description + "]";
	}
}
