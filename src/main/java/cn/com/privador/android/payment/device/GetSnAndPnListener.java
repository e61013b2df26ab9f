package cn.com.privador.android.payment.device;

import org.json.JSONObject;

/**
 * State 9000 carries sn; 9001 means no SN, and sn is absent.
 */
public interface GetSnAndPnListener {

	/**
	 * 获取SN及PN的回调接口 参数为JSON OBJ格式，包含SN、PN及状态等信息
	 * @param jsonObject
	 *            格式为：{‘sn’:’’,'pn':'','state':'9000'}
	 */
	void onGetSnAndPnResult(JSONObject jsonObject);
}
