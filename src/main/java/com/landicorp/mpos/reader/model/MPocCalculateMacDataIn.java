/*
 * Collects a MAC key index and the data to run the MAC over; toTLVs emits them in fixed order,
 * index first.
 */
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.util.BERTLV;

import java.util.ArrayList;
import java.util.List;

/**
 * 计算 MAC 的输入：FF45 MAC 密钥索引，FF72 参与计算的数据
 */
public class MPocCalculateMacDataIn {
	private byte macKeyIndex;
	private byte[] macDataIn;

	public void setMacDataIn(byte[] macDataIn) {
		this.macDataIn = macDataIn;
	}

	public void setMacKeyIndex(byte macKeyIndex) {
		this.macKeyIndex = macKeyIndex;
	}

	public List<BERTLV> toTLVs() {
		List<BERTLV> list = new ArrayList<BERTLV>();
		// The index is wrapped as a one-byte value and goes out as 00 if it was never set.
		list.add(new BERTLV("FF45", new byte[] { macKeyIndex }));
		list.add(new BERTLV("FF72", macDataIn));
		return list;
	}
}
