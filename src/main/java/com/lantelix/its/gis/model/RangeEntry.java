/*
 * Holds a code, a level and paired start/end arrays, streamed as a short code, a byte level, a
 * short pair count, then each start and end as shorts.
 */
package com.lantelix.its.gis.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RangeEntry {

	public int code;
	public int level;
	public int[] starts;
	public int[] ends;

	public RangeEntry() {

	}

	public void read(DataInputStream dis) throws IOException {
		code = dis.readShort();
		level = dis.readByte();
		short cnt = dis.readShort();
		starts = new int[cnt];
		ends = new int[cnt];
		for (int i = 0; i < cnt; i++) {
			starts[i] = dis.readShort();
			ends[i] = dis.readShort();
		}
	}

	public void write(DataOutputStream dos) throws IOException {
		dos.writeShort(code);
		dos.writeByte(level);
		// The count comes from starts alone, so ends must be at least as long; any extra ends
		// entries are not written.
		dos.writeShort(starts.length);
		for (int i = 0; i < starts.length; i++) {
			dos.writeShort(starts[i]);
			dos.writeShort(ends[i]);
		}
	}

	public String toString() {
		return code + "," + level;
	}
}
