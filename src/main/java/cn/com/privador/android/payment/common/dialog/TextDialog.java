/*
 * A text dialog built with chained setters that each return this. A static field keeps the last
 * shown dialog, so show() first closes it and the static dismiss() can close it from anywhere. At
 * most one TextDialog shown through show() is on screen at a time. A button click closes the
 * dialog and then calls the listener with BaseDialog's BUTTON_CONFIRM or BUTTON_CANCEL.
 */
package cn.com.privador.android.payment.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.com.privador.android.payment.common.dialog.BaseDialog.ButtonClickListener;
import cn.com.privador.android.payment.common.util.ResourceUtil;

/**
 * 文字提示对话框（com_textdialog_layout）：
 * createDialog(activity).setMessage(..).setCancelable(..).setPositiveButton(..).setNegativeButton(..).show()；
 * 当前显示的对话框由静态dismiss()关闭
 */
public class TextDialog {
	/**
	 * Set in show() and cleared only by the static dismiss(). A button click closes the dialog but
	 * leaves this set, which does no harm because dismiss() checks isShowing.
	 */
	private static TextDialog sCurrent;

	private Dialog mDialog;
	private View mLayout;
	private TextView mTitleText;
	private TextView mMessageText;
	private Button mConfirmButton;
	private Button mCancelButton;

	private TextDialog(Context context) {
		mDialog = new Dialog(context, ResourceUtil.getStyleId("R.style.dialog_style"));
		mLayout = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId("R.layout.com_textdialog_layout"), null);
		mTitleText = (TextView) mLayout.findViewById(ResourceUtil.getId("R.id.title_text"));
		mMessageText = (TextView) mLayout.findViewById(ResourceUtil.getId("R.id.message"));
		mConfirmButton = (Button) mLayout.findViewById(ResourceUtil.getId("R.id.dialog_button_confirm"));
		mCancelButton = (Button) mLayout.findViewById(ResourceUtil.getId("R.id.dialog_button_cancel"));
		// Both buttons stay hidden until a setter shows them.
		mConfirmButton.setVisibility(View.GONE);
		mCancelButton.setVisibility(View.GONE);
		mDialog.setContentView(mLayout);
	}

	public static TextDialog createDialog(Context context) {
		return new TextDialog(context);
	}

	public TextDialog setTitle(String title) {
		mTitleText.setText(title);
		return this;
	}

	public TextDialog setMessage(String message) {
		mMessageText.setText(message);
		return this;
	}

	/**
	 * 用view替换文字内容
	 */
	public TextDialog setView(View view) {
		ViewGroup parent = (ViewGroup) mMessageText.getParent();
		// The new view takes the message's place in the same parent and at the same position,
		// keeping the layout order.
		int index = parent.indexOfChild(mMessageText);
		parent.removeView(mMessageText);
		parent.addView(view, index);
		return this;
	}

	public TextDialog setCancelable(boolean flag) {
		mDialog.setCancelable(flag);
		return this;
	}

	public TextDialog setPositiveButton(ButtonClickListener listener) {
		return setPositiveButton(null, listener);
	}

	public TextDialog setPositiveButton(String text, ButtonClickListener listener) {
		return setButton(mConfirmButton, BaseDialog.BUTTON_CONFIRM, text, listener);
	}

	public TextDialog setNegativeButton(ButtonClickListener listener) {
		return setNegativeButton(null, listener);
	}

	public TextDialog setNegativeButton(String text, ButtonClickListener listener) {
		return setButton(mCancelButton, BaseDialog.BUTTON_CANCEL, text, listener);
	}

	private TextDialog setButton(Button button, final int which, String text, final ButtonClickListener listener) {
		// A null text keeps the button label defined in the layout.
		if (text != null) {
			button.setText(text);
		}
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing first lets the listener show another dialog right away.
				mDialog.dismiss();
				if (listener != null) {
					listener.onButtonClick(which, v);
				}
			}
		});
		return this;
	}

	public void show() {
		// Closes whatever TextDialog was shown before, even one belonging to another activity.
		dismiss();
		sCurrent = this;
		mDialog.show();
	}

	/**
	 * 关闭当前显示的对话框
	 */
	public static void dismiss() {
		if (sCurrent != null && sCurrent.mDialog.isShowing()) {
			sCurrent.mDialog.dismiss();
		}
		sCurrent = null;
	}
}
