/*
 * Shows the single bank card passed in the launching intent and lets the user choose either a
 * balance query or a card deletion from an operation list. Clicking a panel switches to the input
 * view and records the choice in operateType. The submit button dispatches on that field: it
 * either sends a balance query with the password filled in by SecretInputActivity, or sends an
 * unbind request after a confirm dialog. The back key and the title-bar left button both read
 * operateType, so they return to the list first and close the screen only from the list. Requests
 * show a progress dialog while running, and the balance query's handle is kept in mLoadControler
 * so back can cancel it.
 */
package cn.com.privador.android.payment.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.com.privador.android.payment.activity.view.BankCardGallery;
import cn.com.privador.android.payment.common.SuperOnClickListener;
import cn.com.privador.android.payment.common.TitleBarManager;
import cn.com.privador.android.payment.common.dialog.BaseDialog;
import cn.com.privador.android.payment.common.dialog.DialogUtils;
import cn.com.privador.android.payment.common.domain.BankCardInfo;
import cn.com.privador.android.payment.common.domain.PayCommonInfo;
import cn.com.privador.android.payment.common.error.ErrorReportUtils;
import cn.com.privador.android.payment.common.message.MessageRequestUtil;
import cn.com.privador.android.payment.common.util.BankcardManagerUtil;
import cn.com.privador.android.payment.common.util.PaymentUtil;
import cn.com.privador.android.payment.common.util.ResourceUtil;
import cn.com.privador.android.payment.common.util.SystemUtil;
import cn.com.privador.android.payment.common.util.TraceLogUtil;

import com.android.http.RequestManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 银行卡管理修改
 */
public class BankcardUpdateActivity extends BaseActivity {

	/** 银行卡展示控件 */
	private BankCardGallery bankCardGallery = null;
	/** 当前选择的银行卡信息 */
	protected BankCardInfo currentBankCardInfo = null;
	/** 操作类型列表布局 */
	private View operatelistView = null;
	// 查询布局
	private View queryPanel = null;
	/** 删除布局 */
	private View deletePanel = null;;

	/** 输入框布局 */
	private View inputView = null;
	/** 删除说明布局 */
	private View delnoteView = null;
	/** 输入密码 */
	private View bankpassView = null;
	/** 银行卡密码输入框 */
	private EditText bankpassEdit = null;
	/** 确定按钮 */
	private Button submitButton = null;

	/** 
	 * 卡操作类型 
	 */
	/** 未选择 */
	private static final int OPERATE_TYPE_LIST = -1;
	/** 查询余额 */
	private static final int OPERATE_TYPE_QUERY = 0;
	/** 删除卡信息 */
	private static final int OPERATE_TYPE_DELETE = 2;

	/** 当前用户选择的操作类型 */
	private int operateType = OPERATE_TYPE_LIST;
	
	/**
	 * Shared by the panel listener and resetView to switch the title; it is created in initView
	 * before any click can reach those paths.
	 */
	private TitleBarManager titleBarManager;

	/** 银行卡选择的监听对象 */
	private BankCardGallery.OnBankCardSelectListener listener = new BankCardGallery.OnBankCardSelectListener() {

		// Selection changes are ignored; the gallery only ever holds the one card read from the
		// intent.
		@Override
		public void onBankcardSelect(int cardIndex, BankCardInfo bankCardInfo) {
		}
	};


