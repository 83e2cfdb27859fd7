/*
 * Encodes and decodes the speed answer: a two-byte header and a short count, then each RangeEntry
 * written or read by its own methods, in order. The private constructor serves parse and the
 * public one the writer.
 */
package com.lantelix.its.gis.protocol;

import com.lantelix.its.gis.model.RangeEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Answer to a PointSpeedRequest. Layout: byte version, byte type, short count, then count records
 * in RangeEntry's read/write layout.
 */
public class PointSpeedResponse {

	private byte version;
	private byte type;
	private RangeEntry[] rangeEntries;

	private PointSpeedResponse() {
	}

	public PointSpeedResponse(byte version, byte type, RangeEntry[] rangeEntries) {
		this.version = version;
		this.type = type;
		this.rangeEntries = rangeEntries;
	}

	public RangeEntry[] getRangeEntries() {
		return rangeEntries;
	}

	public byte[] toBytes() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeByte(version);
		dos.writeByte(type);
		// The count must fit a signed short: writeShort keeps 16 bits and readShort sign-extends,
		// so 40000 entries read back as -25536, and parse then throws NegativeArraySizeException.
		// A null array throws here.
		dos.writeShort(rangeEntries.length);
		for (RangeEntry entry : rangeEntries)
			entry.write(dos);
		dos.flush();
		return bos.toByteArray();
	}

	public static PointSpeedResponse parse(byte[] data) throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		PointSpeedResponse response = new PointSpeedResponse();
		response.version = dis.readByte();
		response.type = dis.readByte();
		// An empty array is written as count 00 00 and parses back as an empty array, not null.
		response.rangeEntries = new RangeEntry[dis.readShort()];
		for (int i = 0; i < response.rangeEntries.length; i++) {
			response.rangeEntries[i] = new RangeEntry();
			response.rangeEntries[i].read(dis);
		}
		return response;
	}
}
