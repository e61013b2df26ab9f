/*
 * Wraps a card-reader controller so callers can start a magnetic swipe and get one JSON string
 * back. swipe() stops any busy controller, builds a new one with this manager as its state
 * listener, stores the caller's SwipeResultInterface and starts reading. The library then calls
 * the on* methods: a completed decode or a timeout goes through setSwipeResult to the listener,
 * after which the controller is stopped and deleted. A decode error restarts the same controller,
 * unplugging stops it, and the other callbacks only log.
 */
package cn.com.privador.android.payment.device.fenvetix;

import android.content.Context;
import android.text.TextUtils;

import cn.com.privador.android.payment.common.util.LogUtil;
import cn.com.privador.android.payment.device.GetSnAndPnListener;
import cn.com.privador.android.payment.device.SwipeResultInterface;

import com.newland.cswiper.CSwiperController;

import org.json.JSONObject;

public class FenvetixManager implements CSwiperController.CSwiperStateChangedListener {

	/**
	 * Filled lazily by getInstance; the public constructor still lets callers create extra
	 * managers, each with its own controller.
	 */
	private static FenvetixManager mInstance;

	private String TAG = "FenvetixManager";

	private Context mContext;

	/**
	 * Replaced on every swipe; after a result is delivered it has been stopped and deleted, and
	 * only the next swipe call builds a usable one.
	 */
	private CSwiperController mCSwiperController;

	/**
	 * Holds the listener from the latest swipe call and is never cleared, so a later timeout or
	 * decode reaches the same listener again.
	 */
	private SwipeResultInterface mListener;

	public FenvetixManager(Context context) {
		mContext = context;
		mCSwiperController = new CSwiperController(mContext, this);
	}

	/**
	 * Only the first call's context is used; later calls return that manager and ignore their
	 * argument.
	 */
	public static FenvetixManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new FenvetixManager(context);
		}
		return mInstance;
	}

	/**
	 * Turns the reader's KSN bytes into a String with the platform charset, and returns null if
	 * the controller throws.
	 */
	public String getSN() {
		String sn = null;
		try {
			sn = new String(mCSwiperController.getCSwiperKsn());
		} catch (Exception e) {

		}
		return sn;
	}

	/**
	 * 获取设备SN
	 * 
	 * @param getSnListener
	 *            return state:9000-成功；9001-失败； sn:sn
	 * @throws Exception
	 */
	public void getSN(GetSnAndPnListener getSnListener) throws Exception {
		// Unlike getSN(), exceptions from the controller reach the caller; the listener gets state
		// "9000" plus sn when the KSN is non-empty, else only "9001".
		JSONObject obj = new JSONObject();
		String sn = new String(mCSwiperController.getCSwiperKsn());
		if (!TextUtils.isEmpty(sn)) {
			obj.put("state", "9000");
			obj.put("sn", sn);
		} else {
			obj.put("state", "9001");
		}
		getSnListener.onGetSnAndPnResult(obj);
	}

	/**
	 * 启动刷卡
	 * 
	 * @param listener
	 */
	public void swipe(SwipeResultInterface listener) {
		try {
			// A fresh controller is built for each swipe because every delivered result deletes
			// the previous one in deleteSwiper.
			// A controller that is not idle is stopped first, since startCSwiper follows directly.
			try {
				if (mCSwiperController != null && mCSwiperController.getCSwiperState() != CSwiperController.CSwiperControllerState.STATE_IDLE) {
					System.out.println("stopCSwiper");
					mCSwiperController.stopCSwiper();
				}
			} catch (Exception e) {

			}
			mCSwiperController = new CSwiperController(mContext, this);
			this.mListener = listener;
			// The presence check's result is not used; startCSwiper runs either way.
			mCSwiperController.isDevicePresent();
			mCSwiperController.startCSwiper();
		} catch (Exception e) {

		}
	}

	@Override
	public void onCardSwipeDetected() {
		LogUtil.e(TAG, "onCardSwipeDetected");
	}

	/**
	 * All three of ksn, encTracks and randomNumber must be non-null; if any is missing the JSON
	 * carries only state "9002". The masked PAN, expiry and holder name are never passed on.
	 */
	@Override
	public void onDecodeCompleted(String formatID,// 卡片格式化ID
			String ksn,// 密钥流水号
			String encTracks,// 三磁道加密数据
			int track1Length,// 磁道1加密数据长度
			int track2Length,// 磁道2加密数据长度
			int track3Length,// 磁道3加密数据长度
			String randomNumber,// 随机数
			String maskedPAN,// 掩码处理后的PAN
			String expiryDate,// 有效期,YYMM
			String cardHolderName)// 持卡人姓名
	{
		LogUtil.e(TAG, "解码完成");
		JSONObject resultJson = new JSONObject();
		try {
			if (encTracks != null && randomNumber != null && ksn != null) {
				resultJson.put("sn", ksn);
				resultJson.put("mData", encTracks);
				resultJson.put("random", randomNumber);
				resultJson.put("type", "00");
				resultJson.put("state", "9000");
			} else {
				resultJson.put("state", "9002");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		LogUtil.e(TAG, "OK>>>" + resultJson);
		setSwipeResult(resultJson.toString());
	}

	/**
	 * 刷卡结果回调
	 * 
	 * @param swipeResult
	 *            返回数据的json串
	 */
	private void setSwipeResult(String swipeResult) {
		// A missing listener only skips delivery; the controller is still torn down.
		if (mListener != null) {
			mListener.onSwiperResult(swipeResult);
		}
		deleteSwiper();
	}

	/**
	 * 删除刷卡器对象，便于再次刷卡
	 */
	private void deleteSwiper() {
		try {
			mCSwiperController.stopCSwiper();
			mCSwiperController.deleteCSwiper();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 停止刷卡工作流程
	 */
	private void stopCSwiper() {
		try {
			mCSwiperController.stopCSwiper();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 重启刷卡流程
	 */
	private void restartSwiper() {
		// Keeps the same controller, so the swipe listener and its stored mListener stay in place
		// for the retry.
		try {
			mCSwiperController.stopCSwiper();
			mCSwiperController.startCSwiper();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDecodeError(CSwiperController.DecodeResult decodeResult) {
		LogUtil.e(TAG, "onDecodeError");
		// No result reaches the listener here; reading simply starts again.
		restartSwiper();
	}

	@Override
	public void onDecodingStart() {
		LogUtil.e(TAG, "onDecodingStart");
	}

	@Override
	public void onDevicePlugged() {
		LogUtil.e(TAG, "onDevicePlugged");
	}

	@Override
	public void onDeviceUnplugged() {
		LogUtil.e(TAG, "onDeviceUnplugged");
		// Stops reading without calling the listener, so the caller is not told the swipe ended.
		stopCSwiper();
	}

	@Override
	public void onError(int arg0, String arg1) {
		LogUtil.e(TAG, "onError");
	}

	@Override
	public void onInterrupted() {
		LogUtil.e(TAG, "onInterrupted");
	}

	@Override
	public void onNoDeviceDetected() {
		LogUtil.e(TAG, "onNoDeviceDetected");
	}

	@Override
	public void onTimeout() {
		LogUtil.e(TAG, "onTimeout");
		// The listener receives null rather than a JSON string, and the controller is then
		// deleted.
		setSwipeResult(null);
	}

	@Override
	public void onWaitingForCardSwipe() {
		LogUtil.e(TAG, "onWaitingForCardSwipe");
	}

	@Override
	public void onWaitingForDevice() {
		LogUtil.e(TAG, "onWaitingForDevice");
	}

}
