/*
 * Represents one tag-length-value element, built either from a hex tag and a value, which derives
 * both length fields, or from parts already parsed, which are kept as given; toBERTLVByteArray
 * then concatenates tag, length and value bytes.
 */
package com.landicorp.mpos.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 一个 BER-TLV 数据元：标签、长度、值
 */
public class BERTLV {
	private final byte[] tagBytes;
	private final int length;
	private final byte[] lengthBytes;
	private final byte[] valueBytes;

	/**
	 * @param tag 十六进制标签，如 "9F06"
	 * @param value 值，可为 null（长度为 0）
	 */
	public BERTLV(String tag, byte[] value) {
		// An odd-length tag gets a trailing 0 nibble from hex2byte, so "9F0" becomes bytes 9F 00.
		this.tagBytes = ByteUtils.hexString2ByteArray(tag);
		this.valueBytes = value;
		// A null value counts as length 0; the value itself stays null and is skipped on output.
		this.length = value == null ? 0 : value.length;
		this.lengthBytes = TlvUtils.makeLength(this.length);
	}

	/**
	 * 解析得到的数据元
	 */
	public BERTLV(byte[] tag, int length, byte[] lengthBytes, byte[] value) {
		// The four parts are not checked against each other: output uses lengthBytes, while
		// getLength returns length.
		this.tagBytes = tag;
		this.length = length;
		this.lengthBytes = lengthBytes;
		this.valueBytes = value;
	}

	public byte[] getTagBytes() {
		return tagBytes;
	}

	public byte[] getValueBytes() {
		return valueBytes;
	}

	public int getLength() {
		return length;
	}

	/**
	 * 标签 + 长度 + 值
	 */
	public byte[] toBERTLVByteArray() throws IOException {
		// Writes into an in-memory stream; the IOException comes only from OutputStream's declared
		// write(byte[]).
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		os.write(tagBytes);
		os.write(lengthBytes);
		if (valueBytes != null) {
			os.write(valueBytes);
		}
		return os.toByteArray();
	}
}
