package com.landicorp.android.mpos.reader.model;

/**
 * 联机数据处理的结果：卡片的决定及 IC 卡数据
 */
public class OnlineDataProcessResult {
	public enum OnlineDataProcessOption {
		APPROVE, DENIAL, IC_TRADE_FAILED
	}

	private byte[] iCCardData;
	private OnlineDataProcessOption onlineDataProcessOption;

	public byte[] getICCardData() {
		return iCCardData;
	}

	public void setICCardData(byte[] iCCardData) {
		this.iCCardData = iCCardData;
	}

	public void setOnlineDataProcessOption(OnlineDataProcessOption onlineDataProcessOption) {
		this.onlineDataProcessOption = onlineDataProcessOption;
	}
}
