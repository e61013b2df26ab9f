/*
 * Carries one application's EMV parameters and flattens them into a fixed-order tag list with
 * toTLVs. Every field except the AID parameter version is always emitted. Byte-array fields left
 * null are handed to BERTLV as null, and single-byte fields left unset go out as 00.
 */
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.util.BERTLV;

import java.util.ArrayList;
import java.util.List;

/**
 * 一条 AID 参数，标签与 AddAid 解析的一致（9F06 9F09 DF01 DF11-DF17 9F1B），AID 参数版本放在 FF69
 */
public class MPosAID {
	private byte[] aid;
	private byte[] aidVersion;
	private byte[] appVer;
	private byte asi;
	private byte[] dDOL;
	private byte[] floorLmt;
	private byte[] randomLmt;
	private byte randomPer;
	private byte randomPerMax;
	private byte[] tACDefault;
	private byte[] tACDenial;
	private byte[] tACOnline;

	public byte[] getAid() {
		return aid;
	}

	public void setAid(byte[] aid) {
		this.aid = aid;
	}

	public void setAidVersion(byte[] aidVersion) {
		this.aidVersion = aidVersion;
	}

	public void setAppVer(byte[] appVer) {
		this.appVer = appVer;
	}

	public void setAsi(byte asi) {
		this.asi = asi;
	}

	public void setDDOL(byte[] dDOL) {
		this.dDOL = dDOL;
	}

	public void setFloorLmt(byte[] floorLmt) {
		this.floorLmt = floorLmt;
	}

	public void setRandomLmt(byte[] randomLmt) {
		this.randomLmt = randomLmt;
	}

	public void setRandomPer(byte randomPer) {
		this.randomPer = randomPer;
	}

	public void setRandomPerMax(byte randomPerMax) {
		this.randomPerMax = randomPerMax;
	}

	public void setTACDefault(byte[] tACDefault) {
		this.tACDefault = tACDefault;
	}

	public void setTACDenial(byte[] tACDenial) {
		this.tACDenial = tACDenial;
	}

	public void setTACOnline(byte[] tACOnline) {
		this.tACOnline = tACOnline;
	}

	public List<BERTLV> toTLVs() {
		List<BERTLV> list = new ArrayList<BERTLV>();
		// The order here is 9F06 DF01 9F09 DF11 DF12 DF13 9F1B DF15 DF16 DF17 DF14, then FF69; it
		// differs from the order in the class comment, and DF16 carries randomPerMax before DF17
		// carries randomPer.
		list.add(new BERTLV("9F06", aid));
		list.add(new BERTLV("DF01", new byte[] { asi }));
		list.add(new BERTLV("9F09", appVer));
		list.add(new BERTLV("DF11", tACDefault));
		list.add(new BERTLV("DF12", tACOnline));
		list.add(new BERTLV("DF13", tACDenial));
		list.add(new BERTLV("9F1B", floorLmt));
		list.add(new BERTLV("DF15", randomLmt));
		list.add(new BERTLV("DF16", new byte[] { randomPerMax }));
		list.add(new BERTLV("DF17", new byte[] { randomPer }));
		list.add(new BERTLV("DF14", dDOL));
		// FF69 is the only optional tag: an unset version adds no element at all, unlike the other
		// fields.
		if (aidVersion != null) {
			list.add(new BERTLV("FF69", aidVersion));
		}
		return list;
	}
}
