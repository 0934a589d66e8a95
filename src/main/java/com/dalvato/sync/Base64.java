package com.dalvato.sync;

/**
 * Base64 of the sync layer: one line when encoding, line breaks skipped when decoding.
 */
public class Base64 {
	public static String encodeBytes(byte[] a_Data) {
		return java.util.Base64.getEncoder().encodeToString(a_Data);
	}

	public static byte[] decode(byte[] a_Data, int a_Offset, int a_Length) {
		return java.util.Base64.getMimeDecoder().decode(java.util.Arrays.copyOfRange(a_Data, a_Offset, a_Offset + a_Length));
	}
}
