/*
 * Plain holder for values kept on the reader: batch, merchant, terminal and trace numbers as
 * strings, plus raw taximeter bytes.
 */
package com.landicorp.mpos.reader.model;

/**
 * 读卡器中保存的用户数据
 */
public class UserData {
	/**
	 * All fields start null, and each getter returns null until its matching setter has run.
	 */
	private String batchNo;
	private String merchantName;
	private String merchantNo;
	private String terminalNo;
	private String traceNo;
	/**
	 * The array is stored and returned by reference, so later changes by a caller show up in this
	 * object.
	 */
	private byte[] taximeterData;

	public String getBatchNo() {
		return batchNo;
	}

	public void setBatchNo(String batchNo) {
		this.batchNo = batchNo;
	}

	public String getMerchantName() {
		return merchantName;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public String getMerchantNo() {
		return merchantNo;
	}

	public void setMerchantNo(String merchantNo) {
		this.merchantNo = merchantNo;
	}

	public String getTerminalNo() {
		return terminalNo;
	}

	public String getTraceNo() {
		return traceNo;
	}

	public void setTraceNo(String traceNo) {
		this.traceNo = traceNo;
	}

	public byte[] getTaximeterData() {
		return taximeterData;
	}

	public void setTaximeterData(byte[] taximeterData) {
		this.taximeterData = taximeterData;
	}
}
