/*
 * Declares the operations that a Newland device driver offers to the payment code. They cover
 * lifecycle (init with a Context, connection parameters and a close listener, then connect,
 * disConnect, reset and destroy), IC card slot power and command exchange, and screen, keyboard
 * and printer output. They also cover key loading, encryption and MAC calculation, PIN entry, and
 * an EMV transfer that reports through a TransferListener. Several operations come as overloads
 * that differ by a listener, a list of ModuleType or a trailing int.
 */
package cn.com.privador.android.payment.device.newland.controller;

import android.content.Context;
import android.graphics.Bitmap;

import cn.com.privador.android.payment.device.newland.TransferListener;

import com.newland.me.DeviceManager;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.ModuleType;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.cardreader.CardRule;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.iccard.ICCardSlot;
import com.newland.mtype.module.common.iccard.ICCardSlotState;
import com.newland.mtype.module.common.iccard.ICCardType;
import com.newland.mtype.module.common.pin.KekUsingType;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.module.common.swiper.SwipResult;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public abstract interface NewlandController {
	/**
	 * This is the only method here that accepts a listener for ConnectionCloseEvent, so close
	 * notifications must be wired up at init.
	 */
	abstract void init(Context paramContext, String paramString1,
			DeviceConnParams paramDeviceConnParams,
			DeviceEventListener<ConnectionCloseEvent> paramDeviceEventListener);

	abstract EmvModule getEmvModule();

	abstract void reset();

	abstract void destroy();

	abstract void connect() throws Exception;

	abstract void disConnect();

	abstract String getCardInfo(String paramString1, String paramString2,
			byte[] paramArrayOfByte, long paramLong, TimeUnit paramTimeUnit);

	/**
	 * All three getCardNo overloads take a timeout as a long plus a TimeUnit; two add a ModuleType
	 * array, and one of those also takes the same two strings and byte array as getCardInfo.
	 */
	abstract String getCardNo(String paramString, ModuleType[] paramArrayOfModuleType,
			long paramLong, TimeUnit paramTimeUnit);

	abstract String getCardNo(String paramString1, String paramString2,
			byte[] paramArrayOfByte, ModuleType[] paramArrayOfModuleType,
			long paramLong, TimeUnit paramTimeUnit);

	abstract String getCardNo(String paramString, long paramLong,
			TimeUnit paramTimeUnit);

	/**
	 * powerOn, call and powerOff each name the card by the same ICCardSlot and ICCardType pair, so
	 * a caller passes the same pair from power-up through exchange to power-down.
	 */
	abstract byte[] powerOn(ICCardSlot paramICCardSlot, ICCardType paramICCardType);

	abstract byte[] call(ICCardSlot paramICCardSlot, ICCardType paramICCardType,
			byte[] paramArrayOfByte, long paramLong, TimeUnit paramTimeUnit);

	abstract void powerOff(ICCardSlot paramICCardSlot, ICCardType paramICCardType);

	abstract Map<ICCardSlot, ICCardSlotState> checkSlotsState();

	abstract void clearScreen();

	abstract void showMessage(String paramString);

	abstract String getDataFromKeyboard(String paramString, int paramInt1,
			int paramInt2, int paramInt3);

	abstract void showMessageWithinTime(String paramString, int paramInt);

	abstract void printString(String paramString);

	abstract void printBitMap(int paramInt, Bitmap paramBitmap);

	abstract void loadMainKey(KekUsingType paramKekUsingType, int paramInt1,
			byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, int paramInt2);

	/**
	 * Both key updates report their outcome as a boolean and declare no checked exception, unlike
	 * connect and startTransfer.
	 */
	abstract boolean updateMainKey(String paramString1, String paramString2);

	abstract boolean updateWorkingKey(WorkingKeyType paramWorkingKeyType,
			byte[] paramArrayOfByte1, byte[] paramArrayOfByte2);

	abstract byte[] encrypt(WorkingKey paramWorkingKey, byte[] paramArrayOfByte);

	abstract byte[] caculateMac(byte[] paramArrayOfByte);

	/**
	 * Four overloads: the two that return PinInputEvent hand the event back directly, while the
	 * two that return void deliver it to a DeviceEventListener; each pair differs by a trailing
	 * int.
	 */
	abstract PinInputEvent startPininput(String paramString1, int paramInt,
			String paramString2);

	abstract PinInputEvent startPininput(String paramString1, int paramInt1,
			String paramString2, int paramInt2);

	abstract void startPininput(String paramString1, int paramInt,
			String paramString2,
			DeviceEventListener<PinInputEvent> paramDeviceEventListener);

	abstract void startPininput(String paramString1, int paramInt1,
			String paramString2,
			DeviceEventListener<PinInputEvent> paramDeviceEventListener,
			int paramInt2);

	abstract void setParam(int paramInt, byte[] paramArrayOfByte);

	abstract byte[] getParam(int paramInt);

	/**
	 * This is the only method that takes a TransferListener, so it is where the EMV callbacks are
	 * attached for a transfer.
	 */
	abstract void startTransfer(OpenCardType[] paramArrayOfOpenCardType,
			String paramString1, BigDecimal paramBigDecimal, long paramLong,
			TimeUnit paramTimeUnit, CardRule paramCardRule,
			TransferListener paramTransferListener) throws Exception;

	abstract DeviceConnParams getDeviceConnParams();

	abstract DeviceManager.DeviceConnState getDeviceConnState();

	abstract DeviceInfo getDeviceInfo();

	abstract String getCurrentDriverVersion();

	abstract SwipResult swipCard(String paramString, long paramLong,
			TimeUnit paramTimeUnit);

	abstract String get55DataTLV(String paramString1, String paramString2);

	abstract String getCardHolderInfo();

	/**
	 * Overloads differ in result type: without a timeout it yields a String, and with an int
	 * timeout it yields a JSONObject.
	 */
	abstract String GetUserPin(String orderNo, String cardNo) throws Exception;

	abstract String SendAPDU(String sendDateStr);

	/**
	 * getTrackText and inputPlainPwd declare InterruptedException, so callers must handle
	 * interruption of the calling thread.
	 */
	abstract SwipResult getTrackText(int timeout) throws InterruptedException;

	abstract String selectPBOC();

	abstract String inputPlainPwd(String title, final String msg, int minPwdLen, int maxPwdLen,
				   long timeOut) throws InterruptedException;

	abstract String getSubmitTime();

	abstract void getAccountNumber(String msg);

    abstract JSONObject GetUserPin(String orderNo, String cardNo, int timeout) throws Exception;
}
