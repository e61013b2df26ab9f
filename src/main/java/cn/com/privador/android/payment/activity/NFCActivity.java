/*
 * Runs one NFC bank-card transaction for the amount in AppConfig.mTransMoney. onCreate derives a
 * device id and, if it gets one, opens SecretInputActivity (request 10) to collect a PIN. When
 * that result comes back, onActivityResult starts a one-second timeout timer and replays the
 * launch intent through onNewIntent, where card taps delivered by foreground dispatch also arrive.
 * A tag starts startTask, which reads IC data through the PBOC singleton off the main thread;
 * onPostExecute then hands the data to payNFC or queryBalanceNFC according to
 * PayCommonInfo.operaType. Failures, including timeout, go through backFail, which ends the
 * activity with RESULTBACK_CODE.
 */
package cn.com.privador.android.payment.activity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.TextView;

import cn.com.privador.android.payment.R;
import cn.com.privador.android.payment.common.AppConfig;
import cn.com.privador.android.payment.common.SecurityUtil;
import cn.com.privador.android.payment.common.domain.PayCommonInfo;
import cn.com.privador.android.payment.common.error.ErrorReportUtils;
import cn.com.privador.android.payment.common.message.MessageRequestUtil;
import cn.com.privador.android.payment.common.util.LogUtil;
import cn.com.privador.android.payment.common.util.PaymentUtil;
import cn.com.privador.android.payment.common.util.ResourceUtil;
import cn.com.privador.android.payment.common.util.SystemUtil;
import cn.com.privador.android.payment.device.nfc.Device;
import cn.com.privador.android.payment.device.nfc.NFCDevice;
import cn.com.privador.android.payment.device.utils.ToolUtils;
import cn.com.privador.android.payment.pboc.PBOC;

