/*
 * Builds the tag list for reading track data: key index, timeout and cache flag are always sent
 * and are 00 when unset.
 */
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.util.BERTLV;

import java.util.ArrayList;
import java.util.List;

/**
 * 读磁道的参数：FF41 磁道密钥索引，FF06 超时，FF19 卡号缓存标志，FF1C 厂商代码
 */
public class MPosTrackParameter {
	private byte trackKeyIndex;
	private byte timeout;
	private byte panCache;
	/**
	 * Boxed, so FF1C is left out until setManufacturerCode is called; after that it cannot be set
	 * back to null.
	 */
	private Byte manufacturerCode;

	public void setTrackKeyIndex(byte trackKeyIndex) {
		this.trackKeyIndex = trackKeyIndex;
	}

	public void setTimeout(byte timeout) {
		this.timeout = timeout;
	}

	public void setPanCache(byte panCache) {
		this.panCache = panCache;
	}

	public void setManufacturerCode(byte manufacturerCode) {
		this.manufacturerCode = manufacturerCode;
	}

	public List<BERTLV> toTLVs() {
		List<BERTLV> list = new ArrayList<BERTLV>();
		// Emitted in a fixed order: FF41, FF06, FF19, then FF1C if present.
		list.add(new BERTLV("FF41", new byte[] { trackKeyIndex }));
		list.add(new BERTLV("FF06", new byte[] { timeout }));
		list.add(new BERTLV("FF19", new byte[] { panCache }));
		if (manufacturerCode != null) {
			list.add(new BERTLV("FF1C", new byte[] { manufacturerCode }));
		}
		return list;
	}
}
