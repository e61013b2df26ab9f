/*
 * Card-device contract: open, send a string APDU and get the reply, close, and report SN and PN.
 */
package cn.com.privador.android.payment.device.nfc;

public interface Device {
	void open();

	String sendApdu(String apdu);
	/**
	 * 关闭设备，释放资源
	 */
	void close();

	String getSN();

	String getPN();

}
