/*
 * A dialog shell for subclasses. The constructor inflates the shared layout into a Dialog with
 * both buttons hidden, and subclasses add their views with addContentView. Each button appears
 * only once a setter gives it text and a listener. A button click closes the dialog first and then
 * reports which button was pressed.
 */
package cn.com.privador.android.payment.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.com.privador.android.payment.common.util.ResourceUtil;

/**
 * 对话框外壳：com_basedialog_layout（标题、内容区、确定/取消按钮），子类用addContentView放入内容
 */
public class BaseDialog {
	/** onButtonClick的which：确定 */
	public static final int BUTTON_CONFIRM = 0;
	/** onButtonClick的which：取消 */
	public static final int BUTTON_CANCEL = 1;

	protected Context context;
	private Dialog mDialog;
	private ViewGroup mContentLayout;
	private Button mConfirmButton;
	private Button mCancelButton;

	public BaseDialog(Context context) {
		this.context = context;
		mDialog = new Dialog(context, ResourceUtil.getStyleId("R.style.dialog_style"));
		View layout = getInfater().inflate(ResourceUtil.getLayoutId("R.layout.com_basedialog_layout"), null);
		mContentLayout = (ViewGroup) layout.findViewById(ResourceUtil.getId("R.id.content_layout"));
		mConfirmButton = (Button) layout.findViewById(ResourceUtil.getId("R.id.dialog_button_confirm"));
		mCancelButton = (Button) layout.findViewById(ResourceUtil.getId("R.id.dialog_button_cancel"));
		// Hidden until set, so a dialog with no button setter called shows no buttons.
		mConfirmButton.setVisibility(View.GONE);
		mCancelButton.setVisibility(View.GONE);
		mDialog.setContentView(layout);
	}

	public LayoutInflater getInfater() {
		return LayoutInflater.from(context);
	}

	protected void addContentView(View view, ViewGroup.LayoutParams params) {
		// Without params, the content view takes the container's default layout parameters.
		if (params == null) {
			mContentLayout.addView(view);
		} else {
			mContentLayout.addView(view, params);
		}
	}

	public void setCancelable(boolean flag) {
		mDialog.setCancelable(flag);
	}

	public void setNegativeButton(CharSequence text, ButtonClickListener listener) {
		setButton(mCancelButton, BUTTON_CANCEL, text, listener);
	}

	private void setButton(Button button, final int which, CharSequence text, final ButtonClickListener listener) {
		button.setText(text);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing before the listener runs lets the listener open another dialog
				// without this one still on top.
				dismiss();
				if (listener != null) {
					listener.onButtonClick(which, v);
				}
			}
		});
	}

	public void show() {
		mDialog.show();
	}

	public void dismiss() {
		// The check makes dismiss harmless when the dialog is already closed, for example after a
		// button click.
		if (mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	public interface ButtonClickListener {
		/**
		 * @param which BUTTON_CONFIRM或BUTTON_CANCEL
		 */
		void onButtonClick(int which, View v);
	}
}
