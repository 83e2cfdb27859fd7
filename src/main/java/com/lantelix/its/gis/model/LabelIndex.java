/*
 * Writes a short code, a UTF name, a short count and then each index as a short, so indices must
 * be non-null before writing.
 */
package com.lantelix.its.gis.model;

import java.io.DataOutputStream;
import java.io.IOException;

public class LabelIndex {

	public int code;
	public String name;
	public int[] indices;

	public LabelIndex() {

	}

	public void write(DataOutputStream dos) throws IOException {
		dos.writeShort(code);
		dos.writeUTF(name);
		dos.writeShort(indices.length);
		for (int i = 0; i < indices.length; i++)
			dos.writeShort(indices[i]);
	}

	public String toString() {
		return "" + code + "," + name;
	}
}
