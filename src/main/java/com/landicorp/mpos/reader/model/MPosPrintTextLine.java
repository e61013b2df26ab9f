/*
 * Encodes one printed text line as a single FF14 element: a three-byte header of alignment, font
 * and line spacing, followed by the text in the reader's charset.
 */
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.reader.BasicReader;
import com.landicorp.mpos.util.BERTLV;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * 一行文字：FF14 TLV，值为 对齐、字体、行距各一字节 + 读卡器字符集的文字
 */
public class MPosPrintTextLine extends MPosPrintLine {
	private final AlignPosition align;
	private final Font font;
	private final byte lineSpace;
	private final String text;

	public MPosPrintTextLine(AlignPosition align, Font font, byte lineSpace, String text) {
		this.align = align;
		this.font = font;
		this.lineSpace = lineSpace;
		this.text = text;
	}

	@Override
	public byte[] toByteArray() {
		// Null text gives a header-only value of 3 bytes, and text is encoded with whatever
		// charset BasicReader reports at the time of the call.
		byte[] textBytes = text == null ? new byte[0] : text.getBytes(Charset.forName(BasicReader.getCharset()));
		byte[] value = new byte[3 + textBytes.length];
		// align and font must be non-null, or this line throws NullPointerException.
		value[0] = align.value();
		value[1] = font.value();
		value[2] = lineSpace;
		System.arraycopy(textBytes, 0, value, 3, textBytes.length);
		// toByteArray declares no checked exception, so an IOException from encoding is rethrown
		// unchecked.
		try {
			return new BERTLV("FF14", value).toBERTLVByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
