/*
 * Collects three one-byte settings for a card-number read through setters and hands them out as
 * BER-TLV elements.
 */
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.util.BERTLV;

import java.util.ArrayList;
import java.util.List;

/**
 * 读卡号的参数：FF41 数据密钥索引，FF1A 强制刷卡标志，FF1C 厂商代码
 */
public class PANParameter {
	private byte dataKeyIndex;
	private byte forceSwipe;
	private byte manufacturerCode;

	public void setDataKeyIndex(byte dataKeyIndex) {
		this.dataKeyIndex = dataKeyIndex;
	}

	public void setForceSwipe(byte forceSwipe) {
		this.forceSwipe = forceSwipe;
	}

	public void setManufacturerCode(byte manufacturerCode) {
		this.manufacturerCode = manufacturerCode;
	}

	/**
	 * Builds a new list on each call, always in the order FF41, FF1A, FF1C, each with a one-byte
	 * value; a field never set goes out as 0, the byte default.
	 */
	public List<BERTLV> toTLVs() {
		List<BERTLV> list = new ArrayList<BERTLV>();
		list.add(new BERTLV("FF41", new byte[] { dataKeyIndex }));
		list.add(new BERTLV("FF1A", new byte[] { forceSwipe }));
		list.add(new BERTLV("FF1C", new byte[] { manufacturerCode }));
		return list;
	}
}
