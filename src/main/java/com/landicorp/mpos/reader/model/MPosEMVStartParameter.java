/*
 * Gathers the EMV start data and turns it into tag elements with toTLVs. The three forbid flags
 * are only read through their getters and never enter the TLV list. Amount, date and time strings
 * go through StringUtil.hexStringToBytes as digit pairs, so a 12-digit amount such as 000000001000
 * becomes the 6 bytes 00 00 00 00 10 00.
 */
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.util.BERTLV;
import com.landicorp.mpos.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 开始 EMV 交易的参数。金额（12 位数字）、日期 yyMMdd、时间 HHmmss 按 BCD 放入 9F02 9F03 9A 9F21，交易类型
 * 9C，强制联机 FF18；禁用的卡种由 startEmvTrade 放在 P2。
 */
public class MPosEMVStartParameter {
	private String authorizedAmount;
	private String otherAmount;
	private String date;
	private String time;
	private byte transactionType;
	/**
	 * Boxed Boolean: null leaves FF18 out entirely, which is not the same as false, which sends
	 * 00.
	 */
	private Boolean forceOnline;
	private boolean forbidContactCard;
	private boolean forbidContactlessCard;
	private boolean forbidMagicCard;

	public String getAuthorizedAmount() {
		return authorizedAmount;
	}

	public void setAuthorizedAmount(String authorizedAmount) {
		this.authorizedAmount = authorizedAmount;
	}

	public void setOtherAmount(String otherAmount) {
		this.otherAmount = otherAmount;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setTransactionType(byte transactionType) {
		this.transactionType = transactionType;
	}

	public void setForceOnline(Boolean forceOnline) {
		this.forceOnline = forceOnline;
	}

	public boolean isForbidContactCard() {
		return forbidContactCard;
	}

	public void setForbidContactCard(boolean forbidContactCard) {
		this.forbidContactCard = forbidContactCard;
	}

	public boolean isForbidContactlessCard() {
		return forbidContactlessCard;
	}

	public void setForbidContactlessCard(boolean forbidContactlessCard) {
		this.forbidContactlessCard = forbidContactlessCard;
	}

	public boolean isForbidMagicCard() {
		return forbidMagicCard;
	}

	public void setForbidMagicCard(boolean forbidMagicCard) {
		this.forbidMagicCard = forbidMagicCard;
	}

	public List<BERTLV> toTLVs() {
		List<BERTLV> list = new ArrayList<BERTLV>();
		// authorizedAmount is always passed on, with no null check, unlike the optional amount,
		// date and time below.
		list.add(new BERTLV("9F02", StringUtil.hexStringToBytes(authorizedAmount)));
		if (otherAmount != null) {
			list.add(new BERTLV("9F03", StringUtil.hexStringToBytes(otherAmount)));
		}
		if (date != null) {
			list.add(new BERTLV("9A", StringUtil.hexStringToBytes(date)));
		}
		if (time != null) {
			list.add(new BERTLV("9F21", StringUtil.hexStringToBytes(time)));
		}
		// 9C is always sent, and an unset transaction type goes out as 00.
		list.add(new BERTLV("9C", new byte[] { transactionType }));
		if (forceOnline != null) {
			// true becomes 01 and false becomes 00.
			list.add(new BERTLV("FF18", new byte[] { (byte) (forceOnline ? 1 : 0) }));
		}
		return list;
	}
}
