package com.lantelix.its.gis.protocol;

/**
 * Scrambles a packet in place, length kept: each byte is XORed with a key byte that depends only
 * on its position (0x5A + 31 * index, low 8 bits). XOR twice with the same key gives the byte
 * back, so decode undoes encode.
 */
public class PacketCodec {

	private static void xor(byte[] data) {
		for (int i = 0; i < data.length; i++)
			data[i] ^= (byte) (0x5A + 31 * i);
	}

	public static void encode(byte[] data) {
		xor(data);
	}

	public static void decode(byte[] data) {
		xor(data);
	}
}
