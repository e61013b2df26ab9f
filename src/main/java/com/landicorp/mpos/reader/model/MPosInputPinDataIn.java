/*
 * Bundles PIN entry settings into a tag list: the timeout and key index are always sent, the
 * amount and card number only when set.
 */
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.util.BERTLV;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * 输入 PIN 的参数：FF06 超时（秒），9F02 金额（BCD），FF03 卡号（ASCII），FF41 PIN 密钥索引
 */
public class MPosInputPinDataIn {
	private byte timeout;
	private byte[] amount;
	private String pan;
	private byte pinKeyIndex;

	public void setTimeout(byte timeout) {
		this.timeout = timeout;
	}

	public void setAmount(byte[] amount) {
		this.amount = amount;
	}

	public void setPan(String pan) {
		this.pan = pan;
	}

	public void setPinKeyIndex(byte pinKeyIndex) {
		this.pinKeyIndex = pinKeyIndex;
	}

	public List<BERTLV> toTLVs() {
		List<BERTLV> list = new ArrayList<BERTLV>();
		list.add(new BERTLV("FF06", new byte[] { timeout }));
		if (amount != null) {
			// The amount is already encoded by the caller and is copied in as given.
			list.add(new BERTLV("9F02", amount));
		}
		if (pan != null) {
			// The card number is sent as ASCII, one byte per digit, not packed like the amount;
			// e.g. a 16-digit number becomes 16 bytes.
			list.add(new BERTLV("FF03", pan.getBytes(Charset.forName("US-ASCII"))));
		}
		list.add(new BERTLV("FF41", new byte[] { pinKeyIndex }));
		return list;
	}
}
