/*
 * Plain mutable record pairing an sn with a status string and a flag marking it current; the
 * string constants name the status codes.
 */
package cn.com.privador.android.payment.common.domain;

public class BindItem {
	public static final String BINDED = "0";
	public static final String BINDED_OTHER = "1";
	public static final String NOTBINDED = "2";
	public static final String ERROR = "-1";

	public String sn = "";

	public String status = "";

	public boolean isCurrent = false;

	public BindItem(String sn, String status, boolean isCurrent) {
		this.sn = sn;
		this.status = status;
		this.isCurrent = isCurrent;
	}

}
