/*
 * Encodes and decodes the response; the public constructor serves the writer and the private one
 * serves parse. resultCode is an int but goes out as one byte, so only its low 8 bits travel: 1
 * round-trips, while 257 is written as 1.
 */
package com.lantelix.its.gis.protocol;

import com.lantelix.its.gis.model.RouteData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Answer to a LiveRoadDataRequest. Layout: byte version, byte type, byte resultCode (1 found),
 * then, only for result code 1, one record in RouteData's read/write layout.
 */
public class LiveRoadDataResponse {

	private byte version;
	private byte type;
	private int resultCode;
	private RouteData routeData;

	private LiveRoadDataResponse() {
	}

	public LiveRoadDataResponse(byte version, byte type, int resultCode, RouteData routeData) {
		this.version = version;
		this.type = type;
		this.resultCode = resultCode;
		this.routeData = routeData;
	}

	public int getResultCode() {
		return resultCode;
	}

	public RouteData getRouteData() {
		return routeData;
	}

	public byte[] toBytes() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeByte(version);
		dos.writeByte(type);
		dos.writeByte(resultCode);
		// The record follows only for code 1; any other code ends the packet after three bytes,
		// and routeData may then be null.
		if (resultCode == 1)
			routeData.write(dos);
		dos.flush();
		return bos.toByteArray();
	}

	public static LiveRoadDataResponse parse(byte[] data) throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		LiveRoadDataResponse response = new LiveRoadDataResponse();
		response.version = dis.readByte();
		response.type = dis.readByte();
		// readByte is signed, so a byte 0xFF reads back as -1, not 255.
		response.resultCode = dis.readByte();
		if (response.resultCode == 1) {
			response.routeData = new RouteData();
			// Nothing marks the record's length, so RouteData.read must consume exactly what write
			// produced.
			response.routeData.read(dis);
		}
		return response;
	}
}
