/*
 * Printer layout and head-type constants; both groups reuse 0 and 1, so context decides the
 * meaning.
 */
package cn.com.privador.android.payment.device.print;

public class PrintTypies {

	public static final int PRINT_SEPARATE = 0; // 分体，区分针式与热敏
	public static final int PRINT_INTEGRATION = 1; // 合体

	public static final int PRINT_SEPARATE_THERMAL = 0;
	public static final int PRINT_SEPARATE_STYLUS = 1;

}
