/*
 * Implements DeviceInterface around a Context, and of its methods only getSNAndPN and its helpers
 * contain logic. getSNAndPN starts a thread with its own Looper, picks one vendor helper from the
 * deviceId string, and hands it a wrapper listener that forwards the JSON result to the caller and
 * quits the Looper. Each helper reports through that listener: a JSONObject on success, or null on
 * failure or exception. Several helpers instead pass the listener on to a vendor SDK object, which
 * then owns the callback.
 */
package cn.com.privador.android.payment;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.com.privador.android.payment.common.util.LogUtil;
import cn.com.privador.android.payment.device.GetSnAndPnListener;
import cn.com.privador.android.payment.device.SwipeResultInterface;
import cn.com.privador.android.payment.device.ac.ACHeadSetAPI;
import cn.com.privador.android.payment.device.bbpos.BBPOSSwiperHeadSetAPI;
import cn.com.privador.android.payment.device.bluetooth.BluetoothUtils;
import cn.com.privador.android.payment.device.dovila.HeadSetAPI;
import cn.com.privador.android.payment.device.elvotro.ElvotroControllerImpl;
import cn.com.privador.android.payment.device.fenvetix.FenvetixManager;
import cn.com.privador.android.payment.device.landi.impl.LandiMPOSBlockImpl;
import cn.com.privador.android.payment.device.newland.NewlandControllerImpl;
import cn.com.privador.android.payment.device.print.domain.PrintInfo;
import cn.com.privador.android.payment.device.suppay.ReadCardSupPay;
import cn.com.privador.android.payment.device.utils.DeviceUtils;
import cn.com.whty.DovilaSDKLib.DovilaSDKInterface;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentDeviceManager implements DeviceInterface {
	
	/**
	 * Context handed to the vendor singletons and DeviceUtils; PaymentManager passes in the same
	 * one it received.
	 */
	private Context mContext;
	
	public PaymentDeviceManager(Context context) {
		mContext = context;
	}
	
	@Override
	public boolean openDevice(String deviceId) {
		return false;
	}

	@Override
	public boolean colseDevice(String deviceId) {
		return false;
	}

	@Override
	public String sendAPDU(String deviceId, String apdu) {
		return null;
	}

	@Override
	public String inputPin(String deviceId,String pan) {
		return null;
	}
	
	@Override
	public String inputPin(String deviceId, String pan, Object obj) {
		return null;
	}
	
	
	@Override
	public JSONObject readCard(String deviceId, byte[] random, String money)
			throws JSONException {
		return null;
	}

	@Override
	public JSONObject readCard(String deviceId, HashMap<String, Object> params) {
		return null;
	}

	@Override
	public void swipeCard(String deviceId,SwipeResultInterface mSwipedResultListener) {
		
	}

	@Override
	public String getICData(String deviceId) {
		return null;
	}
	
	@Override
	public String getMasksPAN(String deviceId) {
		return null;
	}

	@Override
	public void searchDevice(String deviceId) {
		
	}

	
	@Override
	public void getSNAndPN(Context context, final String deviceId,final GetSnAndPnListener getSnAndPnListener) {
		// Runs on a new thread so the caller returns at once; for getMeSnAndPn and getLandiSnAndPn
		// the caller's listener is invoked on this worker thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Gives the thread its own Looper so Handlers created on it work. Looper.loop at
				// the end keeps processing messages until the listener has its result.
				Looper.prepare();
				final Looper looper = Looper.myLooper();
				// Wraps the caller's listener so the Looper quits after a result is forwarded,
				// letting Looper.loop return and the thread end; a null result is forwarded and
				// quits the same way.
				final GetSnAndPnListener listener = new GetSnAndPnListener() {
					@Override
					public void onGetSnAndPnResult(JSONObject jsonObject) {
						getSnAndPnListener.onGetSnAndPnResult(jsonObject);
						looper.quit();
					}
				};
				// Ids are compared as exact strings. For 1001, 0003, any unlisted id or null, no
				// helper runs, the listener gets no result and the thread ends.
				if ("1006".equals(deviceId) || "1004".equals(deviceId)) {
					getMeSnAndPn(listener);  
				} else if ("1003".equals(deviceId) || "1005".equals(deviceId)) {
					getElvotroSn(listener);
				} else if ("1002".equals(deviceId)) {
					getSupPaySnAndPn(listener);
				} else if ("0002".equals(deviceId)) {
					getAcSn(listener);
				} else if ("0001".equals(deviceId)) {
					getDovilaSn(listener);
				} else if ("0005".equals(deviceId)) {
					getFenvetixSn(listener);
				} else if ("0004".equals(deviceId)) {
					getBBPOSSn(listener);
				} else if ("1007".equals(deviceId) || "1008".equals(deviceId)) {
					getLandiSnAndPn(listener);
				} else if ("1001".equals(deviceId)) {
					looper.quit();
				} else if ("0003".equals(deviceId)) {
					looper.quit();
				} else {
					looper.quit();
				}
				// Dispatches messages until quit is called; if the listener already fired during
				// the helper call, that earlier quit makes loop return straight away.
				Looper.loop();
			}
		}).start();
	}
	
	/**
	 * 获取Dovila的SN号
	 * @param getSnListener
	 */
	public void getDovilaSn(GetSnAndPnListener getSnListener) {
		// Unlike the other helpers this one is public; HeadSetAPI is initialised with the
		// manager's Context on every call, before the SN request.
		try {
			HeadSetAPI headsetAPI = HeadSetAPI.getInstance();
			headsetAPI.init(mContext);
			headsetAPI.getSn(getSnListener);
		} catch (Exception e) {
			// An exception from init or getSn still reports null, so the worker Looper quits
			// instead of waiting.
			getSnListener.onGetSnAndPnResult(null);
			e.printStackTrace();
		}
	}
	
	
	
	
	/**
	 * 获取终端的SN号
	 * @param getSnListener
	 */
	
	private void getMeSnAndPn(GetSnAndPnListener getSnListener) {
		// An empty MAC, an empty SN or an empty CSN all report null. On success the keys are "state", "sn"
		// and "pn", with pn taken from the CSN.
		try {
			JSONObject result = new JSONObject();
			BluetoothUtils.openBluetoothAdapter();
			// optString yields an empty string when BLUETOOTH_MAC is absent, which the check below
			// treats the same as no stored device.
			String macStr = DeviceUtils.getDeviceInfo(mContext).optString("BLUETOOTH_MAC");
			LogUtil.d("11111", "bluetoothMac: " + macStr);
			if (!TextUtils.isEmpty(macStr)) {
				BluetoothUtils.initNewlandBuletooth(mContext, NewlandControllerImpl.getInstance(), macStr, null);
				NewlandControllerImpl.getInstance().connect();
				String sn = NewlandControllerImpl.getInstance().getDeviceInfo().getSN();
				String pn = NewlandControllerImpl.getInstance().getDeviceInfo().getCSN();
				if (!TextUtils.isEmpty(sn) && !TextUtils.isEmpty(pn)) {
					result.put("state", "9000");
					result.put("sn", sn);
					result.put("pn", pn);
					getSnListener.onGetSnAndPnResult(result);
				} else {
					getSnListener.onGetSnAndPnResult(null);
				}
			} else {
				getSnListener.onGetSnAndPnResult(null);
			}
		} catch (Exception e) {
			getSnListener.onGetSnAndPnResult(null);
			e.printStackTrace();
		}
	}
	
	private void getLandiSnAndPn(GetSnAndPnListener getSnListener) {
		try {
			JSONObject result = new JSONObject();
			BluetoothUtils.openBluetoothAdapter();
			String macStr = DeviceUtils.getDeviceInfo(mContext).optString("BLUETOOTH_MAC");
			if (!TextUtils.isEmpty(macStr)) {
				// A false return from the Landi Bluetooth setup ends with a null result.
				boolean isTrue = BluetoothUtils.initLandiBuletooth(mContext, macStr);
				if (isTrue) {
					Map<String, String> resultMap = LandiMPOSBlockImpl.getInstance(mContext).getDeviceInfo();
					// A map without STATE makes get return null and equals throw; the catch then
					// reports null. Only a STATE of "9000" counts as success.
					if (resultMap != null && resultMap.get("STATE").equals("9000")) {
						// D_SN becomes sn and C_SN becomes pn. Either may be null if the map lacks
						// it, and JSONObject.put with a null value removes that key instead of
						// storing it.
						String sn = resultMap.get("D_SN");
						String pn = resultMap.get("C_SN");
						result.put("state", "9000");
						result.put("sn", sn);
						result.put("pn", pn);
						getSnListener.onGetSnAndPnResult(result);
					} else {
						getSnListener.onGetSnAndPnResult(null);
					}
				} else {
					getSnListener.onGetSnAndPnResult(null);
				}
			} else {
				getSnListener.onGetSnAndPnResult(null);
			}
		} catch (Exception e) {
			getSnListener.onGetSnAndPnResult(null);
			e.printStackTrace();
		}
	}
	
	private void getSupPaySnAndPn(GetSnAndPnListener getSnListener) {
		try {
			// The headset is enabled first and disabled afterwards whether or not enabling
			// succeeded. If enabling returns false, the listener gets a null result.
			boolean isTrue = DovilaSDKInterface.handleHeadSet(mContext, true);
			if (isTrue) {
				// The listener goes to ReadCardSupPay, and the headset is switched off as soon as
				// this call returns.
				ReadCardSupPay.getInstance(mContext).getSupPaySnAndPn(getSnListener);
			} else {
				getSnListener.onGetSnAndPnResult(null);
			}
			DovilaSDKInterface.handleHeadSet(mContext, false);
		} catch (Exception e) {
			getSnListener.onGetSnAndPnResult(null);
			e.printStackTrace();
		}
	}
	
	private void getBBPOSSn(GetSnAndPnListener getSnListener) {
		try {
			BBPOSSwiperHeadSetAPI bbposSwiperHeadSetAPI = BBPOSSwiperHeadSetAPI.getInstance(mContext);
			// The listener is registered through initGetKsn before getCSwiperKSN asks for the KSN,
			// so the SDK has somewhere to deliver the result.
			bbposSwiperHeadSetAPI.initGetKsn(getSnListener);
			bbposSwiperHeadSetAPI.getCSwiperKSN();
		} catch (Exception e) {
			getSnListener.onGetSnAndPnResult(null);
			e.printStackTrace();
		}
	}
	
	private void getElvotroSn(GetSnAndPnListener getSnListener) {
		try {
			// This helper and the AC and Fenvetix ones pass the listener straight to a vendor
			// singleton built from mContext; only an exception thrown during that call is turned
			// into null here.
			ElvotroControllerImpl.getInstance(mContext).getSN(getSnListener);
		} catch (Exception e) {
			getSnListener.onGetSnAndPnResult(null);
			e.printStackTrace();
		}
	}
	
	private void getAcSn(GetSnAndPnListener getSnListener) {
		try {
			ACHeadSetAPI.getInstance(mContext).getACSN(getSnListener);
		} catch (Exception e) {
			getSnListener.onGetSnAndPnResult(null);
			e.printStackTrace();
		}
	}
	
	private void getFenvetixSn(GetSnAndPnListener getSnListener) {
		try {
			FenvetixManager.getInstance(mContext).getSN(getSnListener);
		} catch (Exception e) {
			getSnListener.onGetSnAndPnResult(null);
			e.printStackTrace();
		}
	}

	@Override
	public boolean print(String deviceId, int deviceType,PrintInfo printInfo, Handler mHandler) {
		return false;
	}

	@Override
	public boolean print(String deviceId, int deviceType,PrintInfo printInfo,String extraInfo, Handler mHandler) {
		return false;
	}

}
