/*
 * Builds a payment receipt and prints it on the selected card device. The receipt data comes from
 * the shared static PayCommonInfo fields for the current payment, or from a "PRINT_INFO" map in
 * the launching intent for a reprint. onCreate sets up the title bar and calls initData, which
 * fills the string fields, packs them into a PrintInfo through buildPrintData, then calls print to
 * start a background PrintTask. The task chooses a printer routine by device id and posts the
 * outcome to handlerPrint: what 0 saves the device, sets the OK result and finishes, while what 1
 * shows a retry dialog whose confirm button calls print again.
 */
package cn.com.privador.android.payment.activity;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import cn.com.privador.android.payment.common.AppConfig;
import cn.com.privador.android.payment.common.SuperOnClickListener;
import cn.com.privador.android.payment.common.TitleBarManager;
import cn.com.privador.android.payment.common.dialog.BaseDialog;
import cn.com.privador.android.payment.common.dialog.DialogUtils;
import cn.com.privador.android.payment.common.dialog.TextDialog;
import cn.com.privador.android.payment.common.domain.PayCommonInfo;
import cn.com.privador.android.payment.common.error.ErrorReportUtils;
import cn.com.privador.android.payment.common.util.LogUtil;
import cn.com.privador.android.payment.common.util.ResourceUtil;
import cn.com.privador.android.payment.device.print.DevicePrint;
import cn.com.privador.android.payment.device.print.domain.PrintInfo;
import cn.com.privador.android.payment.device.utils.DeviceUtils;
import cn.com.privador.android.payment.device.utils.ToolUtils;

import java.util.Map;

/**
 * 普通打印界面
 *
 */
public class PrintBillsActivity extends BaseActivity {
	// 打印信息实体
	private PrintInfo printInfo;
	/**
	 * Receipt fields start empty, but the reprint branch can set them to null when the map lacks a
	 * key.
	 */
	private String amount = "";
	private String mainAccount = "";
	private String merchantName = "";
	private String merchantShortName = "";
	private String merchantId = "";
	private String operaterName = "";
	private String modeType = "";
	private String orderId = "";
	private String recordId = "";
	private String terminalId = "";
	private String transDate = "";
	private String transTime = "";
	private String transType = "";
	/**
	 * Compared in integrationPrint against "1005", "1006" and "1008"; any other value takes the
	 * unsupported-device branch.
	 */
	private String deviceId;//选择的设备型号id
	private TitleBarManager mTitleBarManager;

