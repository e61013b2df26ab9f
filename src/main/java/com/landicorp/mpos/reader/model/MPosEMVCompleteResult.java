/*
 * Mutable holder for the completion decision and the response DOL bytes; both stay null until set.
 */
package com.landicorp.mpos.reader.model;

/**
 * EMV 完成的结果：卡片的决定及返回的 DOL 数据
 */
public class MPosEMVCompleteResult {
	public enum AC {
		AC_APPROVE, AC_DENIAL, IC_TRADE_FAILED
	}

	private AC ac;
	private byte[] responDOL;

	public AC getAc() {
		return ac;
	}

	public void setAc(AC ac) {
		this.ac = ac;
	}

	public byte[] getResponDOL() {
		return responDOL;
	}

	public void setResponDOL(byte[] responDOL) {
		this.responDOL = responDOL;
	}
}
