/*
 * Mutable holder pairing the card's continue-trade choice with the online DOL bytes; both fields
 * stay null until their setters run.
 */
package com.landicorp.mpos.reader.model;

/**
 * 继续交易的结果：卡片的决定及联机 DOL 数据
 */
public class MPosEMVContinueTradeResult {
	public enum EMVContinueTradeOption {
		APPROVE, DENIAL, ONLINE_REQUEST
	}

	private byte[] dol;
	private EMVContinueTradeOption option;

	public byte[] getDol() {
		return dol;
	}

	public void setDol(byte[] dol) {
		this.dol = dol;
	}

	public void setOption(EMVContinueTradeOption option) {
		this.option = option;
	}
}
