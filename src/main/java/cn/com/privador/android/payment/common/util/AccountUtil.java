/*
 * Keeps the user's login settings and the wifi printer address in the app's default
 * SharedPreferences, and builds the account requests sent to the business server. All callers
 * share one instance, and each write commits at once. The password key is the only one stored
 * encoded, through SecurityUtil, and it is decoded again on read. The request methods put their
 * fields in a map, hash any password with AppUtils.encryptMD5, and turn the map into a request
 * string with AppUtils.buildRequest and a request code. They post it with RequestManager to
 * RequestUrls.BUSINESS_SERVER plus an action path and return the LoadControler of that request.
 */
package cn.com.privador.android.payment.common.util;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import cn.com.privador.android.payment.common.AppConfig;
import cn.com.privador.android.payment.common.AppUtils;
import cn.com.privador.android.payment.common.RequestUrls;
import cn.com.privador.android.payment.common.SecurityUtil;
import cn.com.privador.android.payment.common.domain.PayCommonInfo;

import com.android.http.LoadControler;
import com.android.http.RequestManager;

import java.util.HashMap;
import java.util.Map;

public class AccountUtil{
	
	/**
	 * Preference keys; the printer keys differ in style from the rest, so callers should use these
	 * constants rather than retype the strings.
	 */
	public final static String VOICE_PROMPT = "VOICE_PROMPT";//语音提示
	public final static String REMEMBER_PASSWORD = "REMEMBER_PASSWORD"; //记住密码
	public final static String PHONE_NUMBER = "PHONE_NUMBER";	//用户登录账号
	public final static String PASSWORD = "PASSWORD";	//用户登录密码
	public final static String AUTO_LOGIN = "AUTO_LOGIN";	//自动登录
	public final static String USER_TYPE = "USER_TYPE";	//用户类型
	public final static String USER_TYPE_CONTENT = "USER_TYPE_CONTENT";	//用户类型内容
	public final static String IP_ADDRESS = "ipAddress"; //ip地址	
	public final static String IP_PORT = "ipPort"; //port
	
	/**
	 * Created eagerly, so getInstance never returns null and all callers share this object.
	 */
	private static AccountUtil mInstance = new AccountUtil();  
	private AccountUtil()
	{
		
	}
	
	public static AccountUtil getInstance() 	
	{
		return mInstance;
	}
	
	public void rememberInfo(Context context , String info , boolean infoSign)
	{
		// commit writes synchronously on the calling thread, and its result is ignored.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(info, infoSign).commit();
	}
	
	public void rememberInfo(Context context, String info, String infoSign)
	{
		// Only the PASSWORD key is encoded before it is stored; getInfoString reverses this for
		// the same key.
		if(info.equals(PASSWORD)) {
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString(info, SecurityUtil.encodeDefault(infoSign)).commit();
		}else
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString(info, infoSign).commit(); 
	}
	
	public void setWifiPrinterIp(Context context, String ip){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(IP_ADDRESS, ip).commit(); 
	}
	
	public void setWifiPrinterPort(Context context, int port){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(IP_PORT, port).commit(); 
	}
	public String getWifiPrinterIp(Context context){
		// Returns a fixed default until setWifiPrinterIp has stored a value.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(IP_ADDRESS, "10.10.100.254");
	}
	
	public int getWifiPrinterPort(Context context){
		// Likewise returns a fixed default port until setWifiPrinterPort is called.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(IP_PORT, 9100);
	}
	
