package com.quavorio.utils;

/** CRC-16/ARC of the Bluetooth frames: reflected polynomial 0xA001, initial value 0, no final xor. */
public class CRCUtil {
	public static int do_crc(byte[] data) {
		int crc = 0;
		for (byte b : data) {
			crc ^= b & 0xff;
			for (int i = 0; i < 8; i++)
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
		}
		return crc;
	}
}
