/*
 * Turns contactless trade inputs into tag elements: the trade amount is always sent, and the other
 * amount, date and time only when non-null.
 */
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.util.BERTLV;
import com.landicorp.mpos.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 非接交易参数：9F02 金额，9F03 其他金额，9A 日期，9F21 时间（均为 BCD）
 */
public class MPosQPBOCStartTradeParameter {
	private String tradeAmount;
	private String otherAmount;
	private String date;
	private String time;

	public void setTradeAmount(String tradeAmount) {
		this.tradeAmount = tradeAmount;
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

	public List<BERTLV> toTLVs() {
		List<BERTLV> list = new ArrayList<BERTLV>();
		// tradeAmount is passed on with no null check, unlike the three optional fields below.
		list.add(new BERTLV("9F02", StringUtil.hexStringToBytes(tradeAmount)));
		if (otherAmount != null) {
			list.add(new BERTLV("9F03", StringUtil.hexStringToBytes(otherAmount)));
		}
		if (date != null) {
			// Strings go through StringUtil.hexStringToBytes as digit pairs, so a six-digit yyMMdd
			// value becomes three bytes.
			list.add(new BERTLV("9A", StringUtil.hexStringToBytes(date)));
		}
		if (time != null) {
			list.add(new BERTLV("9F21", StringUtil.hexStringToBytes(time)));
		}
		return list;
	}
}
