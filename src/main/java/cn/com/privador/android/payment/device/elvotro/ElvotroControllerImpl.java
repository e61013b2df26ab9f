/*
 * Wraps a card-reader and PIN-pad CommandController behind methods that report through a
 * JSONObject "state": "9000" for success, "9001" for failure, "9002" when the device's
 * Return_Result is 10, and "9003" when readICCard cannot open the IC card. Every method, including
 * the static TransparentOrders and sendAPDU, works through the static cmdctrl, which each
 * constructor call replaces. Swipe and IC reads release the device before issuing their command.
 * The IC path opens the card, builds field 55 data, reads the PSAM number and collects an
 * encrypted PIN; inputDCData later returns tag 91 to the card as an APDU through sendAPDU.
 */
package cn.com.privador.android.payment.device.elvotro;

import android.content.Context;
import android.text.TextUtils;

import cn.com.privador.android.payment.common.util.LogUtil;
import cn.com.privador.android.payment.common.util.TraceLogUtil;
import cn.com.privador.android.payment.device.GetSnAndPnListener;
import cn.com.privador.android.payment.device.elvotro.controller.ElvotroController;
import cn.com.privador.android.payment.device.utils.SecurityUtil;
import cn.com.privador.android.payment.device.utils.ToolUtils;
import cn.com.whty.DovilaSDKLib.DovilaSDKInterface;

