package com.lantelix.its.gis.protocol;

import com.lantelix.its.gis.model.LabelIndex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Asks for the speed levels at labelled points. Layout: byte version, byte type, short count,
 * then count records in LabelIndex.write's layout (short code, UTF name, short n, n shorts).
 */
public class PointSpeedRequest {

	private byte version;
	private byte type;
	private LabelIndex[] labelIndexes;

	public void setVersion(byte version) {
		this.version = version;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public void setLabelIndexes(LabelIndex[] labelIndexes) {
		this.labelIndexes = labelIndexes;
	}

	public byte getVersion() {
		return version;
	}

	public byte getType() {
		return type;
	}

	public LabelIndex[] getLabelIndexes() {
		return labelIndexes;
	}

	public byte[] toBytes() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeByte(version);
		dos.writeByte(type);
		dos.writeShort(labelIndexes.length);
		for (LabelIndex label : labelIndexes)
			label.write(dos);
		dos.flush();
		return bos.toByteArray();
	}

	/**
	 * LabelIndex has no read method, so its layout is read here.
	 */
	public static PointSpeedRequest parse(byte[] data) throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		PointSpeedRequest request = new PointSpeedRequest();
		request.version = dis.readByte();
		request.type = dis.readByte();
		request.labelIndexes = new LabelIndex[dis.readShort()];
		for (int i = 0; i < request.labelIndexes.length; i++) {
			LabelIndex label = new LabelIndex();
			label.code = dis.readShort();
			label.name = dis.readUTF();
			label.indices = new int[dis.readShort()];
			for (int j = 0; j < label.indices.length; j++)
				label.indices[j] = dis.readShort();
			request.labelIndexes[i] = label;
		}
		return request;
	}
}
