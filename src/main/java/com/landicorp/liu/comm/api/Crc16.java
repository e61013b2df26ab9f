package com.landicorp.liu.comm.api;

public final class Crc16 {

	private int POLYNOMIAL = 4129;

	/**
	 * To compute CRC (CCITT polynomial 0x1021, initial value 0xFFFF).
	 */
	public static short compute(byte[] range) {
		int crc = 0xFFFF; // initial value

		for (int j = 0; j < range.length; j++) {
			crc ^= range[j] << 8;
			for (int i = 0; i < 8; i++) {
				if ((crc & 0x8000) != 0) {
					crc = (crc << 1) ^ 0x1021;
				} else {
					crc <<= 1;
				}
			}
		}
		// The shifts are never masked, so higher bits pile up. Only bit 15 is tested and this cast
		// keeps the low 16 bits, so sign-extended bytes do not change the result. Empty input
		// returns 0xFFFF, which is -1.
		return (short) crc;

	}
}
