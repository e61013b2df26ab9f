package com.landicorp.android.mpos.reader.model;

/**
 * 输入密码的参数：金额（12 位数字）、卡号、超时（秒）
 */
public class InputPinParameter {
	private String amount;
	private String cardNO;
	private int timeout;

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getCardNO() {
		return cardNO;
	}

	public void setCardNO(String cardNO) {
		this.cardNO = cardNO;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
