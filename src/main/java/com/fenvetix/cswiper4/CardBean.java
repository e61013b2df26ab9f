package com.fenvetix.cswiper4;

/**
 * One reply of the swiper as CSwiper parses it: the swipe's enciphered tracks and their lengths, the reader's
 * random, serial number (KSN), MAC and version, and the masked card number and expiry.
 */
public class CardBean {

	public String formatID;
	public String ksn;
	public String encTracks;
	public int track1Length;
	public int track2Length;
	public int track3Length;
	public String randomNumber;
	public String maskedPAN;
	public String expiryDate;
	public String cardHolderName;
	public byte[] Card_terserilNo;
	public byte[] encTrack;
	public byte[] random;
	public byte[] cardMAC;
	public byte[] version;

	public CardBean() {
	}

	public void setTrack1Length(byte len) {
		track1Length = len & 0xFF;
	}

	public void setTrack2Length(byte len) {
		track2Length = len & 0xFF;
	}

	public void setTrack3Length(byte len) {
		track3Length = len & 0xFF;
	}

	public void setEncTrack(byte[] encTrack) {
		this.encTrack = encTrack;
	}

	public void setEncTracks(String encTracks) {
		this.encTracks = encTracks;
	}

	public void setRandom(byte[] random) {
		this.random = random;
	}

	public void setCardterNo(byte[] cardterNo) {
		Card_terserilNo = cardterNo;
	}

	public void setKsn(String ksn) {
		this.ksn = ksn;
	}

	public void setCardMAC(byte[] mac) {
		cardMAC = mac;
	}

	public void setMaskedPAN(String maskedPAN) {
		this.maskedPAN = maskedPAN;
	}

	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}

	public void setRandomNumber(String randomNumber) {
		this.randomNumber = randomNumber;
	}

	public void SetterVersion(byte[] version) {
		this.version = version;
	}
}
