/*
 * Callback telling whether a single key load succeeded; signIn chains three.
 */
package cn.com.privador.android.payment.device.landi;

public interface LoadKeyListener {

	void onResult(boolean success);
	
}
