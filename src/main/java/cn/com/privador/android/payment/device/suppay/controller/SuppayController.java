package cn.com.privador.android.payment.device.suppay.controller;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接口
 *
 * 支付控制器接口
 */
public interface SuppayController {

    public void init();

    public void destroy();

	public void exit();

	/**
	 * 输入磁道数据
	 * @param CardNo
	 * @param DCData
	 * @throws JSONException
	 */
	public void inputDCData(String CardNo, String DCData) throws JSONException;

	/**
	 * 获取当前卡序号和随机数据
	 * @param RandData:随机数
	 * @return
	 */
	public JSONObject getCardNo(byte[] RandData) throws JSONException;

	/**
	 * Declared to throw JSONException, so implementations may fail while building the returned
	 * JSON object.
	 */
	public JSONObject ReadCardCipher(String bomcardno,String currency,String bomcardpropsflag) throws JSONException;
	
	/**
	 * 获取POS申请终端PSAM卡号	
	 * @return
	 * @throws JSONException
	 */
	public JSONObject getPSAMNo() throws JSONException;

	/**
	 * 获取设备状态
	 * @return
	 */
	public JSONObject checkEquipment() throws JSONException;
}
