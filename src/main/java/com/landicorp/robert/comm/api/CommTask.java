/*
 * Defines a stoppable task that reports progress and information to a Listener and finishes by
 * passing one of the RESULT_ codes to onComplete.
 */
package com.landicorp.robert.comm.api;

public abstract class CommTask<T> {
	public static final int RESULT_CANCELLED = -2;
	public static final int RESULT_ERROR = -1;
	public static final int RESULT_OK = 0;

	public abstract boolean isRunning();

	public abstract boolean start(Listener<T> listener);

	public abstract void stop();

	public interface Listener<T> {
		public abstract void onComplete(int result, T data);

		public abstract void onInformation(String title, T text);

		public abstract void onProgress(double progress);
	}
}
