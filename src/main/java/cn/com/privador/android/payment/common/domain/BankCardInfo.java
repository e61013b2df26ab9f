/*
 * Serializable holder for one bank card's data, read back only through getters. One constructor
 * sets basic card data, the other sets holder identity and withholding terms. Fields the chosen
 * constructor skips keep their empty-string default.
 */
package cn.com.privador.android.payment.common.domain;

import java.io.Serializable;

/**
 * 银行卡数据
 * 
 */
public class BankCardInfo implements Serializable {
	/**
	 * Fixed version ID that Java serialization checks when a saved instance is read back.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Each field starts as an empty string, so a getter returns an empty string for any field the
	 * used constructor leaves unset, unless null was passed in.
	 */
	private String cardNo = "";

	private String cardName = "";

	private String bankName = "";

	private String cardBin = "";

	private String cardHoldName = "";

	private String cardHoldCertificateNumber = "";

	private String cardHolderCertificateType = "";

	private String deductionMode = "";

	private String contractType = "";
	
	private String contractTime = "";

	/**
	 * Sets only the card number, card name, bank name and BIN; holder and withholding fields stay
	 * empty.
	 */
	public BankCardInfo(String cardNo, String cardName, String bankName,
			String cardBin) {
		this.cardNo = cardNo;
		this.cardName = cardName;
		this.bankName = bankName;
		this.cardBin = cardBin;
	}

	/**
	 * Leaves bankName and cardBin empty. The certificate type argument comes before the
	 * certificate number.
	 */
	public BankCardInfo(String cardNo, String cardName, String cardHoldName,
			String cardHolderCertificateType,String cardHoldCertificateNumber, String deductionMode,
			String contractType,String contractTime) {
		this.cardNo = cardNo;
		this.cardName = cardName;
		this.cardHoldName = cardHoldName;
		this.cardHolderCertificateType = cardHolderCertificateType;
		this.cardHoldCertificateNumber = cardHoldCertificateNumber;
		this.deductionMode = deductionMode;
		this.contractType = contractType;
		this.contractTime = contractTime;
	}

	public String getCardNo() {
		return this.cardNo;
	}

	public String getCardName() {
		return this.cardName;
	}

	public String getBankName() {
		return this.bankName;
	}

	public String getCardBin() {
		return this.cardBin;
	}

	/**
	 * 获取持卡人姓名
	 * 
	 * @return
	 */
	public String getCardHoldName() {
		return this.cardHoldName;
	}

	/**
	 * 获取持卡人证件号
	 * 
	 * @return
	 */
	public String getCardHoldCertificateNumber() {
		return this.cardHoldCertificateNumber;
	}

	/**
	 * 获取持卡人证件类型
	 * 
	 * @return
	 */
	public String getCardHolderCertificateType() {
		return this.cardHolderCertificateType;
	}

	/**
	 * 代扣扣款方式
	 * 
	 * @return
	 */
	public String getDeductionMode() {
		return this.deductionMode;
	}

	/**
	 * 代扣签约类型
	 * 
	 * @return
	 */
	public String getContractType() {
		return this.contractType;
	}

	public String getContractTime() {
		return contractTime;
	}

	
}
