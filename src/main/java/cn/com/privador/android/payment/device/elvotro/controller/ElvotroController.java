package cn.com.privador.android.payment.device.elvotro.controller;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contract for one card reader. Card-data calls return their result as a JSONObject and may throw
 * JSONException while it is built. init, reset, stopCSwiper, destroy and exit are separate steps,
 * and none of them returns a value, so callers get no outcome from them.
 */
public interface ElvotroController {

	/**
	 * 检测设备的连接状态
	 * 
	 * @return String
	 */
	public String checkEquipment();

	/**
	 * 是否连接
	 * 
	 * @return boolean
	 */
	public boolean openCard() throws JSONException;

	/**
	 * 设置显示提示framelayout
	 * 
	 * @param content
	 * @param type
	 * @return void
	 * @throws Exception
	 */
	public void setDisplay(String content, int type) throws Exception;

	/**
	 * 获取SD卡no,cardNo
	 * 
	 * @return JSONObject
	 * @throws JSONException
	 */
	public JSONObject getCardNo() throws JSONException;

	/** 获取密文卡号 */
	public JSONObject getCardNoCipher() throws JSONException;

	/** 获取PSAM卡号 */
	public JSONObject getPSAMNo() throws JSONException;

	/** 输入DC密文 */
	public void inputDCData(String outDcData, String responseCode) throws JSONException;

	/** 输入密码 */
	public boolean get_Pin();

	/**
	 * 读取密文信息
	 * 
	 * @param tradeType
	 * @param orderNo
	 * @return
	 * @throws JSONException
	 */
	public JSONObject readICCard(String amount, byte[] terminalTime, String tradeType, String orderNo)
			throws JSONException;

	/**
	 * 获取刷卡信息
	 * 
	 * @param pboc_SS
	 * @param unpredict_num
	 * @return
	 * @throws JSONException
	 */
	public JSONObject swipCard(byte[] pboc_SS, byte[] unpredict_num) throws JSONException;

	/**
	 * 打印
	 * 
	 * @param printStatus
	 *            是否继续打印 0:否，1:是
	 * @return
	 */
	public boolean setPrint(int printStatus, String[] printContent);

	/**
	 * 停止刷卡
	 */
	public void stopCSwiper();

	/**
	 * 重置杉德盒子流程
	 */
	public void reset();

	/**
	 * 初始化杉德盒子
	 */
	public void init();

	/**
	 * 释放资源
	 */
	public void destroy();

	/**
	 * 结束交易用
	 */
	public void exit();
}
