/*
 * Holds one route record: a header of timestamp, enabled flag, min and max values, flags and name,
 * followed by up to four optional sections, each with a first and a second list. read and write
 * share one fixed layout: header, then the range, milestone, annotation and junction sections in
 * that order, with each list prefixed by a short count, so the two methods must change together.
 * Which sections appear on the stream depends solely on the bits in flags; a section whose bit is
 * clear has no bytes at all. Element records are delegated to Milestone, Annotation and Junction.
 */
package com.lantelix.its.gis.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RouteData {

	/**
	 * Bit masks tested against flags; for example, flags 5 (1|4) means only the range and
	 * annotation sections are present.
	 */
	private static final int FLAG_RANGE = 1;
	private static final int FLAG_MILESTONE = 2;
	private static final int FLAG_ANNOTATION = 4;
	private static final int FLAG_JUNCTION = 8;

	private String name;
	/**
	 * Decides both which sections read consumes and which write emits, so arrays whose bit is
	 * clear are never saved.
	 */
	private int flags;
	private long timestamp;
	private boolean enabled;
	private float minValue;
	private float maxValue;
	/**
	 * Index arrays travel as single bytes, so each entry is limited to 0..127 on write.
	 */
	private int[] firstIndices;
	private Milestone[] firstMilestones;
	private Annotation[] firstAnnotations;
	private Junction[] firstJunctions;
	private int[] secondIndices;
	private Milestone[] secondMilestones;
	private Annotation[] secondAnnotations;
	private Junction[] secondJunctions;

	public float getMinValue() {
		return minValue;
	}

	public void read(DataInputStream dis) throws IOException {
		timestamp = dis.readLong();
		enabled = dis.readBoolean();
		minValue = dis.readFloat();
		maxValue = dis.readFloat();
		// Flags are read before the name and the sections, and every later step branches on them.
		flags = dis.readShort();
		name = dis.readUTF();
		if ((flags & FLAG_RANGE) > 0) {
			// A count of zero or less leaves the field untouched, so on a fresh object an empty
			// list reads back as null rather than a zero-length array.
			short cnt = dis.readShort();
			if (cnt > 0) {
				firstIndices = new int[cnt];
				// Each index occupies one byte, read signed.
				for (int i = 0; i < cnt; i++)
					firstIndices[i] = dis.readByte();
			}
			cnt = dis.readShort();
			if (cnt > 0) {
				secondIndices = new int[cnt];
				for (int i = 0; i < cnt; i++)
					secondIndices[i] = dis.readByte();
			}
		}
		// Each element reads its own fields from the shared stream, so Milestone.read must consume
		// exactly what Milestone.write produced.
		if ((flags & FLAG_MILESTONE) > 0) {
			short cnt = dis.readShort();
			if (cnt > 0) {
				firstMilestones= new Milestone[cnt];
				for (int i = 0; i < cnt; i++) {
					Milestone node = new Milestone();
					node.read(dis);
					firstMilestones[i] = node;
				}
			}
			cnt = dis.readShort();
			if (cnt > 0) {
				secondMilestones= new Milestone[cnt];
				for (int i = 0; i < cnt; i++) {
					Milestone node = new Milestone();
					node.read(dis);
					secondMilestones[i] = node;
				}
			}
		}
		if ((flags & FLAG_ANNOTATION) > 0) {
			short cnt = dis.readShort();
			if (cnt > 0) {
				firstAnnotations = new Annotation[cnt];
				for (int i = 0; i < cnt; i++) {
					Annotation node = new Annotation();
					node.read(dis);
					firstAnnotations[i] = node;
				}
			}
			cnt = dis.readShort();
			if (cnt > 0) {
				secondAnnotations = new Annotation[cnt];
				for (int i = 0; i < cnt; i++) {
					Annotation node = new Annotation();
					node.read(dis);
					secondAnnotations[i] = node;
				}
			}
		}
		if ((flags & FLAG_JUNCTION) > 0) {
			short cnt = dis.readShort();
			if (cnt > 0) {
				firstJunctions = new Junction[cnt];
				for (int i = 0; i < cnt; i++) {
					Junction node = new Junction();
					node.read(dis);
					firstJunctions[i] = node;
				}
			}
			cnt = dis.readShort();
			if (cnt > 0) {
				secondJunctions = new Junction[cnt];
				for (int i = 0; i < cnt; i++) {
					Junction node = new Junction();
					node.read(dis);
					secondJunctions[i] = node;
				}
			}
		}
	}

	/**
	 * Mirrors read field for field; changing the order or width of any step here breaks reading of
	 * saved data.
	 */
	public void write(DataOutputStream dos) throws IOException {
		dos.writeLong(timestamp);
		dos.writeBoolean(enabled);
		dos.writeFloat(minValue);
		dos.writeFloat(maxValue);
		dos.writeShort(flags);
		dos.writeUTF(name);
		if ((flags & FLAG_RANGE) > 0) {
			// A null array is written as a count of 0, which read turns back into null.
			if (firstIndices != null) {
				dos.writeShort(firstIndices.length);
				for (int i = 0; i < firstIndices.length; i++) {
					// Clamps into 0..127: -5 becomes 0 and 200 becomes 127.
					int byt = firstIndices[i];
					if (byt < 0)
						byt = 0;
					else if (byt > 127)
						byt = 127;
					// write(int) emits only the low 8 bits, one byte per index, which matches
					// readByte.
					dos.write(byt);
				}
			} else {
				dos.writeShort(0);
			}
			if (secondIndices != null) {
				dos.writeShort(secondIndices.length);
				for (int i = 0; i < secondIndices.length; i++) {
					int byt = secondIndices[i];
					if (byt < 0)
						byt = 0;
					else if (byt > 127)
						byt = 127;
					dos.write(byt);
				}
			} else {
				dos.writeShort(0);
			}
		}
		if ((flags & FLAG_MILESTONE) > 0) {
			// Elements must be non-null, since each one's write is called directly.
			if (firstMilestones != null) {
				dos.writeShort(firstMilestones.length);
				for (int i = 0; i < firstMilestones.length; i++)
					firstMilestones[i].write(dos);
			} else {
				dos.writeShort(0);
			}
			if (secondMilestones != null) {
				dos.writeShort(secondMilestones.length);
				for (int i = 0; i < secondMilestones.length; i++)
					secondMilestones[i].write(dos);
			} else {
				dos.writeShort(0);
			}
		}
		if ((flags & FLAG_ANNOTATION) > 0) {
			if (firstAnnotations != null) {
				dos.writeShort(firstAnnotations.length);
				for (int i = 0; i < firstAnnotations.length; i++)
					firstAnnotations[i].write(dos);
			} else {
				dos.writeShort(0);
			}
			if (secondAnnotations != null) {
				dos.writeShort(secondAnnotations.length);
				for (int i = 0; i < secondAnnotations.length; i++)
					secondAnnotations[i].write(dos);
			} else {
				dos.writeShort(0);
			}
		}
		if ((flags & FLAG_JUNCTION) > 0) {
			if (firstJunctions != null) {
				dos.writeShort(firstJunctions.length);
				for (int i = 0; i < firstJunctions.length; i++)
					firstJunctions[i].write(dos);
			} else {
				dos.writeShort(0);
			}
			if (secondJunctions != null) {
				dos.writeShort(secondJunctions.length);
				for (int i = 0; i < secondJunctions.length; i++)
					secondJunctions[i].write(dos);
			} else {
				dos.writeShort(0);
			}
		}
	}

	/**
	 * Getters hand back the internal arrays, so caller changes alter this record; null means the
	 * list was absent or empty.
	 */
	public Annotation[] getFirstAnnotations() {
		return this.firstAnnotations;
	}

	public Junction[] getFirstJunctions() {
		return firstJunctions;
	}

	public int[] getFirstIndices() {
		return firstIndices;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public Annotation[] getSecondAnnotations() {
		return this.secondAnnotations;
	}

	public float getMaxValue() {
		return this.maxValue;
	}

	public Junction[] getSecondJunctions() {
		return this.secondJunctions;
	}

	public int[] getSecondIndices() {
		return this.secondIndices;
	}

	/**
	 * Builds a text dump: a header line, then one comma-separated line for each present first list
	 * in section order, then the same for the second lists; a list that is null, or whose flag bit
	 * is clear, produces no line.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();

		// write header part
		sb.append(name);
		sb.append(',');
		sb.append(flags);
		sb.append(',');
		sb.append(timestamp);
		sb.append(',');
		sb.append(enabled);
		sb.append(',');
		sb.append(minValue);
		sb.append(',');
		sb.append(maxValue);
		sb.append('\n');

		// write range part
		if ((flags & FLAG_RANGE) > 0 && firstIndices != null) {
			// For example, firstIndices {3,7} with the range bit set gives the line "3,7".
			for (int i = 0; i < firstIndices.length; i++) {
				if (i != 0)
					sb.append(',');
				sb.append(firstIndices[i]);
			}
			sb.append('\n');
		}

		// write milestone part
		if ((flags & FLAG_MILESTONE) > 0 && firstMilestones != null) {
			for (int i = 0; i < firstMilestones.length; i++) {
				if (i != 0)
					sb.append(',');
				sb.append(firstMilestones[i].toString());
			}
			sb.append('\n');
		}

		// write annotation part
		if ((flags & FLAG_ANNOTATION) > 0 && firstAnnotations != null) {
			for (int i = 0; i < firstAnnotations.length; i++) {
				if (i != 0)
					sb.append(',');
				sb.append(firstAnnotations[i].toString());
			}
			sb.append('\n');
		}

		// write junction part
		if ((flags & FLAG_JUNCTION) > 0 && firstJunctions != null) {
			for (int i = 0; i < firstJunctions.length; i++) {
				if (i != 0)
					sb.append(',');
				sb.append(firstJunctions[i].toString());
			}
			sb.append('\n');
		}

		// write range part
		if ((flags & FLAG_RANGE) > 0 && secondIndices != null) {
			for (int i = 0; i < secondIndices.length; i++) {
				if (i != 0)
					sb.append(',');
				sb.append(secondIndices[i]);

			}
			sb.append('\n');
		}

		// write milestone part
		if ((flags & FLAG_MILESTONE) > 0 && secondMilestones != null) {
			for (int i = 0; i < secondMilestones.length; i++) {
				if (i != 0)
					sb.append(',');
				sb.append(secondMilestones[i].toString());
			}
			sb.append('\n');
		}

		// write annotation part
		if ((flags & FLAG_ANNOTATION) > 0 && secondAnnotations != null) {
			for (int i = 0; i < secondAnnotations.length; i++) {
				if (i != 0)
					sb.append(',');
				sb.append(secondAnnotations[i].toString());
			}
			sb.append('\n');
		}

		// write junction part
		if ((flags & FLAG_JUNCTION) > 0 && secondJunctions != null) {
			for (int i = 0; i < secondJunctions.length; i++) {
				if (i != 0)
					sb.append(',');
				sb.append(secondJunctions[i].toString());
			}
			sb.append('\n');
		}
		return sb.toString();
	}
}
