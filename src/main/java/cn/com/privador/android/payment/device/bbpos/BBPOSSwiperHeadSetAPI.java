/*
 * Wraps one process-wide CSwiperController for a headset-jack card reader, used either to read the
 * reader's KSN or to run card swipes. Callers get the shared instance, bind a controller with
 * initGetKsn or initSwiper, then call getCSwiperKSN or swipe. An inner listener turns the
 * controller callbacks into JSON results for the caller. Construction starts a call-state service
 * and registers a receiver that stops a running operation on incoming calls; destory tears both
 * down and clears the singleton.
 */
package cn.com.privador.android.payment.device.bbpos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import cn.com.privador.android.payment.common.util.LogUtil;
import cn.com.privador.android.payment.device.GetSnAndPnListener;
import cn.com.privador.android.payment.device.SwipeResultInterface;
import cn.com.privador.android.payment.device.utils.DeviceUtils;

import com.bbpos.cswiper.CSwiperController;

import java.util.HashMap;

import org.json.JSONObject;

public class BBPOSSwiperHeadSetAPI {
	private static final String TAG = "CSwiperHeadSetAPI";
	public static String SN = null;
	private static final String INTENT_ACTION_CALL_STATE = "com.bbpos.cswiper.ui.CALL_STATE";
	private static BBPOSSwiperHeadSetAPI api = null;
	private IncomingCallServiceReceiver incomingCallServiceReceiver;
	private CSwiperController cswiperController;
	private Context mContext;

	/**
	 * The singleton is created lazily, so the context passed on later calls is ignored until
	 * destory clears the instance.
	 */
	public static BBPOSSwiperHeadSetAPI getInstance(Context context) {
		if (api == null) {
			api = new BBPOSSwiperHeadSetAPI(context);
		}
		return api;
	}

	protected BBPOSSwiperHeadSetAPI(Context context) {
		mContext = context;
		// The service and receiver started here stay active until destory calls
		// endCallStateService.
		startCallStateService(context);
	}

	private void startCallStateService(Context context) {
		Intent calllStateServiceIntent = new Intent(INTENT_ACTION_CALL_STATE);
		calllStateServiceIntent.setPackage(context.getPackageName());
		context.startService(calllStateServiceIntent);
		if (incomingCallServiceReceiver == null) {
			incomingCallServiceReceiver = new IncomingCallServiceReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.bbpos.cswiper.INCOMING_CALL");
			context.registerReceiver(incomingCallServiceReceiver, filter);
		}
	}

	/**
	 * 获取KSN
	 * 
	 * @param mBBPOSSwipeGetKSNListener
	 */
	public void initGetKsn(GetSnAndPnListener mBBPOSSwipeGetKSNListener) {
		BBPOSGetKSN getKSN = new BBPOSGetKSN(mBBPOSSwipeGetKSNListener);
		// Each init call creates a new controller and replaces the field. Whichever of initGetKsn
		// or initSwiper ran last decides which listener receives the callbacks.
		cswiperController = CSwiperController.createInstance(mContext.getApplicationContext(), getKSN);
		cswiperController.setDetectDeviceChange(true);
	}

	/**
	 * 在使用此方法前需要调用initGetKsn
	 */
	public void getCSwiperKSN() {
		try {
			// The read starts only from the idle state and otherwise does nothing. An
			// IllegalStateException from the controller is only logged.
			if (cswiperController.getCSwiperState() == CSwiperController.CSwiperControllerState.STATE_IDLE) {
				LogUtil.d(TAG, "读取KSN中");
				cswiperController.getCSwiperKsn();
			}
		} catch (IllegalStateException e) {
			LogUtil.e(TAG, "读取KSN失败");
		}
	}

	/**
	 * 刷卡,返回刷卡的结果,返回的是一个JSON格式的String
	 * 
	 * @param bBPOSSwiperListener
	 */
	public void initSwiper(SwipeResultInterface bBPOSSwiperListener) {
		BBPOSSwiper bbposSwiper = new BBPOSSwiper(bBPOSSwiperListener);
		cswiperController = CSwiperController.createInstance(mContext.getApplicationContext(), bbposSwiper);
		cswiperController.setDetectDeviceChange(true);
	}

	/**
	 * 在使用此方法前需要调用initSwiper(SwipeResultInterface
	 * bBPOSSwiperListener)
	 */
	public void swipe() {
		// Nothing happens unless DeviceUtils reports a reader. An idle controller starts a swipe
		// and a busy one is stopped, so two calls in a row start and then stop a swipe.
		if (DeviceUtils.hasDevice) {
			LogUtil.d(TAG, "开始刷卡");
			try {
				if (cswiperController.getCSwiperState() == CSwiperController.CSwiperControllerState.STATE_IDLE) {
					cswiperController.startCSwiper();
				} else {
					cswiperController.stopCSwiper();
				}
			} catch (IllegalStateException e) {
				LogUtil.e(TAG, "刷卡失败");
			}
		}
	}
	
