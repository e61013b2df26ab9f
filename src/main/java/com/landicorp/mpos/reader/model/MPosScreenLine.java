/*
 * Encodes one display line as a single FF13 element whose value is the row number, the alignment
 * code and the text in the reader's charset.
 */
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.reader.BasicReader;
import com.landicorp.mpos.util.BERTLV;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * 屏幕上的一行：FF13 TLV，值为 行号、对齐各一字节 + 读卡器字符集的文字
 */
public class MPosScreenLine {
	/** 对齐方式；value() 为报文中的编码 */
	public enum AlignPosition {
		LEFT((byte) 0x00), MID((byte) 0x01), RIGHT((byte) 0x02);

		private final byte value;

		AlignPosition(byte value) {
			this.value = value;
		}

		public byte value() {
			return value;
		}
	}

	private final int line;
	private final AlignPosition align;
	private final String text;

	public MPosScreenLine(int line, AlignPosition align, String text) {
		this.line = line;
		this.align = align;
		this.text = text;
	}

	/**
	 * Unlike MPosPrintTextLine, this lets an IOException from encoding pass to the caller.
	 */
	public byte[] toBytesArray() throws IOException {
		// Null text still gives a two-byte value, so a row can be sent with no text.
		byte[] textBytes = text == null ? new byte[0] : text.getBytes(Charset.forName(BasicReader.getCharset()));
		byte[] value = new byte[2 + textBytes.length];
		// The line number is cast to one byte, so only 0-255 keep their value; 256 wraps to 00.
		value[0] = (byte) line;
		value[1] = align.value();
		System.arraycopy(textBytes, 0, value, 2, textBytes.length);
		return new BERTLV("FF13", value).toBERTLVByteArray();
	}
}
