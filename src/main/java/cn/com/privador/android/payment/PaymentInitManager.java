/*
 * Sets up application-wide state when the payment manager starts. It loads the raw JSON config
 * into AppConfig, RequestUrls and Configs, and records the key version, screen size and local HTTP
 * port. It then initialises the request library, starts the local web resource server and begins
 * periodic Baidu location updates. onEnter performs these steps in order, onExit stops the
 * location client, and each location fix overwrites the location map held by Configs.
 */
package cn.com.privador.android.payment;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import cn.com.privador.android.payment.common.AppConfig;
import cn.com.privador.android.payment.common.AppUtils;
import cn.com.privador.android.payment.common.RequestUrls;
import cn.com.privador.android.payment.common.SecurityUtil;
import cn.com.privador.android.payment.common.util.LogUtil;
import cn.com.privador.android.payment.common.util.ResourceUtil;
import cn.com.privador.android.payment.common.util.WebResourceUtil;

import com.android.http.RequestManager;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PaymentInitManager {

	/**
	 * Created by onEnter and null until then, which is why onExit checks it.
	 */
	public LocationClient mLocationClient = null;
	public MyLocationListener mMyLocationListener;
	private Context mContext;
	
	public PaymentInitManager(Context context) {
		mContext = context;
	}
	
	/**
	 * ResourceUtil.init comes first because initPracticeInfo and setHttpPort look up resources
	 * through it; the port is stored in Configs before startHttpServer runs.
	 */
	public void onEnter() {
		ResourceUtil.init(mContext);
		initPracticeInfo();
		SecurityUtil.setKeyVersion(mContext);
		setDisplay();
        RequestManager.getInstance().init(mContext);
        
		setHttpPort();
		WebResourceUtil.startHttpServer(mContext);
		initLoc();
	}
	
	private void initLoc() {
		mLocationClient = new LocationClient(mContext);
		LocationClientOption option = new LocationClientOption(); 
		// Requests bd09ll coordinates with the street address, in battery-saving mode, with a
		// 30000 ms scan span.
		option.setCoorType("bd09ll");
		option.setIsNeedAddress(true); 
		option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
		option.setScanSpan(30000); 
		mLocationClient.setLocOption(option); 
		mLocationClient.registerLocationListener(new MyLocationListener()); 
		mLocationClient.start(); 
	}
	
	private void setHttpPort() {
		int port = 15625;
		try {
			String portStr = ResourceUtil.getStringById(mContext, "R.string.local_http_port");
			// A missing or non-numeric string, null included, makes Integer.valueOf throw
			// NumberFormatException and keeps the default 15625; "8080" would give 8080.
			port = Integer.valueOf(portStr);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		Configs.setPort(port);
	}
	
	private void setDisplay() {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager manager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		manager.getDefaultDisplay().getMetrics(dm);
		// Stores height first, then width, in pixels of the default display.
		Configs.setDisplay(dm.heightPixels, dm.widthPixels);
	}
	
	public void onExit() {
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
	}

	private void initPracticeInfo() {
		// 读取config配置
		try {
			// Every step sits inside one try: if something fails part-way, fields already assigned
			// keep their new values and the rest keep their previous ones.
			String practiceStr = AppUtils.loadTextFromResource(mContext, ResourceUtil.getRawId("R.raw.config"));
			practiceStr = fomatPracticeStr(practiceStr);
			if (!TextUtils.isEmpty(practiceStr)) {
				JSONObject practiceInfo = new JSONObject(practiceStr);
				// Missing keys are not errors: optString gives "" and optBoolean gives false
				// unless another fallback is passed.
				AppConfig.APP_SP = practiceInfo.optString("APP_SP");
				AppConfig.IS_PRINT_UMS_TITLE = practiceInfo.optBoolean("IS_PRINT_UMS_TITLE");
				Configs.loggable = practiceInfo.optBoolean("TEST");
				AppConfig.isEncodeDefault = practiceInfo.optBoolean("IS_ENCODE_DEFAULT");
				AppConfig.TESTKEY_VER = practiceInfo.optString("TESTKEY_VER");
				AppConfig.TESTKEY_SIGNPATH = practiceInfo.optString("TESTKEY_SIGNPATH");
				// Derived rather than read: true when APP_SP equals either AppConfig constant, so
				// it depends on APP_SP being assigned just above.
				AppConfig.IS_EHUO2 = (AppConfig.APP_EHUO2_SP.equals(AppConfig.APP_SP)) || (AppConfig.APP_EHUO2PAD_SP.equals(AppConfig.APP_SP));
				AppConfig.IS_EHUO2_PAD = practiceInfo.optBoolean("IS_EHUO_2Pad", false);
				AppConfig.IS_E_ISTICS = practiceInfo.optBoolean("IS_E_ISTICS", false);
				AppConfig.IS_NEW_LOGIN = practiceInfo.optBoolean("IS_NEW_LOGIN", false);
				
				LogUtil.e("loading", "SP: " + AppConfig.APP_SP);
				LogUtil.e("loading", "IS_PRINT_UMS_TITLE: " + AppConfig.IS_PRINT_UMS_TITLE);
				String loginActivityClass = practiceInfo.optString("LOGIN_ACTIVITY_CLASS");
				// An empty or missing LOGIN_ACTIVITY_CLASS keeps the current AppConfig value.
				if (!TextUtils.isEmpty(loginActivityClass)) {
					AppConfig.LOGIN_ACTIVITY_CLASS = loginActivityClass;
				} 
				// Selects the environment block by key: "ENV": 2 picks the "ENV2" object, and a
				// missing ENV picks "ENV0".
				String env = "ENV" + practiceInfo.optInt("ENV", 0);
				// The full config goes to Configs before practiceInfo is reassigned to the
				// environment block.
				Configs.setPracticeInfo(practiceInfo);
				practiceInfo = practiceInfo.optJSONObject(env);
				// Without that block the URL fields keep their current values.
				if (practiceInfo != null) {
					LogUtil.e("网络请求URL", practiceInfo.toString());
					
					// UPDATE_URL is the only URL that gets the SP value inserted via setBySp.
					RequestUrls.UPDATE_URL = setBySp(practiceInfo.optString("UPDATE_URL"),AppConfig.APP_SP);
					RequestUrls.APP_INTRO = practiceInfo.optString("APP_INTRO");
					RequestUrls.ERROR_INFO_UPLOAD_URL = practiceInfo.optString("ERROR_REPORT");
					RequestUrls.LOG_UPLOAD = practiceInfo.optString("LOG_UPLOAD");
					RequestUrls.BUSINESS_SERVER = practiceInfo.optString("BUSINESS_SERVER");
					RequestUrls.NEW_PAYMENT_SERVER = practiceInfo.optString("NEW_PAYMENT_SERVER");
					RequestUrls.SIGN_IMAGE_URL = practiceInfo.optString("SIGN_IMAGE_URL");
					AppConfig.sdpDataUrl = practiceInfo.optString("SDP_DATA_URL");
				}
			}
		} catch (Exception e) {
			LogUtil.e("initManager", "config配置解析异常");
			e.printStackTrace();
		}
	}
	
	private String fomatPracticeStr(String practiceInfo) {
		// Drops one leading byte order mark (U+FEFF) so the parsed text starts at the JSON itself;
		// a null input throws here, and initPracticeInfo catches it.
		if (practiceInfo.startsWith("\uFEFF")) {
			practiceInfo = practiceInfo.substring(1);
		}
		return practiceInfo;
	}
	
	private static String setBySp(String url,String sp) {
		// String.replace changes every "sp=" occurrence: with sp "A1", "x?sp=&y=1" becomes
		// "x?sp=A1&y=1"; an empty or null sp returns the URL unchanged.
		if (!TextUtils.isEmpty(sp))
			return url.replace("sp=", "sp=" + sp);
		else 
			return url;
	}
	
	/**
	 * Inner listener registered by initLoc; each callback builds a fresh map and replaces the
	 * whole map in Configs.
	 */
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			Map<String, String> locHm = new HashMap<String, String>();
			// Numeric fields become strings by concatenation; address, province and city are
			// stored as returned, null included.
			locHm.put("Radius", location.getRadius() + "");
			locHm.put("Latitude", location.getLatitude() + "");
			locHm.put("Longitude", location.getLongitude() + "");
			locHm.put("AddrStr", location.getAddrStr() );
			locHm.put("Province", location.getProvince());
			locHm.put("City", location.getCity());
			Configs.setLocHm(locHm);
		}
		
	}
	
}