	/** 卡操作类型面板的点击事件 */
	private View.OnClickListener panelClickListener = new View.OnClickListener() {

		// Every panel click hides the list and shows the input layout and submit button, then
		// shows either the password row or the delete note, depending on which panel was clicked.
		public void onClick(View v) {
			operatelistView.setVisibility(View.GONE);
			inputView.setVisibility(View.VISIBLE);
			submitButton.setVisibility(View.VISIBLE);

			// This is a reference comparison against the two registered panels; a view that is
			// neither leaves operateType unchanged.
			if (queryPanel == v) {
				TraceLogUtil.logClickBtn(getLocalClassName() + "|"
						+ "余额查询");
				titleBarManager.setTitle("余额查询");
				// operateType is the state that the submit button, the back key and the title-bar
				// button all branch on.
				operateType = OPERATE_TYPE_QUERY;
				delnoteView.setVisibility(View.GONE);
				bankpassView.setVisibility(View.VISIBLE);
			} 

			else if (deletePanel == v) {
				TraceLogUtil.logClickBtn(getLocalClassName() + "|"
						+ "删除银行卡");
				titleBarManager.setTitle("删除银行卡");
				operateType = OPERATE_TYPE_DELETE;
				bankpassView.setVisibility(View.GONE);
				delnoteView.setVisibility(View.VISIBLE);
			} 

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}

	/**
	 * describe:初始化view
	 */
	private void initView() {

		// The layout must be set before any findViewById call below, or they would find no views.
		this.setContentView(ResourceUtil.getLayoutId("R.layout.bankcard_update"));
		// titleBarManager设置
		titleBarManager = TitleBarManager.create(this);
		// From an operation screen this returns to the list, just as the back key does; from the
		// list it closes the activity.
		titleBarManager.setTitle("银行卡操作")
				.setLeftButton(new SuperOnClickListener(BankcardUpdateActivity.this,
						"返回键") {

					@Override
					public void onClick(View v) {
						super.onClick(v);
						if (operateType != OPERATE_TYPE_LIST) {
							resetView();
						} else {
							finish();
						}
					}
				}).show();

		bankCardGallery = (BankCardGallery) this
				.findViewById(ResourceUtil.getId("R.id.bankcard_gallery"));

		operatelistView = this.findViewById(ResourceUtil.getId("R.id.operatelist_layout"));
		queryPanel = this.findViewById(ResourceUtil.getId("R.id.query_layout"));
		deletePanel = this.findViewById(ResourceUtil.getId("R.id.delete_layout"));
		inputView = this.findViewById(ResourceUtil.getId("R.id.input_layout"));
		bankpassView = this.findViewById(ResourceUtil.getId("R.id.bankpass_layout"));
		delnoteView = this.findViewById(ResourceUtil.getId("R.id.delnote_layout"));
		bankpassEdit = (EditText) this.findViewById(ResourceUtil.getId("R.id.bankpass_edit"));
		submitButton = (Button) this.findViewById(ResourceUtil.getId("R.id.submit_button"));
		// This must run after bankpassEdit and submitButton are looked up, because it attaches
		// listeners to both.
		setClickListener();

		// 注册事件到每一个面板上
		queryPanel.setOnClickListener(panelClickListener);
		deletePanel.setOnClickListener(panelClickListener);

		// Both requests read this card's number, so the launching intent is expected to carry a
		// "cardInfo" extra.
		currentBankCardInfo = (BankCardInfo) this.getIntent().getSerializableExtra("cardInfo");

		refreshBankCardGallery();
	}

	/**
	 * describe:刷新bankCardGallery
	 */
	private void refreshBankCardGallery() {
		// A one-element list means the card is always at index 0, which is the item selected next.
		List<BankCardInfo> list = new ArrayList<BankCardInfo>();
		list.add(currentBankCardInfo);
		bankCardGallery.setBankCardGallery(list, listener, false);
		bankCardGallery.setCurrentItem(0);
		// Starts the screen in the list state with the default title and operateType
		// OPERATE_TYPE_LIST.
		resetView();
	}

	/**
	 * describe:设置监听
	 */
	private void setClickListener() {
		// 银行卡密码输入框点击事件
		bankpassEdit.setOnClickListener(new SuperOnClickListener(BankcardUpdateActivity.this,
				"输入密码") {

			@Override
			public void onClick(View v) {
				super.onClick(v);
				Intent intent = new Intent(BankcardUpdateActivity.this, SecretInputActivity.class);
				// Request code 10 is the value onActivityResult matches to accept the returned
				// password.
				BankcardUpdateActivity.this.startActivityForResult(intent, 10);
			}
		});

		// 确定按钮点击事件
		submitButton.setOnClickListener(new SuperOnClickListener(BankcardUpdateActivity.this) {

			@Override
			public void onClick(View v) {
				super.onClick(v);

				// Anything other than query or delete, such as the list state, does nothing on
				// submit.
				if (operateType == OPERATE_TYPE_QUERY) {
					acBindcardQuery();
				} else if (operateType == OPERATE_TYPE_DELETE) {
					// Deletion is sent only when the confirm button is pressed; any other dialog
					// button drops it.
					DialogUtils.showTextDialog(mInstance, "您确定要删除银行卡吗?",
							new BaseDialog.ButtonClickListener() {

								public void onButtonClick(int button, View v) {

									if (button == BaseDialog.BUTTON_CONFIRM) {
										// 用户选择确定，则删除此卡
										acUnbindcardcard();
									}
								}
							});

				}
			}
		});
	}

	/**
	 * describe:查询余额
	 */
	private void acBindcardQuery() {
		RequestManager.RequestListener listener = new RequestManager.RequestListener() {

			@Override
			public void onSuccess(String result, String tag, int tagId) {

				dismissDialog();

				try {
					// operateType is checked again when the response arrives, so a result that
					// comes back after the user has returned to the list is dropped.
					if (operateType == OPERATE_TYPE_QUERY) {
						SystemUtil.queryBalanceSuccess(mInstance, result);

					}

				} catch (Exception e) {
					// Any failure while handling the result shows a generic toast and no balance.
					showToast("未知错误");
				}

			}

			@Override
			public void onError(String error, String tag, int tagId) {

				dismissDialog();
				showToast(ResourceUtil.getAppStringById(BankcardUpdateActivity.this,
						"R.string.network_error"));
			}

			@Override
			public void onRequest() {
				showDialog();
			}

		};

		// The typed password text is sent with the card number; keeping the returned handle lets
		// onBackPressed cancel this query.
		mLoadControler = PaymentUtil.getInstance().bindcardQueryBalance(this,
				currentBankCardInfo.getCardNo(), bankpassEdit.getText().toString(), listener);

	}

	/**
	 * describe:解除绑定卡
	 */
	private void acUnbindcardcard() {

		RequestManager.RequestListener listener = new RequestManager.RequestListener() {

			@Override
			public void onSuccess(String result, String tag, int tagId) {

				dismissDialog();
				try {
					Map<String, Object> resultMap = MessageRequestUtil.getIntance(
							BankcardUpdateActivity.this).parseResponse(result);
					// Only respCode "0000" counts as success; any other code, including a missing
					// one, goes to the error branch.
					String resultCode = (String) resultMap.get("respCode");
					if ("0000".equals(resultCode)) {

						// Removes the card at the "cardIndex" intent extra, or index 0 when the
						// extra is absent, and then closes the screen.
						BankcardManagerUtil.getInstance().delete(
								getIntent().getIntExtra("cardIndex", 0));
						// 删除后退出修改画面
						finish();
					} else {
						// The reported message joins the description and the code as
						// "description(code)".
						ErrorReportUtils.reportError(BankcardUpdateActivity.this, "DATA_ERROR",
								"UNBIND_CARD", "0", Thread.currentThread().getStackTrace()[2],
								(String) resultMap.get("respCodeDes") + "("
										+ (String) resultMap.get("respCode") + ")");
						SystemUtil.toastResult(mInstance, resultMap);
					}

				} catch (Exception e) {
					showToast("未知错误");
				}
				// The main account is cleared after every server response, whether it succeeded or
				// failed, just as onError does below.
				PayCommonInfo.setMainAccount("");

			}

			@Override
			public void onError(String error, String tag, int tagId) {

				dismissDialog();
				showToast(ResourceUtil.getAppStringById(BankcardUpdateActivity.this,
						"R.string.network_error"));
				PayCommonInfo.setMainAccount("");
			}

			@Override
			public void onRequest() {
				showDialog();
			}

		};

		PaymentUtil.getInstance().unbindBankcard(this, currentBankCardInfo.getCardNo(), listener);
	}

	/**
	 * describe:恢复视图
	 */
	private void resetView() {
		// This hides only the input layout and shows the list again, and resetting operateType
		// makes back and the title button close the screen next time.
		titleBarManager.setTitle("银行卡操作");
		inputView.setVisibility(View.GONE);
		operatelistView.setVisibility(View.VISIBLE);
		operateType = OPERATE_TYPE_LIST;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/* 获取请求码 */
		if (requestCode == 10) {
			if (data != null) {
				/* 获取result中的数据 */
				bankpassEdit.setText(data.getStringExtra("psw"));
			}
		} else {
			finish();
		}
	}

	/**
	 * 复写onBackPressed
	 */
	@Override
	public void onBackPressed() {

		// 如果正在执行请求，终止请求。
		if (mLoadControler != null && isDialogShowing()) {

			// The request is cancelled only while its dialog is showing; clearing the handle makes
			// the next back press follow the navigation path instead.
			mLoadControler.cancel();
			mLoadControler = null;

		} else {

			// 当前处于操作输入界面时恢复视图
			if (operateType != OPERATE_TYPE_LIST) {
				// Leaves the operation screen for the list without closing the activity.
				resetView();
			} else
				// 否则默认退出
				super.onBackPressed();
		}

	}
}
