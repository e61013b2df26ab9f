/*
 * Reads a bank card over NFC and returns its number to the calling activity. onCreate hides the
 * amount area, shows a tap prompt, starts a one-second timeout timer and prepares foreground
 * dispatch. Each intent carrying a tag starts a background PBOC read. The read uses getICData when
 * an "amount" extra was passed and getCardHolderInfo otherwise, then joins the account and track-2
 * data as "account|track2". Success finishes with result code 100; timeout, a failed read or a
 * second tagless intent go through backFail.
 */
package cn.com.privador.android.payment.activity;

import android.app.PendingIntent;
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
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import cn.com.privador.android.payment.R;
import cn.com.privador.android.payment.common.AppConfig;
import cn.com.privador.android.payment.common.SecurityUtil;
import cn.com.privador.android.payment.common.util.LogUtil;
import cn.com.privador.android.payment.device.nfc.Device;
import cn.com.privador.android.payment.device.nfc.NFCDevice;
import cn.com.privador.android.payment.pboc.PBOC;

import java.util.Timer;
import java.util.TimerTask;

public class NFCGetCardNoActivity extends BaseActivity {

	private static final String TAG = "NFCGetCardNoActivity";
	/**
	 * Counts onNewIntent calls. With no replay here, the second tagless intent ends the activity.
	 */
	private int mIndex = 0;
	private Timer mTimer = null;
	private TimerTask mTimerTask = null;
	private final static int TIME_OUT = 1;
	private Object lock = new Object();
	/**
	 * Set to 0 in onCreate. Tick k raises it to k until it reaches 31 at tick 31, so tick 32,
	 * about 32 s after start, first posts TIME_OUT.
	 */
	private int mNum = 1;
	private LinearLayout moneyLay;
	/**
	 * Optional "amount" extra; it chooses which PBOC read is used.
	 */
	private String amount = null;
	private NfcAdapter nfcAdapter;
	private PendingIntent pendingIntent = null;

	private static String[][] TECHLISTS;
	private static IntentFilter[] FILTERS;
	static {
		try {
			TECHLISTS = new String[][] { { IsoDep.class.getName() },
					{ NfcV.class.getName() }, { NfcF.class.getName() } };
			FILTERS = new IntentFilter[] { new IntentFilter(
					NfcAdapter.ACTION_TECH_DISCOVERED, "*/*") };
		} catch (Exception e) {

		}
	}

	// 开启计时
	private void startTimer() {
		if (mTimer == null) {
			mTimerTask = new TimerTask() {
				@Override
				public void run() {
					// A fresh Message is built on every tick but sent only once the limit is
					// passed.
					Message msg = new Message();
					if (mNum > 30) {
						msg.what = TIME_OUT;
						mHandler.sendMessage(msg);
					} else {
						synchronized (lock) {
							mNum = mNum + 1;
						}
					}
					LogUtil.d("mNum : ", mNum + "");
				}
			};
			mTimer = new Timer();
			mTimer.schedule(mTimerTask, 1000, 1000);
		}
	}

	private void closeTimer() {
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
	 * Moves the timeout from the Timer thread onto the main thread, where dialogs and finish are
	 * used.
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
		moneyLay = (LinearLayout) findViewById(R.id.moneyLay);
		moneyLay.setVisibility(View.GONE);
		amount = getIntent().getStringExtra("amount");
		showDialog("请将银行卡贴于手机背面...");
		mNum = 0;
		startTimer();
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// SINGLE_TOP routes dispatched tag intents to onNewIntent of this instance.
		pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
				getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

	}

	@Override
	protected void onNewIntent(Intent intent) {
		mIndex++;
		Parcelable[] rawMsgs = intent
				.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		Parcelable tag1 = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		LogUtil.d(TAG, tag1 == null ? "null" : tag1.toString());
		// No in-progress flag is kept, so each intent with a tag starts its own read task.
		if (tag1 != null) {
			showDialog("交易中，请勿将银行卡移开...");
			LogUtil.d(TAG, "NFC通讯建立");
			NFCDevice nfc = new NFCDevice((Tag) tag1);
			startTask(nfc);
		} else {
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
				String track2data = null;
				String cardno = null;
				String cardInfo = null;
				try {
					PBOC pboc = PBOC.getInstance();
					pboc.setDevice(nfcdevice);
					AppConfig.NFC_COMMUCATE_EXCEPTION = false;
					// getICData takes the amount as its third argument. Without an amount,
					// getCardHolderInfo is used, and track-2 data is then taken from the PBOC
					// instance.
					if (!TextUtils.isEmpty(amount)) {
						track2data = pboc.getICData(
								SecurityUtil.getSubmitTime(), "00", amount);
					} else {
						pboc.getCardHolderInfo(
								SecurityUtil.getSubmitTime(), "00", null);
						track2data = pboc.getTrack2_data();
					}
					// Account and track-2 data are read from the shared PBOC instance after either
					// call.
					cardno = pboc.getAccount();
					// A communication break flagged during the read discards both values, even if
					// no exception was thrown.
					if (AppConfig.NFC_COMMUCATE_EXCEPTION) {
						LogUtil.d(TAG, "NFC通讯中断,请稳定贴卡3秒");
						cardno = null;
						track2data = null;
					}
				} catch (Exception e) {
					track2data = null;
					cardno = null;
				}
				nfcdevice.close();
				LogUtil.d("NFCGetCardNoActivity cardno : ",
						cardno == null ? "null" : "[" + cardno.length()
								+ " chars]");
				// track 2 data itself is not written to the log
				LogUtil.d("NFCGetCardNoActivity track2data : ",
						track2data == null ? "null" : "["
								+ track2data.length() + " chars]");
				// Both parts must be present. For example, account "A" and track data "T" give
				// "A|T"; if either is missing the result is null and the read counts as failed.
				if ((cardno != null) && (track2data != null)) {
					cardInfo = cardno + "|" + track2data;
				} else {
					cardInfo = null;
				}
				return cardInfo;
			}

			@Override
			protected void onPostExecute(String result) {
				if (TextUtils.isEmpty(result)) {
					dismissDialog();
					backFail("读卡失败，请重试!");
				} else {
					closeTimer();

					Intent intent = new Intent();
					// The combined "account|track2" string is returned under the extra name
					// "cardno".
					intent.putExtra("cardno", result + "");
					// Result code 100 marks a successful read; failures use
					// AppConfig.RESULTBACK_CODE.
					setResult(100, intent);
					finish();

				}
			};
		};
		task.execute();

	}

	private void backFail(String message) {
		// Stopping the timer first keeps a later tick from posting another timeout after finish.
		closeTimer();
		mInstance.showToast(message);
		AppConfig.RESULT_CODE = AppConfig.RESULTBACK_CODE;
		setResult(AppConfig.RESULTBACK_CODE);
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dispatch is active only while the activity is in the foreground; the null check covers
		// devices without NFC.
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
		// Removes a queued TIME_OUT so the handler cannot call backFail after destruction.
		mHandler.removeMessages(TIME_OUT);
		super.onDestroy();
	}

}
