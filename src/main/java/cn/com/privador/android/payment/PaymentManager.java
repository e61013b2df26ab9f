/*
 * Process-wide singleton that owns the message packer, the pay-message builder, the device manager
 * and the init manager, all built from the Context of the first getInstance call. start and
 * destroy forward to the init manager's onEnter and onExit, and sendRequest posts JSON to the pay
 * URL that setEnv stored in Configs.
 */
package cn.com.privador.android.payment;

import android.content.Context;

import cn.com.privador.android.payment.common.message.MessagePackeManager;

import com.android.http.LoadControler;
import com.android.http.RequestManager;

public class PaymentManager {
	
	/**
	 * volatile so the unlocked read in getInstance sees a fully built instance.
	 */
	private static volatile PaymentManager instance = null;
	protected MessagePackeManager mPackerManager = null;
	protected PayMessageBuilder mPayMessageBuilder = null;
	private PaymentDeviceManager mPaymentDeviceManager = null;
	private PaymentInitManager applicationListener = null;

	
	private PaymentManager(Context ctx) {
        mPackerManager = new MessagePackeManager(ctx);
        // The builder shares the same packer that setParams initialises.
        mPayMessageBuilder = new PayMessageBuilder(mPackerManager,ctx);
        mPaymentDeviceManager = new PaymentDeviceManager(ctx);
        applicationListener = new PaymentInitManager(ctx);
	}
	
    public void initLog(boolean loggable){
    	Configs.loggable = loggable;
    }
    
    public void setEnv(int env){
    	Configs.setPayUrl(env);
    }
    
    public void setParams(String sysChannel,String siteId,String appVersionCode){
    	mPackerManager.init(sysChannel, siteId, appVersionCode,"000000");
    }
    
    public void start(){
    	applicationListener.onEnter();
    }
    
    public void destroy(){
    	applicationListener.onExit();
    }
	
	public LoadControler sendRequest(String jsonText, RequestManager.RequestListener listener, int actionId){
	 // Depends on RequestManager.init, run by start, and on the URL stored by setEnv; PaymentApp
	 // does both before handing out the manager.
	 return RequestManager.getInstance().post(Configs.getPayUrl(),jsonText,listener,false,160000,0,actionId);
	}
	
	public String getPayUrl(){
		return Configs.getPayUrl();
	}
	
	public final PayMessageBuilder getPayMessageBuilder(){
		return mPayMessageBuilder;
	}
	
	public final PaymentDeviceManager getPaymentDeviceManager() {
        return mPaymentDeviceManager;
    }
	
    public static PaymentManager getInstance(Context ctx){
    	if(instance==null){
    		// Locks on MessagePackeManager.class; later calls return the first instance and ignore
    		// their ctx.
    		synchronized(MessagePackeManager.class){
    			if(instance==null){
    				instance=new PaymentManager(ctx);
    			}
    		}
    	}
    	
    	return instance;
    }
}
