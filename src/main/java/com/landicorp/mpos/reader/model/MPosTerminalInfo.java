/*
 * Encodes merchant and terminal identity as tag elements, each sent only when non-null; the fields
 * are fixed at construction.
 */
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.util.BERTLV;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * 终端信息：FF51 商户号、FF53 终端号（ASCII），FF52 商户名（GB2312），与用户数据的标签相同
 */
public class MPosTerminalInfo {
	private final String merchantNo;
	private final String terminalNo;
	private final String merchantName;

	public MPosTerminalInfo(String merchantNo, String terminalNo, String merchantName) {
		this.merchantNo = merchantNo;
		this.terminalNo = terminalNo;
		this.merchantName = merchantName;
	}

	public List<BERTLV> toTLVs() {
		List<BERTLV> list = new ArrayList<BERTLV>();
		if (merchantNo != null) {
			list.add(new BERTLV("FF51", merchantNo.getBytes(Charset.forName("US-ASCII"))));
		}
		if (terminalNo != null) {
			list.add(new BERTLV("FF53", terminalNo.getBytes(Charset.forName("US-ASCII"))));
		}
		if (merchantName != null) {
			// The merchant name is encoded in GB2312, so Chinese characters take two bytes each,
			// while the two numbers use one ASCII byte per character.
			list.add(new BERTLV("FF52", merchantName.getBytes(Charset.forName("GB2312"))));
		}
		return list;
	}
}
