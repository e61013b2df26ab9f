/*
 * Mutable record for one offline contactless transaction entry: card number and serial, amount,
 * expiry, posting date and time, moneyCode and the raw entry bytes. Every field starts null and is
 * filled through setters.
 */
package com.landicorp.mpos.reader.model;

/**
 * 一条非接离线流水
 */
public class MPosQpbocReadFlowResult {
	private String pan;
	private String panSerial;
	private String amount;
	private String cardExpireDate;
	private String postDate;
	private String postTime;
	private String moneyCode;
	/**
	 * Keeps the raw entry bytes next to the parsed string fields.
	 */
	private byte[] flowData;

	public String getPan() {
		return pan;
	}

	public void setPan(String pan) {
		this.pan = pan;
	}

	public String getPanSerial() {
		return panSerial;
	}

	public void setPanSerial(String panSerial) {
		this.panSerial = panSerial;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getCardExpireDate() {
		return cardExpireDate;
	}

	public void setCardExpireDate(String cardExpireDate) {
		this.cardExpireDate = cardExpireDate;
	}

	public String getPostDate() {
		return postDate;
	}

	public void setPostDate(String postDate) {
		this.postDate = postDate;
	}

	public String getPostTime() {
		return postTime;
	}

	public void setPostTime(String postTime) {
		this.postTime = postTime;
	}

	public void setMoneyCode(String moneyCode) {
		this.moneyCode = moneyCode;
	}

	public byte[] getFlowData() {
		return flowData;
	}

	public void setFlowData(byte[] flowData) {
		this.flowData = flowData;
	}
}