import com.android.http.RequestManager;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class NFCActivity extends BaseActivity {

	private static final String TAG = "NFCActivity";
	private PendingIntent pendingIntent = null;
	private NfcAdapter nfcAdapter;
	/**
	 * Device id from getId: "NFC" plus 13 characters. It is empty when no id could be found, and
	 * it is sent as both SN and PN.
	 */
	private String id_2;
	private String mBankcardPsw = "";
	/**
	 * Counts onNewIntent calls since the last activity result; a second call that carries no tag
	 * ends the transaction.
	 */
	private int mIndex = 0;
	private Timer mTimer = null;
	private TimerTask mTimerTask = null;
	private final static int TIME_OUT = 1;
	private Object lock = new Object();
	/**
	 * Timer tick counter, reset to 1 before the timer starts. It is incremented under lock because
	 * it is changed on the Timer thread.
	 */
	private int mNum = 1;
	/**
	 * Set when a tag starts a read. Nothing in this class clears it, so later tags are only
	 * logged.
	 */
	private boolean mCardTaskStarted = false;

	/**
	 * Each inner array holds one technology, so a tag with any one of IsoDep, NfcV or NfcF
	 * matches.
	 */
	private static String[][] TECHLISTS;
	private static IntentFilter[] FILTERS;
	static {
		try {
			TECHLISTS = new String[][] { { IsoDep.class.getName() },
					{ NfcV.class.getName() }, { NfcF.class.getName() } };
			// The MIME-typed IntentFilter constructor declares MalformedMimeTypeException, which
			// is why this sits in try/catch.
			FILTERS = new IntentFilter[] { new IntentFilter(
					NfcAdapter.ACTION_TECH_DISCOVERED, "*/*") };
		} catch (Exception e) {
		}
	}

	// 开启计时
	private void startTimer() {
		LogUtil.d("startTimer : ", "开始计时");
		// The null check keeps a second call from creating another timer; it relies on closeTimer
		// nulling both fields.
		if (mTimer == null) {
			mTimerTask = new TimerTask() {
				@Override
				public void run() {
					LogUtil.d("mNum : ", mNum + "");
					// With mNum starting at 1, tick k (at k seconds) raises it to k+1. Tick 45
					// makes it 46, so tick 46, about 46 s after start, is the first to post
					// TIME_OUT.
					if (mNum > 45) {
						// The timeout is posted as a message rather than handled here, because
						// this runs on the Timer thread and backFail touches UI and finishes the
						// activity.
						Message msg = new Message();
						msg.what = TIME_OUT;
						mHandler.sendMessage(msg);
					} else {
						synchronized (lock) {
							mNum++;
						}
					}
				}
			};
			mTimer = new Timer();
			mTimer.schedule(mTimerTask, 1000, 1000);
		}
	}

	private void closeTimer() {
		LogUtil.d("closeTimer : ", "结束计时");
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}

	/**
	 * Created during activity construction, so its messages run on the main thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TIME_OUT:
				dismissDialog();
				backFail("交易超时!");
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nfc);
		TextView moneyText = (TextView) this.findViewById(R.id.money_text);
		moneyText.setText(ToolUtils.moneyFormatFromCent(AppConfig.mTransMoney)
				+ "元");
		// getId returns "" only when neither the telephony device id nor ANDROID_ID is available.
		// In that case no NFC setup happens and nfcAdapter stays null.
		id_2 = getId();
		if (!TextUtils.isEmpty(id_2)) {
			nfcAdapter = NfcAdapter.getDefaultAdapter(this);
			// FLAG_ACTIVITY_SINGLE_TOP makes a dispatched tag intent reach this instance through
			// onNewIntent instead of starting a new activity.
			pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
					getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
			Intent intent = new Intent(mInstance, SecretInputActivity.class);
			// Request code 10 is matched in onActivityResult, which starts the card-reading phase.
			startActivityForResult(intent, 10);
		} else {
			backFail("非法设备!");
		}
	}

	// 获取id
	private String getId() {
		// Prefers the telephony device id and falls back to ANDROID_ID. Either value is cut to its
		// last 13 characters or left-padded with zeros to 13, then prefixed with "NFC". For
		// example, "12345" gives "NFC0000000012345", and "123456789012345" gives
		// "NFC3456789012345".
		TelephonyManager tm = (TelephonyManager) this.getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		String dev = tm.getDeviceId();
		if (dev == null || dev.equals("")) {
			String id = Settings.Secure.getString(this.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			if (id == null || id.equals("")) {
				return "";
			} else {
				LogUtil.d("处理前ID", id);
				if (id.length() > 13) {
					id = id.substring(id.length() - 13);
				}
				while (id.length() < 13) {
					id = "0" + id;
				}
				LogUtil.d("处理后ID", "NFC" + id);
				return "NFC" + id;
			}

		} else {
			LogUtil.d("处理前ID", dev);
			if (dev.length() > 13) {
				dev = dev.substring(dev.length() - 13);
			}
			while (dev.length() < 13) {
				dev = "0" + dev;
			}
			LogUtil.d("处理后ID", "NFC" + dev);
			return "NFC" + dev;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reset here so that the replayed intent below counts as call 1, and a later tagless
		// intent as call 2.
		mIndex = 0;
		if (requestCode == 10) {
			if (data != null) {
				showDialog("请将银行卡贴于手机背面...");
				mNum = 1;
				startTimer();
				mBankcardPsw = data.getStringExtra("psw");
				// Replays the intent that launched the activity. If it carries EXTRA_TAG, reading
				// starts at once; otherwise mIndex becomes 1 and the code waits for a tap.
				onNewIntent(getIntent());
			} else {
				backFail("请输入密码");
			}
		} else if (requestCode == 11) {
			// Passes the child's result code up unchanged and closes this activity.
			setResult(resultCode);
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		mIndex++;
		Parcelable[] rawMsgs = intent
				.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		Parcelable tag1 = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		LogUtil.d(TAG, tag1 == null ? "null" : tag1.toString());
		if (tag1 != null && mCardTaskStarted) {
			LogUtil.d(TAG, "card already being processed");
		} else if (tag1 != null) {
			mCardTaskStarted = true;
			showDialog("交易中，请勿将银行卡移开...");
			LogUtil.d(TAG, "NFC通讯建立");
			NFCDevice nfc = new NFCDevice((Tag) tag1);
			startTask(nfc);
		} else {
			// Call 1 is the replay from onActivityResult, so mIndex 2 means a second intent also
			// arrived without a tag.
			if (mIndex == 2) {
				dismissDialog();
				backFail("银行卡没有贴正确，请重试!");
			}
		}

		super.onNewIntent(intent);
	}

	private void startTask(final NFCDevice nfc) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				Device nfcdevice = (Device) nfc;
				String icdata = null;
				try {
					PBOC pboc = PBOC.getInstance();
					pboc.setDevice(nfcdevice);
					// Cleared before the read because the PBOC code may set it during
					// communication. If it is set afterwards, any data read is discarded, even
					// when getICData returned normally.
					AppConfig.NFC_COMMUCATE_EXCEPTION = false;
					icdata = pboc.getICData(SecurityUtil.getSubmitTime(), "00",
							PayCommonInfo.transMoney);
					if (AppConfig.NFC_COMMUCATE_EXCEPTION) {
						LogUtil.d(TAG, "NFC通讯中断,请稳定贴卡3秒");
						icdata = null;
					}
				} catch (Exception e) {
					icdata = null;
				}
				// Runs after both the success and the exception path, so the tag connection is
				// closed either way.
				nfcdevice.close();
				// card data itself is not written to the log
				LogUtil.d("NFCActivity icdata : ", icdata == null ? "null"
						: "[" + icdata.length() + " chars]");
				return icdata;
			}

			@Override
			protected void onPostExecute(String result) {
				// Both null (read failed or was discarded) and empty strings are treated as a
				// failed read.
				if (TextUtils.isEmpty(result)) {
					dismissDialog();
					backFail("读卡失败，请重试!");
				} else {
					// Stopped before the network request, so the card-reading timeout cannot end
					// the activity during payment or balance query.
					closeTimer();
					// operaType 1 means payment and 0 means balance query; any other value does
					// neither.
					if (1 == PayCommonInfo.operaType) {
						payNFC(result);
					} else if (PayCommonInfo.operaType == 0) {
						queryBalanceNFC(result);
					}
				}
			};
		};
		task.execute();
	}

	private void payNFC(String result) {
		// Stores the card data, vector type "01" and the device id in shared PayCommonInfo state
		// before the request is sent with the PIN.
		PayCommonInfo.setIcCardData(result);
		PayCommonInfo.vectorType = "01";
		PayCommonInfo.setSN(id_2);
		PayCommonInfo.setPN(id_2);
		PaymentUtil.getInstance().swipePay(mInstance, mBankcardPsw,
				new RequestManager.RequestListener() {

					@Override
					public void onSuccess(String response, String requestUrl,
							int actionId) {
						dismissDialog();
						// An empty or unparseable response shows the pay-failure text but still
						// finishes with RESULTOK_CODE, not through backFail.
						if (TextUtils.isEmpty(response)) {
							showToast(ResourceUtil.getAppStringById(
									mInstance, "R.string.pay_fail_reason"));
							AppConfig.RESULT_CODE = AppConfig.RESULTOK_CODE;
							setResult(AppConfig.RESULTOK_CODE);
							finish();
						} else {
							Map<String, Object> map = MessageRequestUtil
									.getIntance(mInstance)
									.parseResponse(response);
							if (map == null) {
								showToast(ResourceUtil.getAppStringById(
										mInstance, "R.string.pay_fail_reason"));
								AppConfig.RESULT_CODE = AppConfig.RESULTOK_CODE;
								setResult(AppConfig.RESULTOK_CODE);
								finish();
							} else {
								String respCode = (String) map.get("respCode");
								// Only respCode "0000" counts as success and passes orderNo on.
								// Any other code, including a missing one, goes to payFail
								// together with the code.
								if ("0000".equals(respCode)) {
									SystemUtil.paySuccess(mInstance,
											(String) map.get("orderNo"),
											1, true);
								} else {
									SystemUtil
											.payFail(mInstance,
													1,
													SystemUtil
															.toastResult(map),
													respCode);
								}
							}
						}
					}

					@Override
					public void onRequest() {
						showDialog("正在支付，请稍候...");
					}

					@Override
					public void onError(String error, String requestUrl,
							int actionId) {
						dismissDialog();
						LogUtil.d("NFCActivity onError: ", error);
						ErrorReportUtils.reportError(mInstance, "NET_ERROR",
								"CHECK_IN", "0", Thread.currentThread()
										.getStackTrace()[2], "网络连接失败");
						backFail(ResourceUtil.getAppStringById(mInstance,
								"R.string.network_error"));
					}
				});
	}

	private void queryBalanceNFC(String result) {
		// Same shared-state setup as payNFC. Here the raw response goes to
		// SystemUtil.queryBalanceSuccess without being checked in this class.
		PayCommonInfo.setIcCardData(result);
		PayCommonInfo.vectorType = "01";
		PayCommonInfo.setSN(id_2);
		PayCommonInfo.setPN(id_2);
		PaymentUtil.getInstance().swipeQueryBalance(mInstance, mBankcardPsw,
				new RequestManager.RequestListener() {

					@Override
					public void onSuccess(String response, String requestUrl,
							int actionId) {
						dismissDialog();
						SystemUtil.queryBalanceSuccess(mInstance, response);
					}

					@Override
					public void onRequest() {
						showDialog("正在查询余额，请稍候...");
					}

					@Override
					public void onError(String error, String requestUrl,
							int actionId) {
						dismissDialog();
						LogUtil.d("NFCActivity onError: ", error);
						ErrorReportUtils.reportError(mInstance, "NET_ERROR",
								"CHECK_IN", "0", Thread.currentThread()
										.getStackTrace()[2], "网络连接失败");
						backFail("余额查询失败，请稍候重试！");
					}
				});
	}

	private void backFail(String message) {
		// The timer is stopped first so that a queued tick cannot start a second failure after
		// finish.
		closeTimer();
		showToast(message);
		// The result is recorded both in the global AppConfig.RESULT_CODE and as this activity's
		// result.
		AppConfig.RESULT_CODE = AppConfig.RESULTBACK_CODE;
		setResult(AppConfig.RESULTBACK_CODE);
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Foreground dispatch is active only between onResume and onPause. nfcAdapter is null when
		// onCreate found no device id, or when the device has no NFC adapter.
		if (nfcAdapter != null) {
			nfcAdapter.disableForegroundDispatch(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (nfcAdapter != null) {
			nfcAdapter.enableForegroundDispatch(this, pendingIntent, FILTERS,
					TECHLISTS);
		}
	}

	@Override
	protected void onDestroy() {
		closeTimer();
		// Drops a TIME_OUT already queued, so backFail cannot run after the activity is destroyed.
		mHandler.removeMessages(TIME_OUT);
		super.onDestroy();
	}

}
