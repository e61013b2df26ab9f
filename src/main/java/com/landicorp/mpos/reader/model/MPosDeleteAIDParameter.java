/*
 * Holds the AID to delete, fixed when the object is constructed.
 */
package com.landicorp.mpos.reader.model;

/**
 * 要删除的 AID
 */
public class MPosDeleteAIDParameter {
	private final byte[] aid;

	public MPosDeleteAIDParameter(byte[] aid) {
		this.aid = aid;
	}

	public byte[] getAid() {
		return aid;
	}
}
