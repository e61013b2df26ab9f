/*
 * Serializable holder for one account's login, city, default merchant and service, bank and shop
 * details. Each public String field starts as an empty string, so an unset value reads as "" and
 * not null.
 */
package cn.com.privador.android.payment.account;

import java.io.Serializable;

public class AccountInfo implements Serializable {

	/**
	 * Fixed version id. Serialized copies stay readable while the fields stay compatible. Changing
	 * it makes earlier serialized instances fail to load.
	 */
	private static final long serialVersionUID = 8437018790014777188L;
	public String name = "";
	public String userId = "";
	public String phone = "";
	public String password = "";
	public String cityCode = "";
	public String cityName = "";
	public String type = "";
	public String lastLoginTime = "";
	public String defaultMerchantId = "";
	public String defaultMerchantName = "";
	public String defaultServiceType = "";
	public String defaultServiceName = "";

	public String bankName = "";
	public String bankAccount = "";
	public String bankCode = "";

	public String shopName = "";
	public String briefInfo = "";
	public String icon = "";
	public String joinPhone = "";
	public String address = "";
	public String certificateNumber = "";
	public String certificateType = "";
	public String businessLicense = ""; // 营业执照
	public String createDate = "";
	public String loginAccount = "";

}