	public void destory(){
		cswiperController.deleteCSwiper();
		endCallStateService();
		// The singleton is cleared only if it still points to this object, so the next getInstance
		// builds a fresh one.
		if (api == this) {
			api = null;
		}
	}

	private void endCallStateService() {
		Intent calllStateServiceIntent = new Intent(INTENT_ACTION_CALL_STATE);
		calllStateServiceIntent.setPackage(mContext.getPackageName());
		mContext.stopService(calllStateServiceIntent);
		if (incomingCallServiceReceiver != null) {
			mContext.unregisterReceiver(incomingCallServiceReceiver);
			incomingCallServiceReceiver = null;
		}
	}

	class SNResult {
		public String result;
	}

	/**
	 * Listener bound by initSwiper. Decode errors and general errors call swipe again, a timeout
	 * reports null, and a completed decode reports a JSON string.
	 */
	private class BBPOSSwiper extends BBPOSStateChangedListener {
		private SwipeResultInterface mBBPOSSwiper;

		public BBPOSSwiper(SwipeResultInterface bBPOSSwiper) {
			mBBPOSSwiper = bBPOSSwiper;
		}

		@Override
		public void onDecodeCompleted(HashMap<String, String> decodeData) {
			decodeCompleted(decodeData);
		}

		@Override
		public void onDecodeError(CSwiperController.DecodeResult decodeError) {
			// After logging, swipe runs again: an idle controller starts a new swipe, while a busy
			// one is stopped.
			super.onDecodeError(decodeError);
			swipe();
		}

		@Override
		public void onError(int errorState, String message) {
			super.onError(errorState, message);
			swipe();
		}

		@Override
		public void onTimeout() {
			super.onTimeout();
			mBBPOSSwiper.onSwiperResult(null);
		}

		/**
		 * For example, a map with encTracks and ksn yields state 9000 with sn, mData, random and
		 * type 00. A map missing either key yields only state 9002.
		 */
		private void decodeCompleted(HashMap<String, String> decodeData) {
			LogUtil.d(TAG, "完成解读卡资料");
			String encTracks = decodeData.get("encTracks");
			String sn = decodeData.get("ksn");
			String random = decodeData.get("randomNumber");
			JSONObject resultJson = new JSONObject();
			try {
				if (encTracks == null || sn == null) {
					resultJson.put("state", "9002");
				} else {
					resultJson.put("sn", sn);
					resultJson.put("mData", encTracks);
					resultJson.put("random", random);
					resultJson.put("type", "00");
					resultJson.put("state", "9000");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			LogUtil.d("BBPOS_API", resultJson.toString());
			mBBPOSSwiper.onSwiperResult(resultJson.toString());
		}
	}

	/**
	 * 获取ksn
	 */
	private class BBPOSGetKSN extends BBPOSStateChangedListener {
		private GetSnAndPnListener mBBPOSSwipeGetKSNListener;

		public BBPOSGetKSN(GetSnAndPnListener mBBPOSSwipeGetKSNListener) {
			this.mBBPOSSwipeGetKSNListener = mBBPOSSwipeGetKSNListener;
		}

		/**
		 * Each failure path here (decode error, error, timeout and no device) reports null; only
		 * onGetKsnCompleted reports a JSONObject.
		 */
		@Override
		public void onDecodeError(CSwiperController.DecodeResult decodeError) {
			super.onDecodeError(decodeError);
			mBBPOSSwipeGetKSNListener.onGetSnAndPnResult(null);
		}

		@Override
		public void onError(int errorState, String message) {
			super.onError(errorState, message);
			mBBPOSSwipeGetKSNListener.onGetSnAndPnResult(null);
		}

		@Override
		public void onGetKsnCompleted(String ksn) {
			super.onGetKsnCompleted(ksn);
			try {
				JSONObject obj = new JSONObject();
				// A non-empty KSN gives state 9000 with sn; a null or empty one gives state 9001
				// with no sn.
				if (!TextUtils.isEmpty(ksn)) {
					obj.put("state", "9000");
					obj.put("sn", ksn);
				} else {
					obj.put("state", "9001");
				}
				mBBPOSSwipeGetKSNListener.onGetSnAndPnResult(obj);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onTimeout() {
			super.onTimeout();
			mBBPOSSwipeGetKSNListener.onGetSnAndPnResult(null);
		}

		@Override
		public void onNoDeviceDetected() {
			super.onNoDeviceDetected();
			mBBPOSSwipeGetKSNListener.onGetSnAndPnResult(null);
		}

	}
	
	private class IncomingCallServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// When an incoming call broadcast arrives, a running swipe or KSN read is stopped. A
			// missing controller or an IllegalStateException is ignored.
			if (action.equals("com.bbpos.cswiper.INCOMING_CALL")) {
				try {
					if (cswiperController != null && cswiperController.getCSwiperState() != CSwiperController.CSwiperControllerState.STATE_IDLE) {
						cswiperController.stopCSwiper();
					}
				} catch (IllegalStateException e) {
				}
			}
		}
	}

}
