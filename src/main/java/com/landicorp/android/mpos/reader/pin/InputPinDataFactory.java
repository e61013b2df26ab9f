package com.landicorp.android.mpos.reader.pin;

import com.landicorp.mpos.reader.model.MPosInputPinDataIn;

/**
 * 组装输入密码的参数；PIN 用 0 号 PIN 密钥加密
 */
public final class InputPinDataFactory {

	private InputPinDataFactory() {
	}

	public static MPosInputPinDataIn create(byte timeout, byte[] amount, String pan) {
		MPosInputPinDataIn in = new MPosInputPinDataIn();
		in.setTimeout(timeout);
		in.setAmount(amount);
		in.setPan(pan);
		in.setPinKeyIndex((byte) 0);
		return in;
	}
}
