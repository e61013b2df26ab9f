/*
 * A plain holder for the outcome of starting a PBOC transaction: the outcome option, a PIN data
 * block and IC card data. Every field is set and read only through its own accessor.
 */
package com.landicorp.android.mpos.reader.model;

public class StartPBOCResult {

	private byte[] pwdData;

	/** Indicates a {@link StartPBOCResult.StartPBOCResultOption}. */
	private StartPBOCResultOption option = null;

	/** IC card data */
	private byte[] icCardData = null;

	public StartPBOCResult() {

	}

	public byte[] getPwdData() {
		return this.pwdData;
	}

	/**
	 * Stores the caller's array reference as is, so later changes to that array show through
	 * getPwdData; option and icCardData likewise stay null until set.
	 */
	public void setPwdData(byte[] aPwdData) {
		this.pwdData = aPwdData;
	}

	public StartPBOCResultOption getOption() {
		return this.option;
	}

	public void setOption(StartPBOCResultOption aOption) {
		this.option = aOption;
	}

	public byte[] getICCardData() {
		return this.icCardData;
	}

	public void setICCardData(byte[] aICCardData) {
		this.icCardData = aICCardData;
	}

	/** Options while start the PBOC. */
	public enum StartPBOCResultOption {
		APPROVE,
		DENIAL,
		ONLINE_REQUEST,
		IC_FALL_BACK;
	}
}