	public boolean getInfoBoolean(Context context , String info)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(info, false);
	}
	
	/**
	 * Works like getInfoBoolean, except that a missing key reads as true, so voice prompts start
	 * enabled.
	 */
	public boolean getVoicePrompt(Context context , String info)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(info, true);
	}
	
	public String getInfoString(Context context , String info) 
	{
		// Routes the PASSWORD key through getLoginPassword for decoding; any other missing key
		// reads as an empty string.
		return info.equals(PASSWORD) ? getLoginPassword(context,info) : PreferenceManager.getDefaultSharedPreferences(context).getString(info, "");
	}
	
	// 获取登录密码
	private String getLoginPassword(Context context , String info) 
	{
		String tempPassword = PreferenceManager.getDefaultSharedPreferences(context).getString(info, "");
		if (!TextUtils.isEmpty(tempPassword)) {
			// Stored values of six characters or fewer are returned as they are; only longer ones
			// are passed to decodeDefault.
			if(tempPassword.length() > 6) {
				tempPassword = SecurityUtil.decodeDefault(tempPassword);
			}
		} else {
			tempPassword = "";
		}
		
		return tempPassword;
	}
	
	/**
	 * 登陆接口
	 * @param loginAccount
	 * @param loginPassword
	 */
	public LoadControler requestLogin(String loginAccount, String loginPassword,
			String userType, RequestManager.RequestListener requestListener) {
		// The request carries the MD5 form produced here rather than the password as entered.
		String tempPassword = AppUtils.encryptMD5(loginPassword);
		
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("LOGIN_ACCOUNT", loginAccount);
		info.put("PASSWORD", tempPassword);
		// USER_TYPE is sent only when it is given; a null or empty value leaves it out of the
		// request.
		if(!TextUtils.isEmpty(userType)){
		    info.put("USER_TYPE", userType);
		}
		
		String params = AppUtils.buildRequest(info, "USER_LOGIN", null, true);
		String action = "login.action";
		// The login path changes only when the configured APP_SP equals APP_TONGFUBAO_SP; every
		// other setting uses login.action.
		if(AppConfig.APP_TONGFUBAO_SP.equals(AppConfig.APP_SP)){
			action = "tongPayBao/login.action";
		}
		// The trailing 0 here, and the methodID in later methods, are passed straight to
		// RequestManager.post.
		return RequestManager.getInstance().post(getBusinessServerUrl(action), params, requestListener, 0);
	}
	
	/**
	 * 修改密码接口
	 * @param oldPassword
	 * @param newPassword
	 * @param requestListener
	 * @return
	 */
	public LoadControler requestChangePassword(String oldPassword, String newPassword, RequestManager.RequestListener requestListener) {
		String tempOldPsd = AppUtils.encryptMD5(oldPassword);
		String tempNewPsd = AppUtils.encryptMD5(newPassword);
		
		Map<String, Object> info = new HashMap<String, Object>();
		// The user comes from the shared PayCommonInfo.userId, so the request carries whatever id
		// that field holds at call time.
		info.put("USER_ID", PayCommonInfo.userId);
		info.put("OLD_PASSWORD", tempOldPsd);
		info.put("PASSWORD", tempNewPsd);
		
		String params = AppUtils.buildRequest(info, "USER_CHANGEPWD", null, true);
		LogUtil.d("AccountUtil", "修改登录密码params");
		return RequestManager.getInstance().post(getBusinessServerUrl("requestModifyPassword.action"), params, requestListener, 0);
	}
	
	/**
	 * 找回登录密码接口
	 * @param phoneNumber
	 * @param checkCode
	 * @param newpsw
	 * @param requestListener
	 * @return
	 */
	public LoadControler requestFindPassword(String phoneNumber, String checkCode, String newpsw, RequestManager.RequestListener requestListener,int methodID) {
		// As in the other requests, the new password is sent only in MD5 form, along with the code
		// from requestCheckCode.
		String tempNewPsw = AppUtils.encryptMD5(newpsw);
		
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("LOGIN_ACCOUNT", phoneNumber);	//用户账号
		info.put("CODE", checkCode);	//验证码
		info.put("PASSWORD", tempNewPsw);		//新密码
		
		String params = AppUtils.buildRequest(info, "USER_FORGETPWD", null, true);
		LogUtil.d("AccountUtil", "找回登录密码params");
		return RequestManager.getInstance().post(getBusinessServerUrl("requestFindPassword.action"), params, requestListener,methodID);
	}
	
	/**
	 * 找回密码时获取验证码
	 * @param phoneNumber
	 * @param requestListener
	 * @return
	 */
	public LoadControler requestCheckCode(String phoneNumber, RequestManager.RequestListener requestListener,int methodID) {
		
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("LOGIN_ACCOUNT", phoneNumber);	//用户账号
		
		String params = AppUtils.buildRequest(info, "USER_VERIFY", null, true);
		LogUtil.d("AccountUtil", "找回密码时获取验证码params: " + params);
		return RequestManager.getInstance().post(getBusinessServerUrl("requestCheckCode.action"), params, requestListener,methodID);
	}
	
	/**
	 * 补打印接口
	 * @param orderNo
	 * @param requestListener
	 * @return
	 */
	public LoadControler requestReplenishPrint(String orderNo, String type, RequestManager.RequestListener requestListener){
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("PAY_ORDER_ID", orderNo);
		info.put("SP", type);
		
		// Unlike the other requests, this one passes false as the last buildRequest argument and
		// posts to the bare BUSINESS_SERVER URL with no action path.
		String params = AppUtils.buildRequest(info, "USER_LOGIN", null, false);
		return RequestManager.getInstance().post(RequestUrls.BUSINESS_SERVER, params, requestListener, 0);
	}
	
	public String getBusinessServerUrl(String action){
		// The action is appended with no separator, so each action string must fit directly onto
		// the end of BUSINESS_SERVER; the joined URL is logged before it is returned.
		StringBuilder url = new StringBuilder();
		url.append(RequestUrls.BUSINESS_SERVER);
		url.append(action);
		LogUtil.d("AccountUtil", "获取业务平台访问URL: " + url.toString());
		return url.toString();
	}
}
