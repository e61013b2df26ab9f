/*
 * Turns a callback-driven card reader into blocking calls. Each operation creates a
 * CountDownLatch, registers a listener whose success or error callback records an outcome and
 * counts down, starts the reader call, then waits on the latch and returns what was recorded.
 * Single-string outcomes pass through the shared result field: "9000" or data on success, and the
 * error code as hex text on failure. Multi-field outcomes come back in a fresh map whose "State"
 * or "STATE" key carries the status. Key loading returns at once and reports through a
 * LoadKeyListener. Two helpers decode PIN and track ciphertext with SecurityUtil.
 */
package cn.com.privador.android.payment.device.landi.impl;

import android.content.Context;

import cn.com.privador.android.payment.common.util.LogUtil;
import cn.com.privador.android.payment.common.util.TraceLogUtil;
import cn.com.privador.android.payment.device.landi.LandiMPOSBlock;
import cn.com.privador.android.payment.device.landi.LoadKeyListener;
import cn.com.privador.android.payment.device.utils.SecurityUtil;

import com.landicorp.android.mpos.reader.InputPinAndGegetTrackListener;
import com.landicorp.android.mpos.reader.PBOCStartListener;
import com.landicorp.android.mpos.reader.PBOCStopListener;
import com.landicorp.android.mpos.reader.PrivaDorMPOS;
import com.landicorp.android.mpos.reader.model.InputPinParameter;
import com.landicorp.android.mpos.reader.model.StartPBOCParam;
import com.landicorp.android.mpos.reader.model.StartPBOCResult;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.landicorp.mpos.reader.model.MPosPrintLine;
import com.landicorp.mpos.util.ByteUtils;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.newland.mtype.util.ISOUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * One instance per process, reached through getInstance, wrapping the PrivaDorMPOS reader obtained
 * at construction.
 */
public class LandiMPOSBlockImpl implements LandiMPOSBlock {
	private static final String TAG = "LandiMPOSBlockImpl";
	/**
	 * Created lazily by the synchronized getInstance and kept for the life of the process.
	 */
	private static LandiMPOSBlock INSTANCE = null;
	private PrivaDorMPOS mpos = null;
	/**
	 * Shared by every method that returns a single string. Each callback overwrites it, and the
	 * method returns it after the latch opens. If the wait is interrupted before a callback
	 * arrives, the method returns whatever the previous call left there, starting from "0000".
	 */
	private String result = "0000";
	private boolean signResult = false;

	public static synchronized LandiMPOSBlock getInstance(Context context) {
		if (INSTANCE == null) {
			// Passes the application context, which lives as long as the process, so the stored
			// singleton does not keep the caller's own context alive.
			INSTANCE = new LandiMPOSBlockImpl(context.getApplicationContext());
		}
		return INSTANCE;
	}

	private LandiMPOSBlockImpl(Context context) {
		mpos = PrivaDorMPOS.getInstance(context);
	}

