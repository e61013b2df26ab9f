/*
 * Handles callbacks from a Newland EMV card transaction by implementing TransferListener, mostly
 * by writing one log line each. Requests for transaction confirmation, application selection or
 * PIN entry are treated as unexpected, and each ends the flow by calling cancelEmv on the
 * EmvTransController passed into that callback. A static list of EMV tag numbers is built once
 * when the class loads and is handed out through get55Tags.
 */
package cn.com.privador.android.payment.device.newland;

import cn.com.privador.android.payment.common.util.LogUtil;
import cn.com.privador.android.payment.device.newland.controller.NewlandController;

import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.swiper.SwipResult;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class SimpleTransferListener implements TransferListener {

	private String TAG = "SimpleTransferListener";

	/**
	 * Kept from the constructor; no callback in this class reads it.
	 */
	private NewlandController controller;

	/**
	 * Raw list of boxed Integer tags, 11 entries in the order added below; get55Tags callers see
	 * that order.
	 */
	private static List L_55TAGS = new ArrayList();

	static {
		L_55TAGS.add(0x5A);
		L_55TAGS.add(0x9f26);//应用密文
		L_55TAGS.add(0x9f37);//不可预知数
		L_55TAGS.add(0x9f36);//应用交易计数器ATC
		L_55TAGS.add(0x82);//应用交互特征（AIP）
		L_55TAGS.add(0x95);//终端验证结果（TVR）
		L_55TAGS.add(0x9f33);//终端性能
		L_55TAGS.add(0x57);//二磁道等效数据
		L_55TAGS.add(0x5f34);//PAN序列号
		L_55TAGS.add(0x9f10);//发卡行应用数据（IAD）
		L_55TAGS.add(0x9c);//交易类型
	}

	public SimpleTransferListener(NewlandController controller) {
		this.controller = controller;
	}

	/**
	 * Returns the same static list instance on every call, not a copy.
	 */
	public static List get55Tags() {
		return L_55TAGS;
	}

	@Override
	public void onRequestTransferConfirm(EmvTransController arg0,
			EmvTransInfo arg1) throws Exception {
		LogUtil.e(TAG, "错误的事件返回，不可能要求交易确认!");
		arg0.cancelEmv();
	}

	@Override
	public void onRequestSelectApplication(EmvTransController arg0,
			EmvTransInfo arg1) throws Exception {
		LogUtil.e(TAG, "错误的事件返回，不可能要求应用选择!");
		arg0.cancelEmv();
	}

	@Override
	public void onRequestPinEntry(EmvTransController arg0, EmvTransInfo arg1)
			throws Exception {
		LogUtil.e(TAG, "错误的事件返回，不可能要求密码输入!");
		arg0.cancelEmv();
	}

	@Override
	public void onRequestOnline(EmvTransController arg0, EmvTransInfo arg1)
			throws Exception {
		// Only logs the execute result; this callback gives no reply to the device.
		LogUtil.e(TAG, ">>>>交易完成，交易结果(all tag):" + arg1.getExecuteRslt());
	}

	@Override
	public void onFallback(EmvTransInfo arg0) throws Exception {
		LogUtil.e(TAG, "交易降级");
	}

	@Override
	public void onError(EmvTransController arg0, Exception arg1) {
		LogUtil.e(TAG, "emv交易失败");

	}

	@Override
	public void onEmvFinished(boolean arg0, EmvTransInfo arg1) throws Exception {
		LogUtil.e(TAG, "emv交易完成");

	}

	@Override
	public void onOpenCardreaderCanceled() {
        LogUtil.e(TAG, "用户撤销刷卡操作!");
	}

	@Override
	public void onSwipMagneticCard(SwipResult swipRslt, BigDecimal amt) {
        LogUtil.e(TAG, "onSwipMagneticCard");
	}

    @Override
    public void onQpbocFinished(EmvTransInfo emvTransInfo) {
        LogUtil.e(TAG, "onQpbocFinished");
    }
}
