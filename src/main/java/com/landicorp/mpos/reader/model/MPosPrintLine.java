/*
 * Base for one printable line: subclasses encode themselves through toByteArray, and the nested
 * enums supply the one-byte alignment and font codes that they write.
 */
package com.landicorp.mpos.reader.model;

/**
 * 一行打印内容
 */
public abstract class MPosPrintLine {
	/** 对齐方式；value() 为报文中的编码 */
	public enum AlignPosition {
		/**
		 * CENTER is 01 here, while MPosScreenLine calls the same code MID.
		 */
		LEFT((byte) 0x00), CENTER((byte) 0x01), RIGHT((byte) 0x02);

		private final byte value;

		AlignPosition(byte value) {
			this.value = value;
		}

		public byte value() {
			return value;
		}
	}

	/** 字体；value() 为报文中的编码 */
	public enum Font {
		NORMAL((byte) 0x00), LARGE((byte) 0x01);

		private final byte value;

		Font(byte value) {
			this.value = value;
		}

		public byte value() {
			return value;
		}
	}

	/**
	 * @return 这一行在打印指令（FF12）中的字节
	 */
	public abstract byte[] toByteArray();
}
