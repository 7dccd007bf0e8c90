package com.quavorio.utils;

/** Byte array helpers for the Bluetooth frames. */
public class ByteUtil {

	/** a followed by b. */
	public static byte[] byteMerger(byte[] a, byte[] b) {
		byte[] out = new byte[a.length + b.length];
		System.arraycopy(a, 0, out, 0, a.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	/** Hex text, two digits a byte, as bytes: "0000012c" gives 00 00 01 2C; null or "" gives null. */
	public static byte[] hexStringToBytes(String hex) {
		if (hex == null || hex.length() == 0)
			return null;
		int n = hex.length() / 2;
		byte[] out = new byte[n];
		for (int i = 0; i < n; i++)
			out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return out;
	}

	/** The same conversion, giving an empty array for empty text. */
	public static byte[] hexString2Bytes(String hex) {
		byte[] out = hexStringToBytes(hex);
		return out == null ? new byte[0] : out;
	}
}
