package com.fenvetix.cswiper4;

/**
 * The swiper's command frames as CSwiper sends them: STX, command class, command code, a parameter byte, two
 * length bytes (high byte first) and the data. Replies have the same head with a status in place of the
 * parameter: 0x80 accepted, 0x00 data, 0x83 more data follows, 0x01 timeout, 0x81 swipe failed.
 */
public class CommandConstant {

	public static final byte STX = 0x02;
	public static final byte CLASS_READER = 0x02;
	public static final byte CODE_GETKSN = 0x00;
	public static final byte CODE_CARDDATA = 0x03;
	public static final byte CODE_EXIT = 0x04;

	public byte[] RRQUEST_GETKSN = frame(CODE_GETKSN, new byte[0]);
	public byte[] RRQUEST_EXIT = frame(CODE_EXIT, new byte[0]);

	public CommandConstant() {
	}

	/**
	 * Asks for a swipe. Data: control mode, timeout in seconds, random length, random, append length, append
	 * data. Without a random the reader makes its own.
	 */
	public byte[] RRQUEST_CARDDATA(int ctrlMode, byte[] random, byte[] appendData, int timeoutSec) {
		byte[] rnd = random == null ? new byte[0] : random;
		byte[] app = appendData == null ? new byte[0] : appendData;
		byte[] data = new byte[4 + rnd.length + app.length];
		data[0] = (byte) ctrlMode;
		data[1] = (byte) timeoutSec;
		data[2] = (byte) rnd.length;
		System.arraycopy(rnd, 0, data, 3, rnd.length);
		data[3 + rnd.length] = (byte) app.length;
		System.arraycopy(app, 0, data, 4 + rnd.length, app.length);
		return frame(CODE_CARDDATA, data);
	}

	private static byte[] frame(byte code, byte[] data) {
		byte[] f = new byte[6 + data.length];
		f[0] = STX;
		f[1] = CLASS_READER;
		f[2] = code;
		f[3] = 0;
		f[4] = (byte) (data.length >> 8);
		f[5] = (byte) data.length;
		System.arraycopy(data, 0, f, 6, data.length);
		return f;
	}
}
