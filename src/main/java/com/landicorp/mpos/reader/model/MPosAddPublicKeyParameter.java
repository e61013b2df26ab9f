/*
 * Describes one CA public key and turns it into a fixed-order tag list with toTLVs; only DF25 is
 * optional.
 */
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.util.BERTLV;

import java.util.ArrayList;
import java.util.List;

/**
 * 一把 CA 公钥，标签与 addPubKey 解析的一致（9F06 9F22 DF02-DF05 DF25）
 */
public class MPosAddPublicKeyParameter {
	private byte[] rid;
	private byte index;
	private byte[] mod;
	private byte[] exp;
	private byte[] hash;
	private byte[] expireData;
	private byte[] publicVersion;

	public void setRid(byte[] rid) {
		this.rid = rid;
	}

	public void setIndex(byte index) {
		this.index = index;
	}

	public void setMod(byte[] mod) {
		this.mod = mod;
	}

	public void setExp(byte[] exp) {
		this.exp = exp;
	}

	public void setHash(byte[] hash) {
		this.hash = hash;
	}

	public void setExpireData(byte[] expireData) {
		this.expireData = expireData;
	}

	public void setPublicVersion(byte[] publicVersion) {
		this.publicVersion = publicVersion;
	}

	public List<BERTLV> toTLVs() {
		List<BERTLV> list = new ArrayList<BERTLV>();
		list.add(new BERTLV("9F06", rid));
		// The key index is one byte and is 00 if never set.
		list.add(new BERTLV("9F22", new byte[] { index }));
		// DF05 (expireData) goes out before the modulus, exponent and hash, and DF04 (exponent)
		// comes before DF03 (hash), so the order is not numeric tag order.
		list.add(new BERTLV("DF05", expireData));
		list.add(new BERTLV("DF02", mod));
		list.add(new BERTLV("DF04", exp));
		list.add(new BERTLV("DF03", hash));
		// A null publicVersion drops DF25 entirely, while every other field is emitted even when
		// null.
		if (publicVersion != null) {
			list.add(new BERTLV("DF25", publicVersion));
		}
		return list;
	}
}
