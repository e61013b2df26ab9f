/*
 * Names a CA public key to delete by RID and index, both fixed at construction, and emits them as
 * two TLVs in that order.
 */
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.util.BERTLV;

import java.util.ArrayList;
import java.util.List;

/**
 * 要删除的公钥：9F06 RID，9F22 索引
 */
public class MPosDeletePublicKeyParameter {
	private final byte[] rid;
	private final byte index;

	public MPosDeletePublicKeyParameter(byte[] rid, byte index) {
		this.rid = rid;
		this.index = index;
	}

	public List<BERTLV> toTLVs() {
		List<BERTLV> list = new ArrayList<BERTLV>();
		list.add(new BERTLV("9F06", rid));
		list.add(new BERTLV("9F22", new byte[] { index }));
		return list;
	}
}
