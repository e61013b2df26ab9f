/*
 * Wraps one candidate application's AID, fixed at construction, and renders it as a single 4F
 * element; lists of these are stored in MPosSelectApplicationResult.
 */
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.util.BERTLV;

import java.util.ArrayList;
import java.util.List;

/**
 * 候选应用：4F AID
 */
public class MPosCandidateAID {
	private final byte[] aid;

	public MPosCandidateAID(byte[] aid) {
		this.aid = aid;
	}

	public List<BERTLV> toTLVs() {
		List<BERTLV> list = new ArrayList<BERTLV>();
		list.add(new BERTLV("4F", aid));
		return list;
	}
}
