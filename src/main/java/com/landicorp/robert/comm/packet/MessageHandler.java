/*
 * Android Handler subclass whose overrides all just delegate to Handler. It also carries shared
 * RESULT_ codes: 0 for success and negative values for cancelled, timed out, failed and aborted
 * outcomes.
 */
package com.landicorp.robert.comm.packet;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class MessageHandler extends Handler {
	public static final int RESULT_OK = 0;
	public static final int RESULT_CANCELLED = -1;
	public static final int RESULT_TIMEOUT = -2;
	public static final int RESULT_FAILED = -3;
	public static final int RESULT_ABORTED = -4;

	/**
	 * Handler's no-argument constructor binds to the calling thread's Looper.
	 */
	public MessageHandler() {
		super();
	}

	private MessageHandler(Callback callback) {
		super(callback);
	}

	private MessageHandler(Looper looper, Callback callback) {
		super(looper, callback);
	}

	public MessageHandler(Looper looper) {
		super(looper);
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
	}

	@Override
	public void dispatchMessage(Message msg) {
		super.dispatchMessage(msg);
	}

	@Override
	public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
		return super.sendMessageAtTime(msg, uptimeMillis);
	}

	@Override
	public String toString() {
		return super.toString();
	}
}
