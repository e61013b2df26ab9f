/*
 * Builds one request packet from header bytes, optional data and Le set through setters; toBytes
 * can be called at any time, and any field left unset is written as zero.
 */
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.reader.Command;

/**
 * 请求包：CLA INS P1 P2，2 字节大端数据长度，数据，Le
 */
public class BasicRequestPacket implements Command {
	private byte cla;
	private byte ins;
	private byte p1;
	private byte p2;
	private byte[] data;
	private byte le;

	public BasicRequestPacket() {
	}

	public void setCla(byte cla) {
		this.cla = cla;
	}

	public void setIns(byte ins) {
		this.ins = ins;
	}

	public void setP1(byte p1) {
		this.p1 = p1;
	}

	public void setP2(byte p2) {
		this.p2 = p2;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public void setLe(byte le) {
		this.le = le;
	}

	@Override
	public byte[] toBytes() {
		int len = data == null ? 0 : data.length;
		// The length field is two bytes, so data longer than 65535 bytes is rejected rather than
		// cut short.
		if (len > 0xFFFF) {
			throw new IllegalArgumentException("data too long: " + len);
		}
		// 4 header bytes + 2 length bytes + data + 1 Le byte; e.g. 3 data bytes give 10 bytes,
		// with Le at index 9.
		byte[] out = new byte[4 + 2 + len + 1];
		out[0] = cla;
		out[1] = ins;
		out[2] = p1;
		out[3] = p2;
		// Big-endian: a length of 300 (0x012C) is written as 01 2C.
		out[4] = (byte) (len >> 8);
		out[5] = (byte) len;
		if (len > 0) {
			System.arraycopy(data, 0, out, 6, len);
		}
		out[6 + len] = le;
		return out;
	}
}
