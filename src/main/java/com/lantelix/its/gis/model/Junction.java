/*
 * Describes one link with a type, source lane, target node, target lane and cost, and streams
 * itself as short, byte, short, byte, short in that order.
 */
package com.lantelix.its.gis.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class Junction implements Serializable{

	protected int type;
	protected int fromLane;
	protected int toNode;
	protected int toLane;
	protected int cost;

	public Junction() {

	}

	public int getType() {
		return this.type;
	}

	public void setFromLane(int fromLane) {
		this.fromLane = fromLane;
	}

	public void read(DataInputStream dis) throws IOException {
		// Each read width must match write; shorts and bytes come back sign-extended, so only
		// values in -32768..32767 and -128..127 return unchanged.
		type = dis.readShort();
		fromLane = dis.readByte();
		toNode = dis.readShort();
		toLane = dis.readByte();
		cost = dis.readShort();
	}

	public void write(DataOutputStream dos) throws IOException {
		dos.writeShort(type);
		int byt = fromLane;
		// Lanes above 127 are clamped: 200 is written as 127 instead of wrapping to -56 on read.
		if (byt > 127)
			byt = 127;
		dos.writeByte(byt);
		dos.writeShort(toNode);
		byt = toLane;
		if (byt > 127)
			byt = 127;
		dos.writeByte(byt);
		dos.writeShort(cost);
	}

	public int getFromLane() {
		return this.fromLane;
	}

	public int getCost() {
		return this.cost;
	}

	public String toString() {
		return "[" + type + "," + fromLane + "," + toNode + "," + toLane + "," + cost + "]";
	}
}
