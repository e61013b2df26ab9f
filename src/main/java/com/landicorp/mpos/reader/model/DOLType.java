/*
 * Pairs each DOL kind with a fixed one-byte code returned by value().
 */
package com.landicorp.mpos.reader.model;

/**
 * DOL 类型：联机上送的数据、交易完成后返回的数据
 */
public enum DOLType {
	ONLINE_DOL((byte) 0x01), RESPONSE_DOL((byte) 0x02);

	private final byte value;

	DOLType(byte value) {
		this.value = value;
	}

	public byte value() {
		return value;
	}
}
