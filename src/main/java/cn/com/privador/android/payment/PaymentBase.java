/*
 * Activity base class that hides the window title and gives subclasses the application's
 * PaymentManager plus a shortcut for posting requests through it.
 */
package cn.com.privador.android.payment;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.android.http.LoadControler;
import com.android.http.RequestManager;

public class PaymentBase extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before a subclass calls setContentView, since window features are fixed once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	public PaymentManager getPaymentManager(){
		// Requires the application object to be a PaymentApp; any other class makes this cast
		// throw ClassCastException.
		return ((PaymentApp)getApplication()).getPaymentManager();
	}
	
	public LoadControler sendRequest(String jsonText, RequestManager.RequestListener listener, int actionId){
		return getPaymentManager().sendRequest(jsonText, listener,actionId);
	}
}