	/*
	 * APDU指令执行
	 */
	@Override
	public String sendApdu(byte[] apdu) {
		// Count 1, because exactly one of the two callbacks, error or success, is expected to
		// release the waiting thread.
		final CountDownLatch startSignal = new CountDownLatch(1);
		BasicReaderListeners.SendAPDUListener listener = new BasicReaderListeners.SendAPDUListener() {

			@Override
			public void onError(int errCode, String errDesc) {
				// The error code is turned into text by SecurityUtil.Int2HexStr with width 4, so
				// errors come back as text in the same result string as data.
				result = SecurityUtil.Int2HexStr(errCode, 4);
				LogUtil.e(TAG, "错误码：" + result+":"+errDesc);
				startSignal.countDown();
			}

			@Override
			public void onSendAPDUSucc(byte[] apduData) {
				result = ByteUtils.byteArray2HexString(apduData);
				LogUtil.e(TAG, " 返回数据：" + result);
				startSignal.countDown();
			}

		};
		// If sendAPDU throws before any callback is registered, nothing would ever count down. The
		// catch sets "0000" and releases the latch itself, so the await below cannot block
		// forever.
		try {
			mpos.sendAPDU(apdu, listener);
		} catch (Exception e1) {
			e1.printStackTrace();
			result = "0000";
			startSignal.countDown();
		}
		// Waits with no timeout. The method returns only once a callback fires or the thread is
		// interrupted.
		try {
			startSignal.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public String sendApduString(String APDU) {
	    LogUtil.e(TAG, "发送指令：" + APDU);
		// Converts the hex text to raw bytes; for example "00A40400" becomes four bytes. Errors
		// and responses come back as hex text from sendApdu.
		byte[] c = SecurityUtil.hexDecode(APDU);
		String result = sendApdu(c);
		LogUtil.e(TAG, "指令返回：" + result);
		// Upper-cases the reply so hex data compares consistently; for example "6a82" becomes
		// "6A82".
		return result.toUpperCase(Locale.CHINA);
	}

	/*
	 * 等待刷卡：IC卡返回01，磁条卡返回00，其他返回卡类型名称，失败返回错误码
	 */
	@Override
	public String waitingCard(BasicReaderListeners.WaitCardType cardType, String amount, String cu, int sec) {
		// A single callback ends the wait, whether a card was detected, the timeout passed, or an
		// error occurred.
		final CountDownLatch startSignal = new CountDownLatch(1);
		BasicReaderListeners.WaitingCardListener listener = new BasicReaderListeners.WaitingCardListener() {

			@Override
			public void onError(int errCode, String errDesc) {
				result = SecurityUtil.Int2HexStr(errCode, 4);
				LogUtil.e(TAG, "waitingCard错误码：" + result + ":" + errDesc);
				startSignal.countDown();
			}

			@Override
			public void onWaitingCardSucc(BasicReaderListeners.CardType ct) {
				// The card type is first taken as its enum name. Only IC_CARD and MAGNETIC_CARD
				// are mapped to "01" and "00"; any other type is returned as its name unchanged.
				result = ct.name();
				if (result.contentEquals("IC_CARD")) {
					result = "01";
				} else if (result.contentEquals("MAGNETIC_CARD")) {
					result = "00";
				}
				LogUtil.e(TAG, ct.name());
				startSignal.countDown();

			}
		};
		// The amount, currency text and timeout in seconds are passed to the reader unchanged.
		mpos.waitingCard(cardType, amount, cu, sec, listener);
		try {
			startSignal.await();
		} catch (InterruptedException e) {
			TraceLogUtil.logException(e.toString());
			e.printStackTrace();
		}
		return result;
	}

	/*
	 * IC卡上电：成功返回9000，失败返回错误码
	 */
	@Override
	public String powerUpICCard() {
		final CountDownLatch startSignal = new CountDownLatch(1);
		BasicReaderListeners.PowerUpICCardListener listener = new BasicReaderListeners.PowerUpICCardListener() {

			@Override
			public void onError(int errCode, String errDesc) {
				result = SecurityUtil.Int2HexStr(errCode, 4);
				LogUtil.e(TAG, "错误码：" + result + ":" + errDesc);
				startSignal.countDown();
			}

			@Override
			public void onPowerUpICCardSucc() {
				// A successful power-up has no data, so the status word "9000" is stored as the
				// result.
				result = "9000";
				startSignal.countDown();
			}
		};
		mpos.powerUpICCard(listener);
		try {
			startSignal.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return result;
	}

	/*
	 * 输入密码
	 */
	@Override
	public String inputPin(InputPinParameter ipp) {
		final CountDownLatch startSignal = new CountDownLatch(1);
		BasicReaderListeners.InputPinListener listener = new BasicReaderListeners.InputPinListener() {
			@Override
			public void onError(int errCode, String errDesc) {
				result = SecurityUtil.Int2HexStr(errCode, 4);
				LogUtil.e(TAG, "错误码：" + result + ":" + errDesc);
				startSignal.countDown();
			}

			@Override
			public void onInputPinSucc(byte[] pinBlock) {
				// The PIN block bytes are returned as hex text.
				result = SecurityUtil.hexEncode(pinBlock);
				startSignal.countDown();

			}
		};
		mpos.inputPin(ipp, listener);
		try {
			startSignal.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return result;
	}

	/*
	 * 取密文磁道
	 */
	@Override
	public String getTrackDataCipher() {
		final CountDownLatch startSignal = new CountDownLatch(1);
		BasicReaderListeners.GetTrackDataCipherListener listener = new BasicReaderListeners.GetTrackDataCipherListener() {

			@Override
			public void onError(int errCode, String errDesc) {
				result = SecurityUtil.Int2HexStr(errCode, 4);
				LogUtil.e(TAG, "错误码：" + result + ":" + errDesc);
				startSignal.countDown();
			}

			@Override
			public void onGetTrackDataCipherSucc(String track1,
					String tack2, String track3,
					String cardExpireDate) {
				// The three tracks are joined with no separator, and the expiry date is dropped.
				// Because of Java string concatenation, a null track appears as the text "null".
				result = track1 + tack2 + track3;

				startSignal.countDown();

			}

		};
		mpos.getTrackDataCipher(listener);
		try {
			startSignal.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return result;
	}

	// 明文卡號
	@Override
	public String getPANPlain() {
		// Same blocking pattern as the other single-string methods. The plain card number, or the
		// hex error code, ends up in result.
		final CountDownLatch startSignal = new CountDownLatch(1);
		BasicReaderListeners.GetPANListener listener = new BasicReaderListeners.GetPANListener() {

			@Override
			public void onError(int errCode, String errDesc) {
				result = SecurityUtil.Int2HexStr(errCode, 4);
				LogUtil.e(TAG, "错误码：" + result + ":" + errDesc);
				startSignal.countDown();
			}

			@Override
			public void onGetPANSucc(String pan) {
				result = pan;
				startSignal.countDown();
			}
		};
		mpos.getPANPlain(listener);
		try {
			startSignal.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return result;
	}

	// 密文卡號
	@Override
	public String getPANCipher() {
		// Same pattern; the card number delivered by the cipher callback is returned as given.
		final CountDownLatch startSignal = new CountDownLatch(1);
		BasicReaderListeners.GetPANCipherListener listener = new BasicReaderListeners.GetPANCipherListener() {

			@Override
			public void onError(int errCode, String errDesc) {
				result = SecurityUtil.Int2HexStr(errCode, 4);
				LogUtil.e(TAG, "错误码：" + result + ":" + errDesc);
				startSignal.countDown();
			}

			@Override
			public void onGetPANCipherSucc(String pan) {
				result = pan;
				startSignal.countDown();
			}
		};
		mpos.getPANCipher(listener);
		try {
			startSignal.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return result;
	}

	// 掩碼明文卡號
	@Override
	public String getPANPlainMask() {
		// Shares the GetPANListener type with getPANPlain but asks the reader for the masked form.
		final CountDownLatch startSignal = new CountDownLatch(1);
		BasicReaderListeners.GetPANListener listener = new BasicReaderListeners.GetPANListener() {

			@Override
			public void onError(int errCode, String errDesc) {
				result = SecurityUtil.Int2HexStr(errCode, 4);
				LogUtil.e(TAG, "错误码：" + result + ":" + errDesc);
				startSignal.countDown();
			}

			@Override
			public void onGetPANSucc(String pan) {
				result = pan;
				startSignal.countDown();
			}
		};
		mpos.getPANPlainMask(listener);
		try {
			startSignal.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public HashMap<String, String> inputPinAndGegetTrack(
			InputPinParameter parameter) {
		// Filled by whichever callback fires. "State" is always set: "9000" on success, or the hex
		// error code on failure.
		final HashMap<String, String> TrackInfor = new HashMap<String, String>();
		final CountDownLatch startSignal = new CountDownLatch(1);
		InputPinAndGegetTrackListener listener = new InputPinAndGegetTrackListener() {
			@Override
			public void onError(int errCode, String errDesc) {
				TrackInfor.put("State", SecurityUtil.Int2HexStr(errCode, 4));
				LogUtil.e(TAG, "错误码：" + SecurityUtil.Int2HexStr(errCode, 4) + ":"
						+ errDesc);
				startSignal.countDown();
			}

			@Override
			public void onInputPinAndGetTrackSucc(String track1, String track2,
					String track3, String pinBlock) {
				// 磁道数据只记录长度
				LogUtil.e(TAG, "track1：" + (track1 == null ? 0 : track1.length()));
				LogUtil.e(TAG, "track2：" + (track2 == null ? 0 : track2.length()));
				LogUtil.e(TAG, "track3：" + (track3 == null ? 0 : track3.length()));
				LogUtil.e(TAG, "pinblock：" + (pinBlock == null ? 0 : pinBlock.length()));
				TrackInfor.put("State", "9000");
				// Only non-null values get a key, so a missing "Track1", "Track2", "Track3" or
				// "PinBlock" key means the reader supplied none. Values present are upper-cased.
				if (track1 != null)
					TrackInfor.put("Track1",
							track1.toUpperCase(java.util.Locale.CHINA));
				if (track2 != null)
					TrackInfor.put("Track2",
							track2.toUpperCase(java.util.Locale.CHINA));
				if (track3 != null)
					TrackInfor.put("Track3",
							track3.toUpperCase(java.util.Locale.CHINA));
				if (pinBlock != null)
					TrackInfor.put("PinBlock",
							pinBlock.toUpperCase(java.util.Locale.CHINA));
				startSignal.countDown();
			}

		};
		mpos.inputPinAndGegetTrack(parameter, listener);
		try {
			startSignal.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return TrackInfor;
	}

	@Override
	public HashMap<String, String> startPBOC(StartPBOCParam parameter) {
		final HashMap<String, String> ICCradInfor = new HashMap<String, String>();
		// 需等待EMV处理与PBOC启动两个回调
		final CountDownLatch startSignal = new CountDownLatch(2);
		// Receives the EMV result: the second-track data, expiry and PAN serial number, each
		// upper-cased into the map.
		BasicReaderListeners.EMVProcessListener listener = new BasicReaderListeners.EMVProcessListener() {

			@Override
			public void onError(int errCode, String errDesc) {
				result = SecurityUtil.Int2HexStr(errCode, 4);
				ICCradInfor.put("State", result);
				LogUtil.e(TAG, "EMVProcessListener错误码：" + result + ":"
						+ errDesc);
				startSignal.countDown();
			}

			@Override
			public void onEMVProcessSucc(MPosEMVProcessResult paramMPosEMVProcessResult) {
				LogUtil.e("MPosEMVProcessResult:", "二磁道:"+paramMPosEMVProcessResult.getTrack2().length()
						+"失效日期:"+paramMPosEMVProcessResult.getExpireData()+
						"pan序列号"+paramMPosEMVProcessResult.getPanSerial());
				// Sets State to "9000". If the start listener reports an error afterwards, that
				// error overwrites State, because the map keeps the last value written.
				ICCradInfor.put("State", "9000");
				ICCradInfor.put("Track2", paramMPosEMVProcessResult.getTrack2().toUpperCase(java.util.Locale.CHINA));
				ICCradInfor.put("ExpireData", paramMPosEMVProcessResult.getExpireData().toUpperCase(java.util.Locale.CHINA));
				ICCradInfor.put("PanSerial", paramMPosEMVProcessResult.getPanSerial().toUpperCase(java.util.Locale.CHINA));
				startSignal.countDown();
			}
		};
		// Receives the encrypted PIN and the field 55 data from the start of the PBOC flow.
		PBOCStartListener PBOClistener = new PBOCStartListener() {
			@Override
			public void onError(int errCode, String errDesc) {
				result = SecurityUtil.Int2HexStr(errCode, 4);
				ICCradInfor.put("State", result);
				LogUtil.e(TAG, "PBOClistener错误码：" + result + ":"
						+ errDesc);
				// Counts down twice, so an error here alone brings the count of 2 to zero and ends
				// the wait, even if no EMV callback follows.
				startSignal.countDown();
				startSignal.countDown();
			}

			@Override
			public void onPBOCStartSuccess(StartPBOCResult paramStartPBOCResult) {
				LogUtil.e("PBOCStartListener:", "PIN密文:"+(paramStartPBOCResult.getPwdData() == null ? 0 : paramStartPBOCResult.getPwdData().length)
						+"Tag55:"+(paramStartPBOCResult.getICCardData() == null ? 0 : paramStartPBOCResult.getICCardData().length));
				// Both byte arrays are hex-encoded and upper-cased before being stored, as
				// "PwdData" and "ICCardData".
				ICCradInfor.put("PwdData", SecurityUtil.hexEncode(paramStartPBOCResult.getPwdData()).toUpperCase(java.util.Locale.CHINA));
				ICCradInfor.put("ICCardData", SecurityUtil.hexEncode(paramStartPBOCResult.getICCardData()).toUpperCase(java.util.Locale.CHINA));
				startSignal.countDown();
			}

		};
		// One reader call drives both listeners. On success the map is returned only after both
		// callbacks have counted down.
		mpos.startPBOC(parameter, listener, PBOClistener);
		try {
			startSignal.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return ICCradInfor;
	}

	// 停止PBOC流程
	@Override
	public String PBOCStop() {
		final CountDownLatch startSignal = new CountDownLatch(1);
		PBOCStopListener listener = new PBOCStopListener() {

			@Override
			public void onError(int errCode, String errDesc) {
				// An error stores the hex code; success stores "9000". Either way the result goes
				// through the shared field.
				result = SecurityUtil.Int2HexStr(errCode, 4);
				LogUtil.e(TAG, "PBOCStop错误码：" + result + ":" + errDesc);
				startSignal.countDown();
			}

			@Override
			public void onPBOCStopSuccess() {
				result = "9000";
				LogUtil.e(TAG, result);
				startSignal.countDown();
			}

		};
		mpos.PBOCStop(listener);
		try {
			startSignal.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return result;
	}

	@Override
	public String openDevice(DeviceInfo parameter) {
		final CountDownLatch startSignal = new CountDownLatch(1);
		BasicReaderListeners.OpenDeviceListener listener = new BasicReaderListeners.OpenDeviceListener() {

			@Override
			public void openSucc() {
				// The open outcome carries no error code: "9000" on success, "0000" on failure.
				result = "9000";
				LogUtil.e(TAG, result);
				startSignal.countDown();
			}

			@Override
			public void openFail() {
				result = "0000";
				LogUtil.e(TAG, result);
				startSignal.countDown();
			}
		};
		mpos.openDevice(parameter, listener);
		try {
			startSignal.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
			TraceLogUtil.logException(e.toString());
		}
		return result;
	}

	@Override
	public String closeDevice(DeviceInfo parameter) {
		final CountDownLatch startSignal = new CountDownLatch(1);
		// The listener handles only closeSucc, so the wait ends only when that callback fires or
		// the thread is interrupted.
		BasicReaderListeners.CloseDeviceListener listener = new BasicReaderListeners.CloseDeviceListener() {

			@Override
			public void closeSucc() {
				result = "9000";
				LogUtil.e(TAG, result);
				startSignal.countDown();
			}
		};
		// Only the listener is handed to the reader.
		mpos.closeDevice(listener);
		try {
			startSignal.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return result;
	}

	public String decipherPIN(String PWD, String PAN, String MainKey) {
		// Runs SecurityUtil.desecb on PWD with MainKey, then XORs the result with "0000" followed
		// by twelve PAN digits that exclude the final digit, as in the ISO 9564 format 0 PIN
		// block. For example, the PAN "6222021234567890123" gives "0000123456789012". A PAN
		// shorter than 13 characters makes substring throw StringIndexOutOfBoundsException.
		String PinBlock = SecurityUtil.desecb(MainKey, PWD, 1);
		PinBlock = SecurityUtil.doXOR(
				PinBlock,
				"0000"
						+ PAN.substring(PAN.length() - 1 - 12, PAN.length() - 1));
		// Drops the first two hex characters and returns the next six, the positions where a
		// format 0 block holds a six-digit PIN.
		return PinBlock.substring(2, 8);
	}

	public String decipherTrack(String Trackcipher, String TrackKey,
			String MainKey) {
		// Two stages: TrackKey is first processed under MainKey to get a process key, and the
		// track ciphertext is then processed under that key.
		String ProcessKey = SecurityUtil.desecb(MainKey, TrackKey, 1);
		String Track = SecurityUtil.desecb(ProcessKey, Trackcipher, 1);
		return Track;
	}

	// 序列号
	@Override
	public Map<String, String> getDeviceInfo() {
		// This local map hides the shared result field, so this method never touches the field.
		// Unlike the other methods, STATE holds the error code in decimal.
		final Map<String, String> result = new HashMap<String, String>();
		final CountDownLatch startSignal = new CountDownLatch(1);
		BasicReaderListeners.GetDeviceInfoListener listener = new BasicReaderListeners.GetDeviceInfoListener() {

			@Override
			public void onError(int errCode, String errDesc) {
				result.put("STATE", errCode + "");
				result.put("MSG", errDesc);
				startSignal.countDown();
			}

			@Override
			public void onGetDeviceInfoSucc(MPosDeviceInfo mPosDeviceInfo) {
				result.put("STATE", "9000");
				// On success the map holds STATE "9000" plus the client and device serial numbers
				// under C_SN and D_SN.
				result.put("C_SN", mPosDeviceInfo.clientSN);
				result.put("D_SN", mPosDeviceInfo.deviceSN);
				startSignal.countDown();
			}
		};

		mpos.getDeviceInfo(listener);
		try {
			startSignal.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return result;
	}

	// 打印
	@Override
	public String printSlip(int paritIndex,
			ArrayList<MPosPrintLine> paramArrayList, int paraminta1) {
		final CountDownLatch startSignal = new CountDownLatch(1);
		BasicReaderListeners.PrintListener listener = new BasicReaderListeners.PrintListener() {

			@Override
			public void onError(int errCode, String errDesc) {
				result = SecurityUtil.Int2HexStr(errCode, 4);
				LogUtil.e(TAG, "错误码：" + result + ":" + errDesc);
				startSignal.countDown();
			}

			@Override
			public void onPrintSucc() {
				result = "9000";
				LogUtil.e(TAG, result);
				startSignal.countDown();
			}

		};
		// The print index, lines and extra integer are passed to the reader unchanged. The outcome
		// comes back as "9000" or the hex error code.
		mpos.printSlip(paritIndex, paramArrayList, paraminta1, listener);
		try {
			startSignal.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String getError(Map<String, String> result) {
		String STATE = result.get("STATE");
		// Expects a map like the one from getDeviceInfo. It returns "" when STATE is "9000";
		// otherwise it joins STATE and MSG, so STATE "5" with MSG "busy" gives "5busy". If the
		// STATE key is missing, contentEquals(null) throws NullPointerException.
		return "9000".contentEquals(STATE) ? "" : STATE + result.get("MSG");

	}

	@Override
	public void cancelTrade() {
		LogUtil.e(TAG, "cancel trade called");
		// Does not wait for or report any outcome; it only forwards the cancel to the reader.
		mpos.cancleTrade();
	}

	@Override
	public boolean isConneected() {
		return mpos.isConnected();
	}

	@Override
	public void loadPinKey(String enWKPin, String enKCVPin,
			final LoadKeyListener li) {
		// Always uses master key index 0. The key bytes are the working-key hex followed by its
		// check-value hex; for example, 32 plus 8 hex characters become 20 bytes.
		byte masterKeyIndex = 0;
		byte[] pinKey = ISOUtils.hex2byte(enWKPin + enKCVPin);
		// No latch here: loadPinKey returns at once, and li.onResult is called later with true or
		// false from whichever thread delivers the reader callback.
		BasicReaderListeners.LoadPinKeyListener listener = new BasicReaderListeners.LoadPinKeyListener() {
			@Override
			public void onError(int code, String desc) {
				li.onResult(false);
				LogUtil.e(TAG, code + ":" + desc);
			}

			@Override
			public void onLoadPinKeySucc() {
				li.onResult(true);
				LogUtil.e(TAG, "onLoadPinKeySucc");
			}
		};
		mpos.loadPinKey(masterKeyIndex, pinKey, listener);
	}

	@Override
	public void loadTrackKey(String enWKTrack, String enKCVTrack,
			final LoadKeyListener li) {
		byte masterKeyIndex = 0;
		// Same layout as loadPinKey: master index 0, with the key hex and check-value hex joined
		// and then decoded to bytes.
		byte[] trackKey = ISOUtils.hex2byte(enWKTrack + enKCVTrack);
		mpos.loadTrackKey(masterKeyIndex, trackKey,
				new BasicReaderListeners.LoadTrackKeyListener() {
					@Override
					public void onError(int code, String desc) {
						li.onResult(false);
						LogUtil.e(TAG, code + ":" + desc);
					}

					@Override
					public void onLoadTrackKeySucc() {
						li.onResult(true);
						LogUtil.e(TAG, "onLoadTrackKeySucc");
					}
				});
	}

	@Override
	public void loadMacKey(String enWKMac, String enKCVMac,
			final LoadKeyListener li) {
		byte masterKeyIndex = 0;
		// Same asynchronous pattern, reporting success or failure only through li.onResult.
		byte[] macKey = ISOUtils.hex2byte(enWKMac + enKCVMac);
		mpos.loadMacKey(masterKeyIndex, macKey,
				new BasicReaderListeners.LoadMacKeyListener() {

					@Override
					public void onError(int code, String desc) {
						li.onResult(false);
						LogUtil.e(TAG, code + ":" + desc);
					}

					@Override
					public void onLoadMacKeySucc() {
						li.onResult(true);
						LogUtil.e(TAG, "onLoadMacKeySucc");
					};
				});
	}

	@Override
	public HashMap<String, String> getDataFromKeyboard(String inStr, int timeout) {
		final HashMap<String, String> result = new HashMap<String, String>();
		final CountDownLatch startSignal = new CountDownLatch(1);
		// Shows a fixed prompt and passes the timeout through; the call blocks until one callback
		// fires.
		mpos.waitForInputData("请输入卡号：", (byte) 1, (byte) 1, (byte) 0, timeout,
				new BasicReaderListeners.WaitForInputDataListener() {
					@Override
					public void onError(int code, String desc) {
						// On error, "state" is "error", "outStr" holds the hex code and "msg" the
						// description. On success, "state" is "success" and "outStr" holds the
						// entered text.
						result.put("state", "error");
						result.put("outStr", SecurityUtil.Int2HexStr(code, 4));
						result.put("msg", desc);
						LogUtil.e(TAG, "错误信息：" + code + ":" + desc);
						startSignal.countDown();
					}

					@Override
					public void onWaitForInputDataSucc(String str) {
						result.put("state", "success");
						result.put("outStr", str);
						startSignal.countDown();
					}
				});

		try {
			startSignal.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return result;
	}

}
