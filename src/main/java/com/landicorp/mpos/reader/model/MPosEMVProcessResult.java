/*
 * Collects card data read during EMV processing as strings, together with the chosen cardholder
 * verification method; every field starts null and is filled through setters.
 */
package com.landicorp.mpos.reader.model;

/**
 * EMV 过程的结果：卡号、二磁道等效数据、有效期、卡序列号及持卡人验证方式
 */
public class MPosEMVProcessResult {
	/** 持卡人验证方式；value() 为 FF6C 的编码 */
	public enum CardHolderAuthentication {
		/**
		 * The codes do not follow declaration order: online PIN is 01, offline PIN 02, credential
		 * 05 and fallback FE. MPosCardHolderValidResult writes these same bytes under FF6C.
		 */
		CREDENTIAL_AUTH((byte) 0x05), IC_FALL_BACK((byte) 0xFE), OFFLINE_PIN_AUTH((byte) 0x02), ONLINE_PIN_AUTH((byte) 0x01);

		private final byte value;

		CardHolderAuthentication(byte value) {
			this.value = value;
		}

		public byte value() {
			return value;
		}
	}

	private String pan;
	private String panSerial;
	private String track2;
	private String expireData;
	private String cardHolderName;
	private CardHolderAuthentication authentication;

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

	public String getTrack2() {
		return track2;
	}

	public void setTrack2(String track2) {
		this.track2 = track2;
	}

	public String getExpireData() {
		return expireData;
	}

	public void setExpireData(String expireData) {
		this.expireData = expireData;
	}

	public void setCardHolderName(String cardHolderName) {
		this.cardHolderName = cardHolderName;
	}

	public void setAuthentication(CardHolderAuthentication authentication) {
		this.authentication = authentication;
	}
}
