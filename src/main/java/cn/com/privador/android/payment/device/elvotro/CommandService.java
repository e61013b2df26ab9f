/*
 * Receives the card-reader library's device, card, PIN, print and error callbacks through the
 * CommandStateChangedListener interface. Every callback body is empty, so a registered instance
 * ignores each event. The handler field is never assigned or read in this class.
 */
package cn.com.privador.android.payment.device.elvotro;

import android.os.Handler;

import com.elvotro.protol.android.CommandStateChangedListener;

public class CommandService implements CommandStateChangedListener {

	private Handler handler;

	@Override
	public void OnWaitingcard() {

	}

	@Override
	public void OnCheckCRCErr() {

	}

	@Override
	public void OnConnectErr() {

	}

	@Override
	public void OnDevicePlug() {

	}

	@Override
	public void OnDeviceUnPlug() {

	}

	@Override
	public void OnDevicePresent() {

	}

	@Override
	public void OnDeviceUnPresent() {

	}

	@Override
	public void onGetKsn(String ksn) {

	}

	@Override
	public void OnWaitingPin() {

	}

	@Override
	public void onGetCardNo(String cardNo) {

	}

	@Override
	public void OnKeyError() {

	}

	@Override
	public void OnWaitingOper() {

	}

	@Override
	public void OnTimeout() {

	}

	@Override
	public void OnPrinting() {

	}

	@Override
	public void OnNoAck() {

	}

}