import com.elvotro.android.ftf.Util;
import com.elvotro.android.lib.Logger;
import com.elvotro.protol.android.CommandController;
import com.elvotro.protol.android.CommandReturn;
import com.elvotro.protol.android.CommandStateChangedListener;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class ElvotroControllerImpl implements CommandStateChangedListener, ElvotroController {

	/**
	 * Static and overwritten on every getInstance call, even when the instance already exists.
	 */
	static Context mContext;
	/**
	 * Amount bytes handed to Get_PIN by get_Pin.
	 */
	byte[] cash;
	private static ElvotroControllerImpl elvotroControllerImpl;
	static Logger logger = Logger.getInstance(ElvotroControllerImpl.class);
	/**
	 * Static status flag shared by all read methods; each sets it before reading it, except in
	 * swipCard's empty-track branch, where it keeps its previous value.
	 */
	private static boolean SUCCESS = false;

	public static CommandController cmdctrl = null;
	public ElvotroControllerImpl(Context context) {
		
		mContext = context;
		// Registers this object as the state listener; the callbacks below ignore every event, so
		// results come only from the returned CommandReturn.
		cmdctrl = new CommandController(mContext, ElvotroControllerImpl.this);
		init();
	}
	

	/**
	 * Lazily creates one shared instance; later calls only refresh mContext.
	 */
	public static ElvotroControllerImpl getInstance(Context context) {
		mContext = context;
		if (null == elvotroControllerImpl) {
			elvotroControllerImpl = new ElvotroControllerImpl(mContext);
		}
		return elvotroControllerImpl;
	}

	/**
	 * Releasing before Init starts the controller from a released state, whatever the previous
	 * session left behind.
	 */
	public void init() {
		cmdctrl.ReleaseDevice();
		cmdctrl.Init(null);
	}

	public void destroy() {}

	public void setDisplay(String msg,int timer) throws Exception {
			byte[] diaplayMsg = stringToByte(msg, "gb2312");
			cmdctrl.Cmd_Display(diaplayMsg, timer);
	}

	/**
	 * Returns the PSAM number as hex under "sn"; state is "9000" only when the device returned
	 * that number.
	 */
	public JSONObject getPSAMNo() throws JSONException {
		JSONObject o = new JSONObject();
		CommandReturn cmdret = new CommandReturn();
		cmdret = cmdctrl.Get_PsamNo();
		if (null == cmdret) {
			return o.put("state", "9001");
		} else {
			if (null != cmdret.Return_PSAMNo) {
				o.put("sn", Util.BinToHex(cmdret.Return_PSAMNo, 0,
						cmdret.Return_PSAMNo.length));
				SUCCESS = true;
			} else {
				SUCCESS = false;
			}
			if (SUCCESS) {
				o.put("state", "9000");
			} else {
				o.put("state", "9001");
			}
		}
		LogUtil.d("quxiao", ""+cmdret.Return_Result);
		return o;
	}

	/**
	 * Releases the device first, then delivers the same sn/state result to the listener instead of
	 * returning it.
	 */
	public void getSN(GetSnAndPnListener getSnListener) throws Exception {
		JSONObject o = new JSONObject();
		stopCSwiper();
		CommandReturn cmdret = new CommandReturn();
		cmdret = cmdctrl.Get_PsamNo();
		if (null == cmdret) {
			o.put("state", "9001");
		} else {
			if (null != cmdret.Return_PSAMNo) {
				o.put("state", "9000");
				o.put("sn", Util.BinToHex(cmdret.Return_PSAMNo, 0,
						 cmdret.Return_PSAMNo.length));
			} else {
				o.put("state", "9001");
			}
		}
		getSnListener.onGetSnAndPnResult(o);

	}

	public JSONObject getCardNo() throws JSONException {
		JSONObject o = new JSONObject();
		CommandReturn cmdret = new CommandReturn();
		cmdret = cmdctrl.Get_CardNo(600);
		if (null == cmdret) {
			return o.put("state", "9001");
		} else {
			if (null != cmdret.Return_CardNo) {
				SUCCESS = true;
			} else {
				SUCCESS = false;
			}
		}
		LogUtil.d("quxiao", ""+cmdret.Return_Result);
		// Return_Result 10 maps to "9002" before the card number is checked; "9000" also needs
		// Return_Result 0.
		if(("10").equals(""+cmdret.Return_Result)) {
			o.put("state", "9002");
		} else if (SUCCESS && ("0").equals(""+cmdret.Return_Result)) {
			o.put("state", "9000");
		} else {
			o.put("state", "9001");
		}
		return o;
	}
	
	/**
	 * Same as getCardNo, but also returns the card number as hex under "CARD_NO", and "9000"
	 * requires that field to be non-empty.
	 */
	public JSONObject getCardNoCipher() throws JSONException {
		JSONObject o = new JSONObject();
		CommandReturn cmdret = new CommandReturn();
		cmdret = cmdctrl.Get_CardNo(600);
		if (null == cmdret) {
			return o.put("state", "9001");
		} else {
			if (null != cmdret.Return_CardNo) {
				SUCCESS = true;
				o.put("CARD_NO", Util.BinToHex(cmdret.Return_CardNo, 0,
						 cmdret.Return_CardNo.length));
			} else {
				SUCCESS = false;
			}
		}
		LogUtil.d("quxiao", ""+cmdret.Return_Result);
		LogUtil.d("SUCCESS", ""+SUCCESS);
		if(("10").equals(""+cmdret.Return_Result)) {
			o.put("state", "9002");
		} else if (SUCCESS && ("0").equals(""+cmdret.Return_Result) && !TextUtils.isEmpty(o.optString("CARD_NO"))) {
			o.put("state", "9000");
		} else {
			o.put("state", "9001");
		}
		return o;
	}

	/**
	 * Magnetic swipe: the result carries "sn", "mData" (track hex followed by PIN hex) and the
	 * encrypted "cardNo", with "type" "00" on success.
	 */
	public JSONObject swipCard(byte[] random, byte[] cash) throws JSONException {
		cmdctrl.ReleaseDevice();
		String track1 = "";
		String pin = "";
		JSONObject o = new JSONObject();
		CommandReturn cmdret = new CommandReturn();
		LogUtil.d("iteonImpl","elvotro"+"随机数: "+SecurityUtil.hexEncode(random));
		try {			
			// On an exception cmdret stays the empty CommandReturn created above, so the field
			// checks below run and produce "9001".
			cmdret = cmdctrl.Get_ExtCtrlConOperator(1, 1, 1, 1, (byte) 28,
					random, cash, null, 240);
		} catch (Exception e) {
			e.printStackTrace();
			TraceLogUtil.logException(e.toString());
			LogUtil.d("elvotro22","Get_ExtCtrlConOperator Exception");
		}
		if (null == cmdret) {
			return o.put("state", "9001");
		} else {
			if (null == cmdret.Return_PSAMTrack) {
			} else {
				if (null != cmdret.Return_PSAMNo) {
					o.put("sn", Util.BinToHex(cmdret.Return_PSAMNo, 0,
							 cmdret.Return_PSAMNo.length));
					SUCCESS = true;
				} else {
					SUCCESS = false;
				}

				if (null != cmdret.Return_PSAMPIN) {
					pin = Util.BinToHex(cmdret.Return_PSAMPIN, 0,
							 cmdret.Return_PSAMPIN.length);
					SUCCESS = true;
				} else {
					SUCCESS = false;
				}

				if (null != cmdret.Return_PSAMTrack) {
					track1 = Util.BinToHex(cmdret.Return_PSAMTrack, 0, cmdret.Return_PSAMTrack.length);
					// If no PIN block came back, pin stays "", so track "AB12" gives mData "AB12".
					o.put("mData", track1+pin);
					SUCCESS = true;
				} else {
					SUCCESS = false;
				}
				// This is the last assignment of SUCCESS, so the final flag reflects only whether
				// an encrypted card number arrived; the sn and mData checks below cover the other
				// fields.
				if (null != cmdret.Return_ENCCardNo) {
					o.put("cardNo",Util.BinToHex(cmdret.Return_ENCCardNo, 0, cmdret.Return_ENCCardNo.length));
					SUCCESS = true;
				} else {
					SUCCESS = false;
				}

			}

		}
		LogUtil.d("quxiao", ""+cmdret.Return_Result);
		if(("10").equals(""+cmdret.Return_Result)) {
			o.put("state", "9002");
		} else if (SUCCESS && !TextUtils.isEmpty(o.optString("sn")) && !TextUtils.isEmpty(o.optString("mData"))) {
			o.put("state", "9000");
			o.put("type", "00");
		} else {
			o.put("state", "9001");
		}
		return o;

	}

	/**
	 * IC card read: "mData" is the field 55 TLV followed by the PIN block hex, with "type" "01" on
	 * success.
	 */
	public JSONObject readICCard(String submitTime, byte[] random, String cash,
			String transType) throws JSONException {

		cmdctrl.ReleaseDevice();
		LogUtil.d("iteonImpl","elvotro"+"随机数: "+SecurityUtil.hexEncode(random));
		CommandReturn cmdret = new CommandReturn();
		JSONObject o = new JSONObject();
		try {
			// A failed open returns "9003" at once, without building field 55 or asking for a PIN.
			if(openCard() == false ) {
				o.put("state", "9003");
				return o;
			}
			ICCard iccard = new ICCard();
			String tag55 = iccard.get55DataTLV(submitTime,
					ToolUtils.amountFormat(cash), transType);
			LogUtil.d("cardUtils", "55域:" + tag55);
			String enPin = null;
			String sn = null;

			if (TextUtils.isEmpty(tag55)) {
				o.put("state", "9001");
			} else {
				// If the PSAM read returns null or no number, the exception here is caught below
				// and the state becomes "9001".
				cmdret = cmdctrl.Get_PsamNo();
				sn = Util.BinToHex(cmdret.Return_PSAMNo, 0,
						cmdret.Return_PSAMNo.length);
				cmdret = cmdctrl.Get_PIN(0, 0x01, cash.getBytes(), random,
						null, 240);
				if (null != cmdret && null != cmdret.Return_PSAMPIN) {
					enPin = Util.BinToHex(cmdret.Return_PSAMPIN, 0,
							cmdret.Return_PSAMPIN.length);
					o.put("state", "9000");
					o.put("mData", tag55 + enPin);
					o.put("type", "01");
					o.put("sn", sn);
					LogUtil.d("cardUtils", "enPin:" + enPin);
					LogUtil.d("cardUtils",
							"IC卡读卡数据:" + o.optString("mData"));
				} else {
					o.put("state", "9001");
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			TraceLogUtil.logException(e.toString());
			o.put("state", "9001");
		}

		return o;
	}

	/**
	 * Any state other than "9001" counts as opened; TransparentOrders only yields "9000" or
	 * "9001".
	 */
	public boolean openCard() throws JSONException {
		boolean flag = false;
		JSONObject o = new JSONObject();
		o = ElvotroControllerImpl.TransparentOrders(1, 1, SecurityUtil.hexDecode("0131"), 30*1000);
		if ("9001".equals(o.optString("state"))) {
			flag = false;
		} else {
			flag = true;
		}
		return flag;
	}

	/**
	 * Sends raw bytes through the device. Success needs a non-null return with Return_Order above
	 * 0; the reply data is then returned as hex in "Result", and Return_Order as "ResultNumber".
	 */
	public static JSONObject TransparentOrders(int mode,int Ordersindex,byte[] orders,int timer) throws JSONException {
		JSONObject o = new JSONObject();
		CommandReturn cmdretOrder = new CommandReturn();

		LogUtil.d("ICCard","透传指令..");
		LogUtil.d("ICCard","mode: " + mode);
		LogUtil.d("ICCard","Ordersindex: " + Ordersindex);
		LogUtil.d("ICCard","orders: " + SecurityUtil.hexEncode(orders));
		LogUtil.d("ICCard","timer: " + timer);
		cmdretOrder = cmdctrl.Get_ThroughOrders(mode, Ordersindex, orders, timer);
		if (null != cmdretOrder && cmdretOrder.Return_Order>0) {
			LogUtil.e("TransparentOrders()", "透传指令数据通信成功");
			o.put("state", "9000");
			o.put("Result", Util.BinToHex(cmdretOrder.Return_ThroughDate, 0,cmdretOrder.Return_ThroughDate.length));
			o.put("ResultNumber", cmdretOrder.Return_Order);
		} else {
			LogUtil.e("TransparentOrders()", "透传指令数据通信异常");
			o.put("state", "9001");
		}
		return o;
	}
	
	public static String sendAPDU(String apdu)
	{
		JSONObject jobj;
		String s = null;
		// Prefixes the APDU with its byte count, half the hex length; an 8-character APDU gets a
		// prefix built from 4.
		String orders = SecurityUtil.Int2HexStr((apdu.length()/2), 2)+apdu;
		LogUtil.e("orders", orders+"");
			try {
				jobj = TransparentOrders(0x01,0x01,SecurityUtil.hexDecode(orders),30*1000);
				LogUtil.e("jobj", ""+jobj.toString());
				
				s = jobj.optString("state");
				
				if(("9000").equals(s))
				{
					String rsp = jobj.optString("Result");
					// The reply's first byte is its length: Result "029000AB" gives length 2, so s
					// becomes "9000". When the state is not "9000", s keeps the state string
					// itself; on a JSONException it is null.
					s = rsp.substring(2,2+Integer.parseInt(rsp.substring(0, 2), 16)*2);
				}
			} catch (JSONException e) {
				s = null;
				e.printStackTrace();
			}
			return s;
		
	}
	
	/**
	 * Returns true only when Set_PtrData returns a result with Return_Result 0; exceptions are
	 * printed and give false.
	 */
	public boolean setPrint(int num,String[] str){
		CommandReturn cmdret;
		boolean flag = false;
		try {
			cmdret = new CommandReturn();			
			cmdret = cmdctrl.Set_PtrData(num, str,60);
			
			if(cmdret != null && cmdret.Return_Result == 0)
			{
				flag = true;
				LogUtil.d("CardsUtils","Return_Result: "+ cmdret.Return_Result);
			}else{
				
				LogUtil.d("CardsUtils","Return_Result: "+ cmdret.Return_Result);
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}
	/**
	 * Requests a PIN with a fixed three-byte random and the cash field; true only when a PIN block
	 * is returned.
	 */
	public boolean get_Pin()
	{
		CommandReturn cmdret = new CommandReturn();
		
		byte[] random = new byte[]{0x01,0x02,0x03};
		
		cmdret = cmdctrl.Get_PIN(0, 0x01, cash, random, null, 30);
		if (null == cmdret) {
		} else 
		{
			if (null != cmdret.Return_PSAMPIN) {
				return true;
			}else{
				return false;
			}
		}
		return false;
	}
	
	/**
	 * A null or blank string yields an empty array; an unsupported charset yields null.
	 */
	public static  byte[] stringToByte(String str,String charEncode){
		try {
			byte[] destObj = null;
			if (null == str || str.trim().equals("")) {
				destObj = new byte[0];	
			} else {
				destObj = str.getBytes(charEncode);
			}
			return destObj;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}	

	/**
	 * Device errors are printed and swallowed, so callers such as getSN continue regardless.
	 */
	public  void stopCSwiper() {
		try {
			cmdctrl.ReleaseDevice();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public  void reset() {
		try {
			cmdctrl.comm_reset();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public  void exit() {
		try {
			cmdctrl.Get_CommExit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the PSAM number as a BCD string, or null when the device returns nothing or no
	 * number.
	 */
	public String checkEquipment() {
		CommandReturn cmdret = new CommandReturn();
		DovilaSDKInterface.handleHeadSet(mContext, false);
		cmdctrl.ReleaseDevice();
		cmdret = cmdctrl.Get_PsamNo();
		if (null == cmdret) {
			return null;
		} else {
			if (null == cmdret.Return_PSAMNo) {
				return null;
			} else {
				return Util.BcdToString(cmdret.Return_PSAMNo);
			}
		}
	}
		/***********************************************************************************************
	 * 名称: inputDCData 功能: 把银联返回的DCData灌入至IC，二次认证 参数: responseCode / DCData
	 ***********************************************************************************************/
		public void inputDCData(String outDcData, String responseCode) throws JSONException {
			LogUtil.e("CardUtils", "responseCode: " + responseCode);
			LogUtil.e("CardUtils", "DcData: " + outDcData);
			String inputDcData = null;
			if (TextUtils.isEmpty(responseCode) || TextUtils.isEmpty(outDcData)
					|| !"00".equals(responseCode)) {
				// An empty response code, empty DCData, or any code other than "00" sends tag 91
				// with an all-zero 10-byte value.
				inputDcData = "910A00000000000000000000";
			} else {
				// 取出outDcData中的TAG 91，并按照要求格式赋值给inputDcData
				// 如果DcData中没有TAG 91，则直接将inputDcData赋默认值"910A00000000000000000000"
				if (null == ToolUtils.getTLV(outDcData, "91")) {
					LogUtil.d("supperUtils", "银联返回DCData中未找到TAG 91");
					inputDcData = "910A00000000000000000000";
				} else {
					// Tag 91 with its value, wherever it stands in outDcData.
					inputDcData = "910A" + ToolUtils.getTLV(outDcData, "91");
				}
			}

			LogUtil.e("CardUtils", "inputDcData: " + inputDcData);
			try {
				// Drops the 4-character "910A" tag header and prefixes "008200000a" before
				// sending; the result is only logged, and any exception is printed.
				String ResultRES = sendAPDU("008200000a"+inputDcData.substring(4));
				LogUtil.e("CardUtils", "DCData returnCode: " + ResultRES);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}

	/**
	 * These state callbacks are all empty; every result is taken from the synchronous
	 * CommandReturn values above.
	 */
	@Override
	public void OnConnectErr() {
		
	}
	@Override
    public void onGetKsn(String arg0) {
    }

	@Override
	public void OnDevicePresent() {
		
	}

	@Override
	public void OnPrinting() {
		
	}

	@Override
	public void OnDevicePlug() {
		
	}

	@Override
	public void OnDeviceUnPlug() {
		
	}

	@Override
	public void OnKeyError() {
		
	}

	@Override
	public void onGetCardNo(String arg0) {
		
	}

	@Override
	public void OnTimeout() {
		
	}

	@Override
	public void OnCheckCRCErr() {
		
	}

	@Override
	public void OnNoAck() {
		
	}

	@Override
	public void OnWaitingOper() {
		
	}

	@Override
	public void OnWaitingcard() {
		
	}

	@Override
	public void OnWaitingPin() {
		
	}

	@Override
	public void OnDeviceUnPresent() {
		
	}


}
