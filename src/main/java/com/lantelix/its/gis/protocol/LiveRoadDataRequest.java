/*
 * Builds and reads the request bytes: the setters fill the fields, toBytes writes them with
 * DataOutputStream, and parse reads them back in the same order, so the two methods must change
 * together.
 */
package com.lantelix.its.gis.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Asks for the live data of one road camera in one direction. Layout: byte version, byte type,
 * then UTF roadCamId and int direction.
 */
public class LiveRoadDataRequest {

	private byte version;
	private byte type;
	private String roadCamId;
	private int direction;

	public void setVersion(byte version) {
		this.version = version;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public void setRoadCamId(String roadCamId) {
		this.roadCamId = roadCamId;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public byte getVersion() {
		return version;
	}

	public byte getType() {
		return type;
	}

	public String getRoadCamId() {
		return roadCamId;
	}

	public int getDirection() {
		return direction;
	}

	public byte[] toBytes() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeByte(version);
		dos.writeByte(type);
		// writeUTF writes a two-byte length and then modified UTF-8; a null id throws, and so does
		// an id over 65535 encoded bytes.
		dos.writeUTF(roadCamId);
		// Four bytes, big-endian; for example version 1, type 2, id "A" and direction 3 give 01 02
		// 00 01 41 00 00 00 03.
		dos.writeInt(direction);
		dos.flush();
		return bos.toByteArray();
	}

	public static LiveRoadDataRequest parse(byte[] data) throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		LiveRoadDataRequest request = new LiveRoadDataRequest();
		request.version = dis.readByte();
		request.type = dis.readByte();
		request.roadCamId = dis.readUTF();
		request.direction = dis.readInt();
		// Bytes after the direction are ignored, and too few bytes throw EOFException.
		return request;
	}
}
