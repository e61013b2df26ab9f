/*
 * Declares the methods an implementing class must provide, mostly void actions that take one
 * String, usually named json. A few take no argument, openPersonalPage takes an int, and only
 * getVersion returns a value. The interface also holds one name constant shared by all
 * implementers.
 */
package cn.com.privador.android.payment;

public interface PaymentWebViewInterface {
	
	/**
	 * Every implementer inherits this constant; the explicit public static final here, like
	 * abstract on the methods, is already implied in an interface.
	 */
	public static final String WEB_INTERFACE_NAME = "QDPayWebBase";
	
	public abstract void getNFCCardNo(String json);//NFC
	
    public abstract void moneyKeyboard(String json);//数字键盘
    
    public abstract void testAPI();//用于测试
    
    public abstract void nativeNewActivity(String json);
    
    public abstract void noOrderIdPay(String jsonString);
    
    public abstract void openBankcardPage();//银行卡页面
    
    public abstract void openSettingPage();//设置页面
    
    public abstract void openAppPage();//应用页面
    
    public abstract void openPersonalPage(int type);//个人信息页面 本地
    
    public abstract void reLogin();
    
    public abstract void nativeBack();
    
    /**
     * Takes a plain URL string rather than a JSON payload.
     */
    public abstract void openUrl(String url);
    
    public abstract void payByOrderId(String json);//根据订单id支付
    
    public abstract void payByQuickOrderId(String json);//根据快捷订单id支付
    
    public abstract void uploadTransaction(String json);//查询提交交易流水
    
    public abstract void swipeBankcardNoSC(String json);	//扫磁卡
    
    public abstract void getDataFromKeyboard(String json);//自定义键盘
    
    public abstract void exitMain();	//退出App
    
    /**
     * Takes the message text itself rather than JSON.
     */
    public abstract void showToast(String toast);   //显示toast
    
    public abstract void openPrint(String json);
    
    public abstract void wifiPrint(String json);
    
    public abstract void showExitDialog();	//点退出弹框
    
    public abstract void changeMerchant(String json);
    
    /**
     * Returns the version as a String, whereas getVersionCode below returns nothing.
     */
    public abstract String getVersion();	//调H5
    
    public abstract void getVersionCode();	//调H5
    
    public abstract void openAmountKeyboard(String json);  //金额输入键盘
    
    public abstract void queryBalance(String json);
    
    public abstract void codeScannerSC(); //扫二维码
    
    public abstract void checkUpdate();
    
    public abstract void openSign(String json);
    
    public abstract void getLoc();
    
    public abstract void recordDiscard(String json);	//不落单交易
    
    public abstract void eLogisticsGetPayInfo(String json);//物流扫描
    
    public abstract void clearDeviceConnect();//清除设备缓存
    
    /**
     * Takes the phone number as a raw string rather than JSON.
     */
    public abstract void makeCall(String phoneNumber);
    
}
