package cn.com.privador.android.payment.common;

/**
 * Server endpoints. PaymentInitManager fills them from res/raw/config (the "ENVn" block that "ENV"
 * selects); AppConfig saves and restores them.
 */
public class RequestUrls {

	/** Update check, POSTed with an empty body. */
	public static String UPDATE_URL = "";

	/** User-agreement page. */
	public static String APP_INTRO = "";

	/** Error reports (AppUtils.buildRequest JSON). */
	public static String ERROR_INFO_UPLOAD_URL = "";

	/** Trace log upload; the SP number is appended. */
	public static String LOG_UPLOAD = "";

	/** Business server; ends with "/", action paths are appended. */
	public static String BUSINESS_SERVER = "";

	/** One URL for every payment message. */
	public static String NEW_PAYMENT_SERVER = "";

	/** Signature image upload (multipart). */
	public static String SIGN_IMAGE_URL = "";
}
