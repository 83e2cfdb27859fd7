/*
 * Uses the same stream layout as Annotation, a float position then label and note as UTF strings,
 * and serves RouteData's milestone lists with ordering and equality.
 */
package com.lantelix.its.gis.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;

public class Milestone implements Comparable<Milestone> {

	protected float position;
	protected String label;
	protected String note;

	public Milestone() {

	}

	@Override
	public int compareTo(Milestone node) {
		if (position > node.position)
			return 1;
		else if (position == node.position)
			return 0;
		else
			return -1;
	}

	public void read(DataInputStream dis) throws IOException {
		position = dis.readFloat();
		label = dis.readUTF();
		note = dis.readUTF();
	}

	public void write(DataOutputStream dos) throws IOException {
		dos.writeFloat(position);
		if (label != null)
			dos.writeUTF(label);
		else
			dos.writeUTF("");
		if (note != null)
			dos.writeUTF(note);
		else
			dos.writeUTF("");
	}

	/**
	 * Equality and hashCode use position and label but ignore the note, so milestones that differ
	 * only in note are equal.
	 */
	public boolean equals(Object objNode) {
		if (objNode == null)
			return false;
		if (!(objNode instanceof Milestone))
			return false;
		if (position != ((Milestone) objNode).position)
			return false;
		return Objects.equals(label, ((Milestone) objNode).label);
	}

	public int hashCode() {
		return Objects.hash(position, label);
	}

	public String toString() {
		return "[" + position + "," + label + ",(" + note + ")]";
	}
}
