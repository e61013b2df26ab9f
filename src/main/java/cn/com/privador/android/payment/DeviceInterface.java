/*
 * Declares the device operations a payment backend implements, each selected by a deviceId string:
 * opening and closing a device, sending APDU commands, PIN entry, reading or swiping a card,
 * fetching IC data and the masked card number, searching, SN/PN lookup and printing. Most return
 * their result directly as a boolean, String or JSONObject, while swipeCard and getSNAndPN return
 * nothing and hand their result to a listener.
 */
package cn.com.privador.android.payment;

import android.content.Context;
import android.os.Handler;

import cn.com.privador.android.payment.device.GetSnAndPnListener;
import cn.com.privador.android.payment.device.SwipeResultInterface;
import cn.com.privador.android.payment.device.print.domain.PrintInfo;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public interface DeviceInterface {
	/**
	 * 启动设备
	 */
	public boolean openDevice(String deviceId);
	
	
	/**
	 * 关闭设备
	 */
	public boolean colseDevice(String deviceId);
	
	
	/**
	 * 执行APDU指令
	 * @param apdu
	 */
	public String sendAPDU(String deviceId,String apdu);
	
	public String inputPin(String deviceId,String pan);
	/**
	 * Same as the two-argument form plus an extra caller-supplied object, typed as plain Object so
	 * the interface ties it to no particular class.
	 */
	public String inputPin(String deviceId,String pan,Object intPutActivity);
	
	/**
	 * 读取设备
	 * @param deviceId
	 * @param random
	 * @param money
	 * @throws JSONException
	 */
	public JSONObject readCard(String deviceId, byte[] random, String money) throws JSONException;
	
	public JSONObject readCard(String deviceId, HashMap<String, Object> params);
	
	/**
	 * 刷卡
	 * @param deviceId
	 */
	public void swipeCard(String deviceId,SwipeResultInterface mSwipedResultListener);
	
	/**
	 * 获取IC卡数据
	 * @param deviceId
	 */
	public String getICData(String deviceId);
	
	/**
	 * 获取卡号
	 * @param deviceId
	 */
	public String getMasksPAN(String deviceId);
	
	/**
	 * 搜索设备
	 * @param manufacturer
	 */
	public void searchDevice(String manufacturer);
	
    /**
     * 获取SN号和PN号
     * @param context
     * @param deviceId
     */
    public void getSNAndPN(Context context, String deviceId,GetSnAndPnListener getSnAndPnListener);
    
    public boolean print(String deviceId,int deviceType,PrintInfo printInfo, Handler mHandler);
    
    /**
     * Same as the other print overload plus an extra string passed through to the implementation.
     */
    public boolean print(String deviceId,int deviceType,PrintInfo printInfo,String extraInfo, Handler mHandler);
}