	/**
	 * Passed to PrintInfo.setMerId and never reassigned in this class, so it stays false.
	 */
	private boolean isShowMerId = false; // 默认为false

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId("R.layout.bills"));
		mTitleBarManager = TitleBarManager.create(this);
		mTitleBarManager.setLeftButton(new SuperOnClickListener(this) {

			@Override
			public void onClick(View v) {
				super.onClick(v);
				setBack();
			}
		});
		mTitleBarManager.setTitle("打印票据");
		initData();
	}

	private void initData() {
		// Read here, not in the task, so the device choice is fixed once per screen even if
		// PayCommonInfo changes later.
		deviceId = PayCommonInfo.deviceType;//设备类型
		// The mode passed to the printer is always "0" for this screen.
		modeType = "0";
		@SuppressWarnings("unchecked")
        Map<String, String> ReplenishPrintMap = (Map<String, String>) getIntent()
                .getSerializableExtra("PRINT_INFO");
		// With no "PRINT_INFO" map, the receipt describes the payment just made, taken from
		// PayCommonInfo.
		if (ReplenishPrintMap == null) {
			// transMoney is held in cents and formatted here, whereas the reprint branch uses its
			// "amount" value unchanged.
			amount = ToolUtils.moneyFormatFromCent(PayCommonInfo.transMoney);
			mainAccount = PayCommonInfo.mainAccount;
			merchantId = PayCommonInfo.merchantId;
			orderId = PayCommonInfo.thirdOrderNo;
			recordId = PayCommonInfo.certifNo;
			terminalId = PayCommonInfo.sn;
			transType = PayCommonInfo.payORDiscard;
			merchantName = PayCommonInfo.merchantName;
			// The short name reuses the full merchant name because no separate short name is read.
			merchantShortName = PayCommonInfo.merchantName;
			operaterName = PayCommonInfo.userRealName;
			String date = ToolUtils
					.StringToTime(PayCommonInfo.transTime);
			// Takes the first 10 characters as the date and the last 8 as the time; a formatted
			// string shorter than 10 characters makes substring throw.
			transDate = date.substring(0, 10);
			transTime = date.substring(date.length() - 8, date.length());
		} else {
			// Reprint values are read by fixed map keys; a missing key yields null.
			terminalId = ReplenishPrintMap.get("terminalNo");
			orderId = ReplenishPrintMap.get("orderNo");
			merchantId = ReplenishPrintMap.get("merchantCode");
			mainAccount = ReplenishPrintMap.get("cardNo");
			recordId = ReplenishPrintMap.get("certifyNo");
			transDate = ReplenishPrintMap.get("date");
			transTime = ReplenishPrintMap.get("time");
			amount = ReplenishPrintMap.get("amount");
			merchantName = ReplenishPrintMap.get("merchantName");
			merchantShortName = ReplenishPrintMap.get("merchantName");
			operaterName = ReplenishPrintMap.get("operateName");
			transType = ReplenishPrintMap.get("transType");
		}

		// buildPrintData must run before print, because the background task reads printInfo.
		buildPrintData();
		print();
	}

	/**
	 * 构建打印数据
	 */
	private void buildPrintData() {
		// A new PrintInfo is built on every call, so nothing carries over from an earlier receipt.
		printInfo = new PrintInfo();
		printInfo.setAmount(amount);
		printInfo.setMainCardAcount(mainAccount);
		// The same merchant id fills both the merchant code and the merchant id slots.
		printInfo.setMerchantCode(merchantId);
		printInfo.setMerchantId(merchantId);
		printInfo.setMerchantName(merchantName);
		printInfo.setMerchantShortName(merchantShortName);
		printInfo.setMerId(isShowMerId);
		printInfo.setModeType(modeType);
		printInfo.setOperaterName(operaterName);
		printInfo.setOrderId(orderId);
		printInfo.setRecordId(recordId);
		printInfo.setTerminalId(terminalId);
		printInfo.setTransDate(transDate);
		printInfo.setTransTime(transTime);
		printInfo.setTransType(transType);

		LogUtil.d("printData", printInfo.toString());
	}

	/**
	 * 开启线程打印小票
	 */
	private void print() {
		// The progress dialog stays up until handlerPrint dismisses it when a result message
		// arrives.
		showDialog("打印中, 请稍候..", false);
		// A new task is created on each call because an AsyncTask instance can execute only once,
		// which lets a retry run print again.
		new PrintTask().execute();
	}

	private class PrintTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... arg0) {
			if (!this.isCancelled()) {
				integrationPrint();
			}
			// The task returns nothing; every result reaches the UI through handlerPrint messages.
			return null;
		}
	}

	/**
	 * 统一打印入口
	 */
	private void integrationPrint() {
		if ("1005".equals(deviceId)) {
			// The all-in-one device prints only when DeviceUtils reports it present; otherwise the
			// user is asked to insert it.
			if (DeviceUtils.hasDevice) {
                if ( DevicePrint.printYiTiJi(
                        this, printInfo, printInfo.getTransType())) {
                    ToolUtils.sendHandler(handlerPrint, null, 0);
                } else {
                    // what 1 sends the device name plus a retry question, which handlerPrint shows
                    // as a confirm dialog.
                    ToolUtils.sendHandler(handlerPrint, DeviceUtils
                            .getEuipmentInfo(this, deviceId, null, null, null).getDeviceName()
                            + "打印失败"
                            + ", 是否重试?", 1);
                }
			} else {
                // This prompt is sent with what 0, so it follows the success path: toast, save
                // device info, OK result and finish.
                ToolUtils.sendHandler(handlerPrint, "请插入设备", 0);
			}
		} else if ("1006".equals(deviceId)) {
            // Newland printing goes over the stored Bluetooth MAC address and returns a boolean.
            if (DevicePrint.printNewland(
                    this, printInfo, printInfo.getTransType(), PayCommonInfo.bluetoothMac)) {
                ToolUtils.sendHandler(handlerPrint, null, 0);
			} else {
                ToolUtils.sendHandler(handlerPrint, DeviceUtils.getEuipmentInfo(this, deviceId, null,
                        null, null).getDeviceName()
                        + "打印失败"
                        + ", 是否重试?", 1);
			}
		} else if ("1008".equals(deviceId)) {
			String result = DevicePrint.printLandi(
					this, printInfo, printInfo.getTransType(), PayCommonInfo.bluetoothMac);
			// Landi printing returns a status string, and only exactly "9000" counts as success;
			// null or empty counts as failure.
			if (!TextUtils.isEmpty(result) && result.contentEquals("9000")) {
                ToolUtils.sendHandler(handlerPrint, null, 0);
			} else {
                ToolUtils.sendHandler(handlerPrint, DeviceUtils.getEuipmentInfo(this, deviceId, null,
                        null, null).getDeviceName()
                        + "打印失败"
                        + ", 是否重试?", 1);
			}
		}else {//其他设备不支持打印
            // The stack frame at index 2 is passed as the error origin, and the report is sent
            // before the user-facing message.
            ErrorReportUtils.reportError(
                    this, "DATA_ERROR", "DEVICE_PRINT", "0", Thread.currentThread()
                            .getStackTrace()[2], DeviceUtils.getEuipmentInfo(
                            this, deviceId, null, null, null).getDeviceName() + "设备不支持打印");
			// Also sent with what 0, so an unsupported device still ends the screen with the OK
			// result after a toast.
			ToolUtils.sendHandler(handlerPrint, DeviceUtils.getEuipmentInfo(this, deviceId, null,
					null, null).getDeviceName()
					+ "设备不支持打印", 0);
		}
	}

	/**
	 * 打印反馈处理
	 */
    @SuppressLint("HandlerLeak")
    public Handler handlerPrint = new Handler () {
		// The handler is created during activity construction on the main thread, so handleMessage
		// runs there and may touch dialogs and finish the activity.
		@Override
        public void handleMessage(Message msg) {
			// 对话框消失
			PrintBillsActivity.this.dismissDialog();
			switch (msg.what) {
			case 0:
				// 成功
				if (!TextUtils.isEmpty((String) msg.obj)) {
					showToast((String) msg.obj);
				}
				// Persists the current device selection from PayCommonInfo so it can be reused
				// later.
				DeviceUtils.saveDeviceInfo(PrintBillsActivity.this,PayCommonInfo.deviceType,PayCommonInfo.deviceName,
						PayCommonInfo.connectMode,PayCommonInfo.bluetoothMac,PayCommonInfo.bluetoothName,PayCommonInfo.isSoftKeyboard);
				// Sets both the static AppConfig result code and the activity result, so callers
				// reading either see OK.
				AppConfig.RESULT_CODE = AppConfig.RESULTOK_CODE;
				setResult(AppConfig.RESULTOK_CODE);
				finish();
				break;
			case 1:
				// Failed prints are reported first, then the user chooses between retry and exit.
				ErrorReportUtils.reportError(PrintBillsActivity.this, "DATA_ERROR", "DEVICE_PRINT", "0",
						Thread.currentThread().getStackTrace()[2],
						(String) msg.obj);
				DialogUtils.showTextDialog(PrintBillsActivity.this,
						(String) msg.obj,
						IntegrationPrintFailedListener);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Confirm reruns print with the existing printInfo; any other button dismisses the dialog and
	 * finishes without setting a result here.
	 */
	BaseDialog.ButtonClickListener IntegrationPrintFailedListener = new BaseDialog.ButtonClickListener() {

		@Override
		public void onButtonClick(int button, View v) {
			if (button == BaseDialog.BUTTON_CONFIRM) {
				TextDialog.dismiss();
				// 再次打印
				print();
			} else {
				TextDialog.dismiss();
				// 点击否
				finish();
			}
		}
	};

	@Override
	public void onBackPressed() {
		setBack();
	}

	/**
	 * Shared by the title-bar back button and the system back key, so both leave with
	 * RESULTBACK_CODE.
	 */
	private void setBack() {
		AppConfig.RESULT_CODE = AppConfig.RESULTBACK_CODE;
		setResult(AppConfig.RESULTBACK_CODE);
		finish();
	}
}
