/*
 * Application subclass that, at process start, registers with DeviceUtils, creates and starts the
 * shared PaymentManager, then calls SystemUtil.getDeviceInfo; on termination it destroys that
 * manager.
 */
package cn.com.privador.android.payment;

import android.app.Application;

import cn.com.privador.android.payment.common.util.SystemUtil;
import cn.com.privador.android.payment.device.utils.DeviceUtils;

public class PaymentApp extends Application {
	
	private PaymentManager mPaymentManager;
	
	public static boolean isKeyForSign = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		DeviceUtils.register(this);
		initPaymentManager();
		SystemUtil.getDeviceInfo(this);
	}
	
	public PaymentManager getPaymentManager(){
		// Rebuilds the manager if it is null, so callers always get one that has been configured
		// and started.
		if (mPaymentManager == null) initPaymentManager();
		return mPaymentManager;
	}
	
	private void initPaymentManager(){
		mPaymentManager = PaymentManager.getInstance(this);
		setupPaymentManager(mPaymentManager);
		mPaymentManager.start();
	}
	
	/**
	 * Runs before start(); the default passes 2 to setEnv, and a subclass can override it to
	 * configure the manager differently.
	 */
	protected void setupPaymentManager(PaymentManager paymentManager){
		paymentManager.setEnv(2);
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		mPaymentManager.destroy();
	}
}
