/*
 * Splits a raw reply into its data part and the two trailing status bytes; fromBytes must run
 * before the getters, which otherwise return null and zeros.
 */
package com.landicorp.mpos.reader.model;

/**
 * 应答包：数据 + SW1 SW2
 */
public class BasicResponsePacket {
	private byte[] data;
	private byte sw1;
	private byte sw2;

	public BasicResponsePacket() {
	}

	/**
	 * 整个应答；最后两个字节为状态字，之前为数据（无数据时为 null）
	 */
	public void fromBytes(byte[] bytes) {
		if (bytes == null || bytes.length < 2) {
			throw new IllegalArgumentException("response shorter than SW1 SW2");
		}
		int len = bytes.length - 2;
		// Reset so that a reused packet given a status-only reply reports null data, not the
		// previous data.
		data = null;
		if (len > 0) {
			data = new byte[len];
			System.arraycopy(bytes, 0, data, 0, len);
		}
		// For a 5-byte reply, data is bytes 0-2 and SW1 SW2 are bytes 3 and 4.
		sw1 = bytes[len];
		sw2 = bytes[len + 1];
	}

	public byte[] getData() {
		return data;
	}

	public byte getSw1() {
		return sw1;
	}

	public byte getSw2() {
		return sw2;
	}
}
