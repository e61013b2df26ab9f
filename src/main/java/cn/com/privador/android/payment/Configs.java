/*
 * Holds process-wide settings in static fields that other classes set at start-up and read later.
 * setPracticeInfo stores the parsed config JSON and setPayUrl stores an environment index.
 * getPayUrl combines the two on every call, so both setters must have run before it returns an
 * environment's own URL. The port and the location map are plain get/set pairs, and getLocHm hands
 * back the same map that setLocHm stored.
 */
package cn.com.privador.android.payment;

import cn.com.privador.android.payment.common.RequestUrls;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Runtime settings: logging switch, payment URL, local web-server port, screen size and the last
 * location fix.
 */
public class Configs {

	public static boolean loggable = false;

	/** The environment chosen by PaymentManager.setEnv; res/raw/config holds one URL block per environment ("ENVn"). */
	private static int env = 0;
	/** res/raw/config as PaymentInitManager read it, with its "ENVn" blocks. */
	private static JSONObject practiceInfo = new JSONObject();
	private static int port = 15625;
	private static int displayHeight;
	private static int displayWidth;
	private static Map<String, String> locHm = new HashMap<String, String>();

	public static void setPayUrl(int env) {
		Configs.env = env;
	}

	public static void setPracticeInfo(JSONObject practiceInfo) {
		Configs.practiceInfo = practiceInfo;
	}

	/**
	 * The NEW_PAYMENT_SERVER of the environment chosen by setEnv, from its "ENVn" block of res/raw/config;
	 * without such a block, the one that res/raw/config selects.
	 */
	public static String getPayUrl() {
		// The block is looked up on every call; for example, env 2 reads "ENV2". A block that
		// lacks NEW_PAYMENT_SERVER yields "" from optString, not the fallback URL.
		JSONObject block = practiceInfo.optJSONObject("ENV" + env);
		return block != null ? block.optString("NEW_PAYMENT_SERVER") : RequestUrls.NEW_PAYMENT_SERVER;
	}

	public static void setPort(int port) {
		Configs.port = port;
	}

	public static int getPort() {
		return port;
	}

	public static void setDisplay(int height, int width) {
		displayHeight = height;
		displayWidth = width;
	}

	public static void setLocHm(Map<String, String> locHm) {
		Configs.locHm = locHm;
	}

	public static Map<String, String> getLocHm() {
		return locHm;
	}
}
