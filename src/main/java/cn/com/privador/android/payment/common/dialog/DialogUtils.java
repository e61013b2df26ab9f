/*
 * Shows a TextDialog in one call. Here BUTTON_CONFIRM and BUTTON_CANCEL are bit flags (1 and 2)
 * that choose which buttons appear. The listener receives BaseDialog's values (0 and 1) instead,
 * so a listener must compare which with BaseDialog's constants, as showExitDialog does.
 */
package cn.com.privador.android.payment.common.dialog;

import android.app.Activity;
import android.view.View;

import cn.com.privador.android.payment.common.dialog.BaseDialog.ButtonClickListener;

/**
 * 一步弹出的文字对话框（TextDialog）
 */
public class DialogUtils {
	/** buttons：确定按钮 */
	public static final int BUTTON_CONFIRM = 1;
	/** buttons：取消按钮 */
	public static final int BUTTON_CANCEL = 2;

	/**
	 * 确定、取消两个按钮，listener收到点击的按钮
	 */
	public static void showTextDialog(Activity activity, String message, ButtonClickListener listener) {
		// 1 | 2 = 3 turns on both buttons.
		showTextDialog(activity, message, BUTTON_CONFIRM | BUTTON_CANCEL, listener);
	}

	/**
	 * @param buttons BUTTON_CONFIRM、BUTTON_CANCEL的组合
	 */
	public static void showTextDialog(Activity activity, String message, int buttons, ButtonClickListener listener) {
		// The dialog is not cancelable, so Back and outside touches do nothing and the user must
		// press a button.
		TextDialog dialog = TextDialog.createDialog(activity).setMessage(message).setCancelable(false);
		if ((buttons & BUTTON_CONFIRM) != 0) {
			dialog.setPositiveButton(listener);
		}
		if ((buttons & BUTTON_CANCEL) != 0) {
			dialog.setNegativeButton(listener);
		}
		dialog.show();
	}

	/**
	 * 标题和自定义内容，确定、取消两个按钮
	 */
	public static void showTextDialog(Activity activity, String title, View view, ButtonClickListener listener) {
		// Both buttons share one listener, which tells them apart by which.
		TextDialog.createDialog(activity).setTitle(title).setView(view).setCancelable(false)
				.setPositiveButton(listener).setNegativeButton(listener).show();
	}

	/**
	 * 按钮文字自定，确定、取消各自的listener（可为null，只关闭对话框）
	 */
	public static void showTextDialog(Activity activity, String message, ButtonClickListener positiveListener,
			ButtonClickListener negativeListener, String positiveText, String negativeText) {
		// A null text keeps the button label from the layout.
		TextDialog.createDialog(activity).setMessage(message).setCancelable(false)
				.setPositiveButton(positiveText, positiveListener)
				.setNegativeButton(negativeText, negativeListener).show();
	}

	/**
	 * 只有确定按钮
	 */
	public static void showTextSingleDialog(Activity activity, String message, ButtonClickListener listener) {
		showTextDialog(activity, message, BUTTON_CONFIRM, listener);
	}

	/**
	 * 退出应用的确认
	 */
	public static void showExitDialog(final Activity activity) {
		showTextDialog(activity, "确定退出应用？", new ButtonClickListener() {
			@Override
			public void onButtonClick(int which, View v) {
				if (which == BaseDialog.BUTTON_CONFIRM) {
					// Finishes only this activity; the process and any other activities stay.
					activity.finish();
				}
			}
		});
	}
}
