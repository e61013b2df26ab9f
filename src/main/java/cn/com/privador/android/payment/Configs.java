package cn.com.privador.android.payment;

/**
 * Minimal declaration for the common layer (LogUtil); the network area's full Configs replaces it.
 */
public class Configs {
	public static boolean loggable = false;
}
