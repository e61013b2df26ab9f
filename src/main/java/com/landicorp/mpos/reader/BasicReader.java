/*
 * Drives a card reader through a request-and-reply exchange. Each command method stores its
 * callback in a listener field, writes a command id into mCommandId, builds a BasicRequestPacket
 * and hands it to dispatchRequest. The packet holds CLA, INS, P1, P2, data and Le bytes, and the
 * data is usually a BER-TLV list. Replies arrive in onDataReceived, which checks the two status
 * bytes and then picks a branch by mCommandId to decode TLV data and call the matching success
 * method. Transport failures, timeouts, malformed data and non-9000 status words go to
 * notifyError, which uses the same id to find the listener's onError. Because mCommandId is a
 * single field, a reply is matched to the command started last, so callers must wait for one
 * callback before starting the next command.
 */
package com.landicorp.mpos.reader;

import android.util.Log;

import com.landicorp.liu.comm.api.DownloadCallback;
import com.landicorp.mpos.reader.model.BasicRequestPacket;
import com.landicorp.mpos.reader.model.BasicResponsePacket;
import com.landicorp.mpos.reader.model.DOLType;
import com.landicorp.mpos.reader.model.LoadKeyParameter;
import com.landicorp.mpos.reader.model.MPocCalculateMacDataIn;
import com.landicorp.mpos.reader.model.MPosAID;
import com.landicorp.mpos.reader.model.MPosAddPublicKeyParameter;
import com.landicorp.mpos.reader.model.MPosCandidateAID;
import com.landicorp.mpos.reader.model.MPosCapability;
import com.landicorp.mpos.reader.model.MPosCardHolderValidResult;
import com.landicorp.mpos.reader.model.MPosDeleteAIDParameter;
import com.landicorp.mpos.reader.model.MPosDeletePublicKeyParameter;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosEMVCompleteResult;
import com.landicorp.mpos.reader.model.MPosEMVContinueTradeResult;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.landicorp.mpos.reader.model.MPosEMVStartParameter;
import com.landicorp.mpos.reader.model.MPosInputPinDataIn;
import com.landicorp.mpos.reader.model.MPosKeyBoardData;
import com.landicorp.mpos.reader.model.MPosPBOCOnlineData;
import com.landicorp.mpos.reader.model.MPosPrintLine;
import com.landicorp.mpos.reader.model.MPosQPBOCStartTradeParameter;
import com.landicorp.mpos.reader.model.MPosQpbocReadFlowResult;
import com.landicorp.mpos.reader.model.MPosResultCode;
import com.landicorp.mpos.reader.model.MPosScreenLine;
import com.landicorp.mpos.reader.model.MPosSelectApplicationResult;
import com.landicorp.mpos.reader.model.MPosTerminalInfo;
import com.landicorp.mpos.reader.model.MPosTrackParameter;
import com.landicorp.mpos.reader.model.PANParameter;
import com.landicorp.mpos.reader.model.UserData;
import com.landicorp.mpos.util.BERTLV;
import com.landicorp.mpos.util.ByteUtils;
import com.landicorp.mpos.util.StringUtil;
import com.landicorp.mpos.util.TlvUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * 
 * 类功能描述: MPOS读卡器类
 *
 */
public final class BasicReader extends AbstractDeviceReader {
	private static final String VERSION = "1.1.0";
	private static String getVersion(){
		return VERSION;
	}
	//调试LOG
	private final static String LOG_TAG = "BasicReader";
	/**
	 * Manufacturer code expected in device info replies. getDeviceInfo sets it to 0x08 before each
	 * request, and the reply handler compares the single FF1C byte against it. It is static, so
	 * every BasicReader object in the process shares one value.
	 */
	private static byte manufacturerCode;
	/**
	 * Character set name handed out by getCharset. It starts as GBK and changes only through
	 * setCharset, and being static it holds for the whole process rather than per reader.
	 */
	private static String charset = "GBK";
	/**
	 * 设置字符集
	 * @param charset
	 */
	private static void setCharset(String charset) {
		BasicReader.charset = charset;
	}
	/**
	 * 获取字符集
	 * @return
	 */
	public static String getCharset() {
		return charset;
	}
	/**
	 * Builder for the packets that are not assembled inline in this class: screen and menu lines,
	 * transaction flags, display messages, LED state, print lines and the offline-flow parameter
	 * packets. It is created once per reader and is public.
	 */
	public ReaderCommands commandFactory = new ReaderCommands();
	/**
	 * Id of the command whose reply or error is expected next. Each request method writes it
	 * before dispatching, and onDataReceived, dispatchResponse and notifyError read it to choose a
	 * listener. If a second command starts before the first one answers, the first reply is
	 * decoded by the second command's branch.
	 */
	private long mCommandId;

	/**
	 * Lazily created shared reader. It is public and writable, so other code can replace or clear
	 * it without going through getInstance.
	 */
	public static BasicReader instance;
	/**
	 * get singleton/singular reader object
	 * @return BasicReader instance
	 */
	public static synchronized BasicReader getInstance() {
		// The method is synchronized on the class, so two threads cannot both see null here and
		// create two readers.
		if (instance == null) {
			try {
				instance = new BasicReader();
			} catch (Exception e) {
				// If construction throws, the field stays null and null is returned. The next call
				// tries to construct the reader again, so callers must check the result for null.
				instance = null;
			}
		}
		return instance;
	}



	// ----------------------
	public static final long COMMAND_RESET_DEVICE = 0xFF00000000L;
	public static final long COMMAND_DEVICE_CAPABILITY = 0xFF00020000L;
	public static final long COMMAND_DATE_TIME = 0xFF00030000L;
	public static final long COMMAND_SET_DATE_TIME = 0xFF00030100L;
	public static final long COMMAND_DEVICE_INFO = 0xFF00040000L;
	/**
	 * This id differs from COMMAND_DEVICE_INFO only in its last byte. setTerminalInfo sends the
	 * header FF 00 05 00, the same bytes setUserData sends, so this id is what keeps the two
	 * replies apart.
	 */
	public static final long COMMAND_SET_TERMINAL_INFO = 0xFF00040001L;
	public static final long COMMAND_TEST_COMM_LINK = 0xFF00060000L;

	public static final long COMMAND_CHECK_IC_CARD_ON = 0xFF01000000L;
	public static final long COMMAND_WAITING_CARD = 0xFF01010000L;
	public static final long COMMAND_WAITING_CARD_UNPLUG = 0xFF01020000L;
	public static final long COMMAND_POWER_UP_IC_CARD = 0xFF02010000L;
	public static final long COMMAND_POWER_DOWN_IC_CARD = 0xFF02000000L;
	public static final long COMMAND_SEND_APDU = 0xFF03010000L;

	public static final long COMMAND_CLEAR_SCREEN_BACKLIGHT_OFF = 0xFF04000000L;
	public static final long COMMAND_SET_BACKLIGHT_LEVEL = 0xFF04000100L;
	public static final long COMMAND_BACKLIGHT_OFF = 0xFF04000200L;
	public static final long COMMAND_BACKLIGHT_ON = 0xFF04000300L;
	public static final long COMMAND_CLEAR_SCREEN = 0xFF04000400L;
	public static final long COMMAND_DISPLAY_LINES = 0xFF05000000L;
	public static final long COMMAND_DISPLAY_LINES_ALT = 0xFF05000200L;

	public static final long COMMAND_KEYBOARD = 0xFF09000000L;

	public static final long COMMAND_SET_USER_DATA = 0xFF00050000L;
	public static final long COMMAND_GET_USER_DATA = 0xFF00050100L;

	public static final long COMMAND_BEEP = 0xFF0A000000L;
	public static final long COMMAND_LIGHT_ON = 0xFF0A010000L;
	/**
	 * LIGHT_ON and LIGHT_OFF share their high bytes and differ in the low byte. Both packets come
	 * from commandFactory.setLedState, so the id alone decides which listener a reply reaches.
	 */
	public static final long COMMAND_LIGHT_OFF = 0xFF0A010001L;
	public static final long COMMAND_DEVICE_ELECTRICITY = 0xFF0A020000L;

	/**
	 * Print ids A, B, C and E have empty branches in the reply and error chains. D is the id that
	 * print and printInternal set, and it is the one that reaches printListener.
	 */
	public static final long COMMAND_RESERVED_PRINT_A = 0xFF0B000000L;
	public static final long COMMAND_RESERVED_PRINT_B = 0xFF0B010000L;
	public static final long COMMAND_RESERVED_PRINT_C = 0xFF0B020000L;
	public static final long COMMAND_RESERVED_PRINT_D = 0xFF0B030000L;
	public static final long COMMAND_RESERVED_PRINT_E = 0xFF0B040000L;

	public static final long COMMAND_WRITE_REVERSAL = 0xFF0F010000L;
	public static final long COMMAND_READ_REVERSAL = 0xFF0F000000L;
	public static final long COMMAND_CLEAR_REVERSAL = 0xFF0F020000L;

	public static final long COMMAND_ADD_AID = 0xFF81000000L;
	public static final long COMMAND_CLEAR_AIDS = 0xFF81010000L;
	public static final long COMMAND_DELETE_AID = 0xFF81090000L;
	public static final long COMMAND_ADD_PUBLIC_KEY = 0xFF81020000L;
	public static final long COMMAND_DELETE_PUBLIC_KEY = 0xFF81030000L;
	public static final long COMMAND_CLEAR_PUBLIC_KEYS = 0xFF81040000L;
	public static final long COMMAND_SET_TLV = 0xFF81050000L;
	public static final long COMMAND_CONFIG_DOL_UNUSED = 0xFF81060000L;
	public static final long COMMAND_CONFIG_DOL = 0xFF81070000L;
	public static final long COMMAND_GET_DOL_DATA = 0xFF81080000L;

	public static final long COMMAND_START_EMV_TRADE = 0xFF81100000L;
	public static final long COMMAND_FINAL_SELECT = 0xFF81110000L;
	public static final long COMMAND_EMV_PROCESS = 0xFF81120000L;
	public static final long COMMAND_EMV_CONTINUE_TRADE = 0xFF81130000L;
	public static final long COMMAND_EMV_COMPLETE = 0xFF81140000L;
	public static final long COMMAND_EMV_STOP = 0xFF81150000L;

	public static final long COMMAND_LOAD_TRACK_KEY = 0xFF8A010100L;
	public static final long COMMAND_LOAD_PIN_KEY = 0xFF8A010200L;
	public static final long COMMAND_LOAD_MAC_KEY = 0xFF8A010300L;
	/**
	 * loadSessionKey sends the same header as loadMacKey, FF 8A 01 03. The trailing 01 in this id
	 * is the only thing that routes its reply to loadSessionKeyListener instead of
	 * loadMacKeyListener.
	 */
	public static final long COMMAND_LOAD_SESSION_KEY = 0xFF8A010301L;
	public static final long COMMAND_CALC_MAC = 0xFF8A020000L;
	public static final long COMMAND_INPUT_PIN = 0xFF8A030000L;
	public static final long COMMAND_TRACK_DATA_CIPHER = 0xFF8A040100L;
	/**
	 * Set by the private getTrackDataCipher overload, which sends INS 8A with P1 07. Its reply is
	 * decoded by dispatchCipherTrackData, just like COMMAND_TRACK_DATA_CIPHER.
	 */
	public static final long COMMAND_TRACK_DATA_CIPHER_ALT = 0xFF8A070000L;
	public static final long COMMAND_TRACK_DATA_PLAIN = 0xFF8A040000L;
	public static final long COMMAND_PAN_CIPHER = 0xFF8A050100L;
	public static final long COMMAND_PAN = 0xFF8A050000L;

	public static final long COMMAND_LOAD_X509_CRT = 0xFF8C000000L;
	public static final long COMMAND_RESERVED_X509 = 0xFF8C000100L;
	public static final long COMMAND_REQUEST_RSA_PIN = 0xFF8C010000L;

	public static final long COMMAND_QUERY_KEY_INFO = 0xFF8B000000L;
	public static final long COMMAND_ACQUIRE_TERMINAL_AUTHEN = 0xFF8B010000L;
	public static final long COMMAND_DISPATCH_SERVER_AUTHEN = 0xFF8B020000L;
	public static final long COMMAND_ACQUIRE_KEY_LOAD_REQUEST = 0xFF8B030000L;
	public static final long COMMAND_UPDATE_MASTER_KEY = 0xFF8B040000L;
	/**
	 * The bytes FF 8A 01 EF match the header that loadMasterKey sends.
	 */
	public static final long COMMAND_LOAD_MASTER_KEY = 0xFF8A01EF00L;
	
	
	/**
	 * The offline-flow packets come from commandFactory.setParameterByte, using the P1 bytes seen
	 * in these ids: 0x20 starts a QPBOC trade, 0x21 reads a record, 0x22 deletes one, 0x23 counts
	 * and 0x24 deletes all.
	 */
	public static final long COMMAND_QPBOC_START = 0xFF81200000L;
	public static final long COMMAND_READ_OFFLINE_FLOW = 0xFF81210000L;
	public static final long COMMAND_GET_OFFLINE_FLOW_NUM = 0xFF81230000L;
	public static final long COMMAND_DELETE_ALL_OFFLINE_FLOW = 0xFF81240000L;
	public static final long COMMAND_DELETE_OFFLINE_FLOW = 0xFF81220000L;
	
	
	public static final long COMMAND_RESERVED_NEG_ONE = 0xFFFFFFFFFFFFFFFFL;
	/**
	 * This id is set by enterFirmwareUpdateMode, which sends a fixed raw frame through sendBytes
	 * instead of a BasicRequestPacket. The value only has to stay distinct from the other ids.
	 */
	public static final long COMMAND_ENTER_FIRMWARE_UPDATE_MODE = 0xFFFFFFFFFFFFFF01L;
	public static final long COMMAND_RESERVED_A = 0xFE01000000L;
	public static final long COMMAND_RESERVED_B = 0xFE00000000L;
	
	/**
	 * Six-byte ids. Their leading bytes FF 8C 02 00 and FF 8C 02 01 match the headers of
	 * createKeyPair and the TLV overload of updateMasterKey.
	 */
	public static final long COMMAND_CREATE_KEY_PAIR = 0xFF8C02000000L;
	public static final long COMMAND_UPDATE_MASTER_KEY_ALT = 0xFF8C02010000L;
	
	
	public static final long COMMAND_RESERVED_C = 0xFF8109000000L;
	public static final long COMMAND_GET_CIPHER_DATA = 0xFF8A06000000L;	
	/**
	 * The leading bytes FF 09 02 match the CLA, INS and P1 of waitForInputData. Its P2 is the
	 * caller's keyValue, so it cannot be part of a fixed id.
	 */
	public static final long COMMAND_WAIT_FOR_INPUT_DATA = 0xFF0902000000L;

	/*
	 * 复位设备
	 */
	private synchronized void resetDevice(BasicReaderListeners.ResetDeviceListener listener) {
		// Every request method follows this order: store the listener, set mCommandId, then build
		// and dispatch. The synchronized modifier only serializes building and sending. It does
		// not hold off a new command until the previous reply arrives, and replies are routed by
		// whatever id is set when they come in.
		resetDeviceListener = listener;
		mCommandId = COMMAND_RESET_DEVICE;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x00);
			req.setP1((byte) 0x00);
			req.setP2((byte) 0x00);
			req.setData(null);
			req.setLe((byte) 0x00);
			// Header FF 00 00 00 with no data. A 9000 reply is the whole result.
			dispatchRequest(req);
		} catch (Exception e) {
			// Exceptions while building or dispatching are only printed. No listener callback
			// follows, so a caller waiting on this command hears nothing. The same pattern repeats
			// in most request methods below.
			e.printStackTrace();
		}
	}

	/**
	 * 获取设备能力
	 * @param listener - 获取设备能力回调接口
	 */
	public final synchronized void getDeviceCapability(BasicReaderListeners.GetDeviceCapabilityListener listener) {
		// The reply is decoded by dispatchDeviceCapability, which needs tag FF2F in the reply
		// data.
		getDeviceCapabilityListener = listener;
		mCommandId = COMMAND_DEVICE_CAPABILITY;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x00);
			req.setP1((byte) 0x02);
			req.setP2((byte) 0x00);
			req.setData(null);
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses the reply TLVs and builds an MPosCapability from the FF2F value. A missing FF2F is
	 * reported as error 19 through notifyError. With no listener set, the data is not parsed at
	 * all.
	 */
	private void dispatchDeviceCapability(byte[] data) {
		if (getDeviceCapabilityListener != null) {
			Hashtable<String, BERTLV> nodeList = TlvUtils.parseTLV(data);
			// Tag keys are upper-case hex strings. Calling toUpperCase on a literal that is
			// already upper case leaves it unchanged.
			BERTLV node = nodeList.get("FF2F".toUpperCase());
			if (node == null) {
				notifyError(19);
				return;
			}
			MPosCapability mPosCapability = new MPosCapability(node.getValueBytes());
			getDeviceCapabilityListener.onGetDeviceCapabilitySucc(mPosCapability);
		}
	}

	// 检查键盘输入
	private synchronized void getDeviceKeyBoard(List<String> menuString, BasicReaderListeners.GetDeviceKeyBoardListener listener, int waitingTimeSecond) {
		// The menu lines and wait time go to commandFactory.showScreenLines, and the same wait
		// time is also the dispatch timeout. The reply's first data byte is later read as confirm,
		// cancel or timeout.
		this.getDeviceKeyBoardListener = listener;
		mCommandId = COMMAND_KEYBOARD;
		try {
			BasicRequestPacket req = commandFactory.showScreenLines(menuString, waitingTimeSecond);
			dispatchRequest(req, waitingTimeSecond);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//设置用户数据
	private synchronized void setUserData(UserData userData, BasicReaderListeners.SetUserDataListener listener, int waitingTimeSecond) {
		// Builds a TLV list holding the one-byte FF06 timeout and one tag per non-null UserData
		// field. Null fields are left out rather than sent empty, so the device receives only the
		// fields being changed.
		this.setUserDataListener = listener;
		mCommandId = COMMAND_SET_USER_DATA;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x00);
			req.setP1((byte) 0x05);
			req.setP2((byte) 0x00);
			req.setLe((byte) 0x00);
			ArrayList<BERTLV> list = new ArrayList<BERTLV>();
			// Only the low byte of waitingTimeSecond is kept, so 60 stays 0x3C, 300 becomes 44
			// (300 - 256) and 256 becomes 0.
			byte[] timeout = { (byte) (waitingTimeSecond & 0xFF) };
			list.add(new BERTLV("FF06", timeout));
			if (userData.getBatchNo() != null) {
				list.add(new BERTLV("FF2D", userData.getBatchNo().getBytes("US-ASCII")));
			}
			if (userData.getTraceNo() != null) {
				list.add(new BERTLV("FF02", userData.getTraceNo().getBytes("US-ASCII")));
			}
			if (userData.getMerchantName() != null) {
				// The merchant name is encoded as GB2312, while the batch, trace, merchant number
				// and terminal number are US-ASCII. A failing encoding throws inside the try, so
				// nothing is sent.
				list.add(new BERTLV("FF52", userData.getMerchantName().getBytes("GB2312")));
			}
			if (userData.getMerchantNo() != null) {
				list.add(new BERTLV("FF51", userData.getMerchantNo().getBytes("US-ASCII")));
			}
			if (userData.getTaximeterData() != null) {
				// Taximeter data is already raw bytes and goes in unchanged under DF01.
				list.add(new BERTLV("DF01", userData.getTaximeterData()));
			}
			if (userData.getTerminalNo() != null) {
				list.add(new BERTLV("FF53", userData.getTerminalNo().getBytes("US-ASCII")));
			}
			// makeTlvHex joins the entries in list order, so FF06 always comes first.
			req.setData(TlvUtils.makeTlvHex(list));
			dispatchRequest(req, waitingTimeSecond);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//获取用户数据
	private synchronized void getUserData(int pos, BasicReaderListeners.GetUserDataListener listener, int waitingTimeSecond) {
		// The position index and wait time go to commandFactory.setTransactionFlags. The reply
		// handler joins the batch number and trace number into one string for this listener.
		this.getUserDataListener = listener;
		mCommandId = COMMAND_GET_USER_DATA;
		try {
			BasicRequestPacket req = commandFactory.setTransactionFlags(pos, waitingTimeSecond);
			dispatchRequest(req, waitingTimeSecond);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//获取的士数据
	private synchronized void getTaximeterData(BasicReaderListeners.GetTaximeterDataListener listener, int waitingTimeSecond){
		// Uses the same builder and command id as getUserData, with a fixed position of 99. The
		// reply therefore goes through the COMMAND_GET_USER_DATA branch, which gives
		// getTaximeterDataListener a full UserData and then also calls getUserDataListener.
		this.getTaximeterDataListener = listener;
		mCommandId = COMMAND_GET_USER_DATA;
		try {
			BasicRequestPacket req = commandFactory.setTransactionFlags(99, waitingTimeSecond);
			dispatchRequest(req, waitingTimeSecond);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取日期时间
	 * @param -回调接口
	 */
	public final synchronized void getDateTime(BasicReaderListeners.GetDateTimeListener listener) {
		// The reply bytes are read as a US-ASCII string and passed on unparsed, so the format is
		// whatever the device returns.
		this.getDateTimeListener = listener;
		mCommandId = COMMAND_DATE_TIME;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x00);
			req.setP1((byte) 0x03);
			req.setP2((byte) 0x00);
			req.setData(null);
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * newDateTime.getBytes() uses the platform default charset, and the string is sent as is with
	 * no format check. A null string throws inside the try, so no request goes out and no callback
	 * follows.
	 */
	private synchronized void setDateTime(String newDateTime, BasicReaderListeners.SetDateTimeListener listener) {
		this.setDateTimeListener = listener;
		mCommandId = COMMAND_SET_DATE_TIME;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x00);
			req.setP1((byte) 0x03);
			req.setP2((byte) 0x01);
			req.setData(newDateTime.getBytes());
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取设备信息
	 * @param -回调接口
	 */
	public final synchronized void getDeviceInfo(BasicReaderListeners.GetDeviceInfoListener listener) {
		getDeviceInfoListener = listener;
		// The expected manufacturer code is set to 0x08 on every call, before the request. The
		// reply handler compares the FF1C byte against it.
		manufacturerCode = (byte) 0x08;
		mCommandId = COMMAND_DEVICE_INFO;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x00);
			req.setP1((byte) 0x04);
			req.setP2((byte) 0x00);
			req.setData(null);
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the terminal info TLVs under header FF 00 05 00, the same header setUserData uses.
	 * Only COMMAND_SET_TERMINAL_INFO tells the two replies apart.
	 */
	private synchronized void setTerminalInfo(MPosTerminalInfo mPosTerminalInfo, BasicReaderListeners.SetTerminalInfoListener listener) {
		setTerminalInfoListener = listener;
		mCommandId = COMMAND_SET_TERMINAL_INFO;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x00);
			req.setP1((byte) 0x05);
			req.setP2((byte) 0x00);
			req.setData(TlvUtils.makeTlvHex(mPosTerminalInfo.toTLVs()));
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized void testCommunicationLink(BasicReaderListeners.TestCommunicationLinkListener listener) {
		// Header FF 00 06 00 with no data. The device only has to answer 9000, which makes this a
		// round-trip check of the link.
		testCommunicationLinkListener = listener;
		mCommandId = COMMAND_TEST_COMM_LINK;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x00);
			req.setP1((byte) 0x06);
			req.setP2((byte) 0x00);
			req.setData(null);
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized void checkICCardOn(BasicReaderListeners.CheckICCardOnListener listener) {
		// A 9000 reply reports true. notifyError turns any error for this id into
		// onCheckICCardOnSucc(false) instead of onError, so status words other than 9000 read as
		// no card present.
		checkICCardOnListener = listener;
		mCommandId = COMMAND_CHECK_IC_CARD_ON;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x01);
			req.setP1((byte) 0x00);
			req.setP2((byte) 0x00);
			req.setData(null);
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//　等待刷卡或插卡
	public final synchronized void waitCard(BasicReaderListeners.WaitCardType waitCardType, String amount, String message, int waitingTimeSecond, BasicReaderListeners.WaitingCardListener listener) {
		// Builds FF06 (a one-byte timeout), 9F02 (the amount), an optional FF15 prompt line and
		// FF4E (the card type bitmap). The reply names the kind of card that was presented.
		waitingCardListener = listener;
		mCommandId = COMMAND_WAITING_CARD;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x01);
			req.setP1((byte) 0x01);
			req.setP2((byte) 0x00);
			ArrayList<BERTLV> list = new ArrayList<BERTLV>();
			// Only the low byte is sent, so a wait of 90 seconds goes out as 0x5A and 300 seconds
			// as 0x2C.
			byte[] timeout = { (byte) (waitingTimeSecond & 0xFF) };
			list.add(new BERTLV("FF06", timeout));
			// amount is given as a hex-digit string and converted by StringUtil.hexStringToBytes,
			// so the caller supplies the digits in the form the device expects.
			list.add(new BERTLV("9F02", StringUtil.hexStringToBytes(amount)));
			if (message != null) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				stream.write(new MPosScreenLine(1, MPosScreenLine.AlignPosition.MID, message).toBytesArray());
				list.add(new BERTLV("FF15", stream.toByteArray()));
			}
			// Bitmap bits are 0x01 magnetic, 0x02 IC and 0x04 contactless. The combined types OR
			// them: 0x01|0x02 = 0x03 and 0x01|0x02|0x04 = 0x07. The 0xFF start value is
			// overwritten before each add, and a type that matches no branch sends no FF4E tag at
			// all.
			byte[] cardTypeBitmap = { (byte) 0xFF };
			if (waitCardType == BasicReaderListeners.WaitCardType.MAGNETIC_CARD) {
				cardTypeBitmap[0] = 0x01;
				list.add(new BERTLV("FF4E", cardTypeBitmap));
			} else if (waitCardType == BasicReaderListeners.WaitCardType.IC_CARD) {
				cardTypeBitmap[0] = 0x02;
				list.add(new BERTLV("FF4E", cardTypeBitmap));
			} else if (waitCardType == BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD) {
				cardTypeBitmap[0] = 0x03;
				list.add(new BERTLV("FF4E", cardTypeBitmap));
			} else if (waitCardType == BasicReaderListeners.WaitCardType.RF_CARD) {
				cardTypeBitmap[0] = 0x04;
				list.add(new BERTLV("FF4E", cardTypeBitmap));
			} else if (waitCardType == BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD_RFCARD) {
				cardTypeBitmap[0] = 0x07;
				list.add(new BERTLV("FF4E", cardTypeBitmap));
			}
			req.setData(TlvUtils.makeTlvHex(list));
			req.setLe((byte) 0x00);
			// The dispatch timeout is a fixed 60000, independent of waitingTimeSecond, which
			// reaches the device only through FF06.
			dispatchRequest(req, 60000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//　等待卡移除
	private synchronized void waitCardUnplug(int waitingTimeSecond, BasicReaderListeners.WaitingCardUnplugListener listener) {
		waitingCardUnplugListener = listener;
		// Waits until the inserted card is removed. A 9000 reply is the success signal.
		mCommandId = COMMAND_WAITING_CARD_UNPLUG;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x01);
			req.setP1((byte) 0x02);
			req.setP2((byte) 0x00);
			// Unlike waitCard, the FF06 value here is two bytes with the low byte first, so 300
			// seconds gives 0x2C 0x01 and 30 gives 0x1E 0x00.
			byte[] timeout = { (byte) (waitingTimeSecond & 0xFF), (byte) (waitingTimeSecond >> 8 & 0xFF) };
			// The single TLV is encoded directly with toBERTLVByteArray instead of going through a
			// list and makeTlvHex.
			req.setData(new BERTLV("FF06", timeout).toBERTLVByteArray());
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//　IC卡上电
	public final synchronized void powerUpICCard(BasicReaderListeners.PowerUpICCardListener listener) {
		powerUpICCardListener = listener;
		// Header FF 02 01 00 powers the card up, and powerDownICCard uses P1 00. The success
		// callback takes no arguments, so no reply data is passed on.
		mCommandId = COMMAND_POWER_UP_IC_CARD;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x02);
			req.setP1((byte) 0x01);
			req.setP2((byte) 0x00);
			req.setData(null);
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//　IC卡下电动作
	public final synchronized void powerDownICCard(BasicReaderListeners.PowerDownICCardListener listener) {
		powerDownICCardListener = listener;
		mCommandId = COMMAND_POWER_DOWN_IC_CARD;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x02);
			req.setP1((byte) 0x00);
			req.setP2((byte) 0x00);
			req.setData(null);
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//　发送APDU
	public final synchronized void sendAPDU(byte[] sendApduData, BasicReaderListeners.SendAPDUListener listener) {
		sendAPDUListener = listener;
		// The raw APDU is wrapped in tag FF4C, and the card's answer is read back from tag FF4D of
		// the reply. setLe is not called in this method.
		this.mCommandId = COMMAND_SEND_APDU;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x03);
			req.setP1((byte) 0x01);
			req.setP2((byte) 0x00);
			req.setData(new BERTLV("FF4C", sendApduData).toBERTLVByteArray());
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized void clearScreenAndBackLightOff(BasicReaderListeners.ClearScreenAndBackLightOffListener listener) {
		clearScreenAndBackLightOffListener = listener;
		// The screen and backlight commands share INS 04 and P1 00 and differ only in P2: 00
		// clears the screen and turns the backlight off, 01 sets the level, 02 turns the backlight
		// off, 03 turns it on and 04 clears the screen.
		this.mCommandId = COMMAND_CLEAR_SCREEN_BACKLIGHT_OFF;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x04);
			req.setP1((byte) 0x00);
			req.setP2((byte) 0x00);
			req.setData(null);
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized void setBackLightLevel(byte level, BasicReaderListeners.SetBackLightLevelListener listener) {
		setBackLightLevelListener = listener;
		this.mCommandId = COMMAND_SET_BACKLIGHT_LEVEL;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x04);
			req.setP1((byte) 0x00);
			req.setP2((byte) 0x01);
			// The level is sent as one raw byte with no range check here.
			req.setData(new byte[] { level });
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized void backLightOff(BasicReaderListeners.BackLightOffListener listener) {
		backLightOffListener = listener;
		this.mCommandId = COMMAND_BACKLIGHT_OFF;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x04);
			req.setP1((byte) 0x00);
			req.setP2((byte) 0x02);
			req.setData(null);
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized void backLightOn(BasicReaderListeners.BackLightOnListener listener) {
		backLightOnListener = listener;
		this.mCommandId = COMMAND_BACKLIGHT_ON;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x04);
			req.setP1((byte) 0x00);
			req.setP2((byte) 0x03);
			req.setData(null);
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized void clearScreen(BasicReaderListeners.ClearScreenListener listener) {
		clearScreenListener = listener;
		this.mCommandId = COMMAND_CLEAR_SCREEN;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x04);
			req.setP1((byte) 0x00);
			req.setP2((byte) 0x04);
			req.setData(null);
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final synchronized void displayLines(int fontSize, int lineOffset,final String text, boolean clearScreen, int waitingTimeSecond,
			BasicReaderListeners.DisplayLinesListener listener) {
		displayLinesListener = listener;
		this.mCommandId = COMMAND_DISPLAY_LINES;
		try {
			BasicRequestPacket req;
			// Sends setDisplayMessage (FF 05 00 00, the bytes of COMMAND_DISPLAY_LINES) and
			// dispatches without a timeout. The list overload below uses the ALT id and passes
			// waitingTimeSecond on, and both report to displayLinesListener.
			req = commandFactory.setDisplayMessage(fontSize, lineOffset, text, clearScreen, waitingTimeSecond);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized void displayLines(ArrayList<MPosScreenLine> listScreenLine, boolean clearScreen, int waitingTimeSecond,
			BasicReaderListeners.DisplayLinesListener listener) {
		displayLinesListener = listener;
		// Each MPosScreenLine is serialized by commandFactory.showLines together with the clear
		// flag and wait time. The wait time is also the dispatch timeout, and the reply is routed
		// by COMMAND_DISPLAY_LINES_ALT to the shared displayLinesListener.
		this.mCommandId = COMMAND_DISPLAY_LINES_ALT;

		try {
			BasicRequestPacket req;
			req = commandFactory.showLines(listScreenLine, clearScreen, waitingTimeSecond);
			dispatchRequest(req, waitingTimeSecond);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 控制蜂鸣器
	 * @param time - 蜂鸣时间
	 * @param listener - 控制蜂鸣器回调接口
	 */
	private synchronized void beep(int time, BasicReaderListeners.BeepListener listener) {
		beepListener = listener;
		this.mCommandId = COMMAND_BEEP;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x0A);
			req.setP1((byte) 0x00);
			req.setP2((byte) 0x00);
			// The duration is sent as two bytes, high byte first, so 500 gives 0x01 0xF4 (1 * 256
			// + 244). For values above 65535, the (byte) cast of time / 256 keeps only its low
			// eight bits.
			req.setData(new byte[] { (byte) (time / 256), (byte) (time % 256) });
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized void lightOn(BasicReaderListeners.LightOnListener listener) {
		lightOnListener = listener;
		this.mCommandId = COMMAND_LIGHT_ON;
		try {
			// setLedState(1) and setLedState(0) build the on and off packets. The two commands are
			// told apart on reply only by mCommandId.
			BasicRequestPacket packet = commandFactory.setLedState(1);
			dispatchRequest(packet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized void lightOff(BasicReaderListeners.LightOffListener listener) {
		lightOffListener = listener;
		this.mCommandId = COMMAND_LIGHT_OFF;
		try {
			BasicRequestPacket packet = commandFactory.setLedState(0);
			dispatchRequest(packet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取设备电量
	 * @param listener - 获取设备电量回调接口
	 */
	public final synchronized void getDeviceElectricity(
			BasicReaderListeners.GetDeviceElectricityListener listener) {
		getDeviceElectricityListener = listener;
		// The reply's FF54 byte maps to a level from BAD_BATTERY (0x00) up to FULL_BATTERY (0x05)
		// in the reply handler.
		mCommandId = COMMAND_DEVICE_ELECTRICITY;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x0A);
			req.setP1((byte) 0x02);
			req.setP2((byte) 0x00);
			req.setData(null);
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * 打印
	 * @param marginLeft
	 * @param listPrintLine - 打印行
	 * @param waitingTimeSecond
	 * @param listener - 回调接口
	 */
	public final synchronized void print(int marginLeft,
			ArrayList<MPosPrintLine> listPrintLine, int waitingTimeSecond,
			BasicReaderListeners.PrintListener listener) {
		printListener = listener;
		// commandFactory.printLines lays out the lines with the left margin. The reply and any
		// error are routed through COMMAND_RESERVED_PRINT_D, and the wait time doubles as the
		// dispatch timeout.
		this.mCommandId = COMMAND_RESERVED_PRINT_D;
		try {
			BasicRequestPacket req;
			req = commandFactory.printLines(marginLeft, listPrintLine);
			dispatchRequest(req, waitingTimeSecond);
		} catch (Exception e) {
			// Unlike most request methods, a build or dispatch failure here is reported:
			// notifyError(4095) reaches printListener.onError because mCommandId was set before
			// the try.
			notifyError(4095);
			e.printStackTrace();
		}
	}

	private synchronized void printInternal(int marginLeft,
			ArrayList<MPosPrintLine> listPrintLine, int waitingTimeSecond,
			BasicReaderListeners.PrintListener listener) {
		printListener = listener;
		// Follows the same steps as print, including the 4095 error report. Both methods write
		// printListener and the same command id.
		this.mCommandId = COMMAND_RESERVED_PRINT_D;
		try {
			BasicRequestPacket req;
			req = commandFactory.printLines(marginLeft, listPrintLine);
			dispatchRequest(req, waitingTimeSecond);
		} catch (Exception e) {
			notifyError(4095);
			e.printStackTrace();
		}
	}

	

	//　导入X509证书
	private synchronized void loadX509Crt(byte certType,
			byte[] certPublicKey, BasicReaderListeners.LoadX509CrtListener listener) {
		loadX509CrtListener = listener;
		// Sends the certificate type under FF46 and the certificate key bytes under FF47 with
		// header FF 8C 00 00. A 9000 reply is the whole result.
		mCommandId = COMMAND_LOAD_X509_CRT;
		try {
			ArrayList<BERTLV> list = new ArrayList<BERTLV>();
			list.add(new BERTLV("FF46", new byte[] { certType }));
			list.add(new BERTLV("FF47", certPublicKey));
			byte[] dataBytes = TlvUtils.makeTlvHex(list);
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x8C);
			req.setP1((byte) 0x00);
			req.setP2((byte) 0x00);
			req.setData(dataBytes);
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//　请求RSA PIN
	private synchronized void requestRsaPin(byte certType,
			BasicReaderListeners.RequestRSAPinListener listener) {
		requestRSAPinListener = listener;
		// Sends only the FF46 certificate type under header FF 8C 01 00. The reply's FF48 value is
		// passed to the listener as raw bytes.
		mCommandId = COMMAND_REQUEST_RSA_PIN;
		try {
			ArrayList<BERTLV> list = new ArrayList<BERTLV>();
			list.add(new BERTLV("FF46", new byte[] { certType }));
			byte[] dataBytes = TlvUtils.makeTlvHex(list);

			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x8C);
			req.setP1((byte) 0x01);
			req.setP2((byte) 0x00);
			req.setData(dataBytes);
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//　读取冲正
	private synchronized void readReversal(BasicReaderListeners.ReadReversalListener listener) {
		readReversalListener = listener;
		// Header FF 0F 00 00 with no data. The stored record must come back under tag FF5E, the
		// tag writeReversal writes.
		mCommandId = COMMAND_READ_REVERSAL;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x0F);
			req.setP1((byte) 0x00);
			req.setP2((byte) 0x00);
			req.setData(null);
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//　写冲正
	private synchronized void writeReversal(byte[] reversalData,
			BasicReaderListeners.WriteReversalListener listener) {
		writeReversalListener = listener;
		mCommandId = COMMAND_WRITE_REVERSAL;
		try {
			ArrayList<BERTLV> list = new ArrayList<BERTLV>();
			// The reversal record is stored under FF5E, the tag that readReversal later reads
			// back.
			list.add(new BERTLV("FF5E", reversalData));
			byte[] dataBytes = TlvUtils.makeTlvHex(list);
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x0F);
			req.setP1((byte) 0x01);
			req.setP2((byte) 0x00);
			req.setData(dataBytes);
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//　清除冲正
	private synchronized void clearReversal(
			BasicReaderListeners.ClearReversalListener listener) {
		clearReversalListener = listener;
		// Header FF 0F 02 00 with no data. The stored reversal record is cleared on the device
		// side, and a 9000 reply is the whole result.
		mCommandId = COMMAND_CLEAR_REVERSAL;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x0F);
			req.setP1((byte) 0x02);
			req.setP2((byte) 0x00);
			req.setData(null);
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * 添加AID
	 * @param aid
	 * @param listener - 添加AID回调接口
	 */
	public final synchronized void addAid(MPosAID aid, BasicReaderListeners.AddAidListener listener) {
		addAidListener = listener;
		mCommandId = COMMAND_ADD_AID;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x81);
			req.setP1((byte) 0x00);
			req.setP2((byte) 0x00);
			// aid.toTLVs() supplies the TLV list, so the tags and their order come from MPosAID.
			req.setData(TlvUtils.makeTlvHex(aid.toTLVs()));
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized void addAid(byte[] aidBytes,
			BasicReaderListeners.AddAidListener listener) {
		addAidListener = listener;
		mCommandId = COMMAND_ADD_AID;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x81);
			req.setP1((byte) 0x00);
			req.setP2((byte) 0x00);
			// Sends an already encoded TLV block unchanged. Replies and errors use the same id and
			// listener as the MPosAID overload.
			req.setData(aidBytes);
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//　清除AID
	public final synchronized void clearAids(BasicReaderListeners.ClearAidsListener listener) {
		clearAidsListener = listener;
		// Header FF 81 01 00 with no data. A 9000 reply is the only result.
		mCommandId = COMMAND_CLEAR_AIDS;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x81);
			req.setP1((byte) 0x01);
			req.setP2((byte) 0x00);
			req.setData(null);
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//　删除AID
	private synchronized void deleteAid(
			MPosDeleteAIDParameter parameter, BasicReaderListeners.DeleteAidListener listener) {
		deleteAidListener = listener;
		mCommandId = COMMAND_DELETE_AID;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x81);
			req.setP1((byte) 0x09);
			req.setP2((byte) 0x00);
			// Only the AID bytes are sent, under tag 9F06, and no other part of the parameter
			// object is read.
			req.setData(new BERTLV("9F06", parameter.getAid()).toBERTLVByteArray());
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 *	添加公钥
	 *  listener
	 */
	public final synchronized void addPublicKey(
			MPosAddPublicKeyParameter parameter, BasicReaderListeners.AddPubKeyListener listener) {
		addPubKeyListener = listener;
		mCommandId = COMMAND_ADD_PUBLIC_KEY;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x81);
			req.setP1((byte) 0x02);
			req.setP2((byte) 0x00);
			// The key parameters come from MPosAddPublicKeyParameter.toTLVs() and go out under
			// header FF 81 02 00.
			req.setData(TlvUtils.makeTlvHex(parameter.toTLVs()));
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized void addPublicKey(byte[] publicKeyBytes,
			BasicReaderListeners.AddPubKeyListener listener) {
		addPubKeyListener = listener;
		mCommandId = COMMAND_ADD_PUBLIC_KEY;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x81);
			req.setP1((byte) 0x02);
			req.setP2((byte) 0x00);
			// Sends a pre-encoded key block as is, under the same header, id and listener as the
			// parameter overload.
			req.setData(publicKeyBytes);
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//删除公钥
	private synchronized void deletePublicKey(
			MPosDeletePublicKeyParameter parameter,
			BasicReaderListeners.DeletePubKeyListener listener) {
		deletePubKeyListener = listener;
		mCommandId = COMMAND_DELETE_PUBLIC_KEY;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x81);
			req.setP1((byte) 0x03);
			req.setP2((byte) 0x00);
			// The parameter object's TLVs identify the key to delete, under header FF 81 03 00.
			req.setData(TlvUtils.makeTlvHex(parameter.toTLVs()));
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * 清除公钥
	 */
	public final synchronized void clearPublicKeys(BasicReaderListeners.ClearPubKeysListener listener) {
		clearPubKeysListener = listener;
		mCommandId = COMMAND_CLEAR_PUBLIC_KEYS;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x81);
			req.setP1((byte) 0x04);
			req.setP2((byte) 0x00);
			// The request carries a single FF57 TLV with the value 0x02.
			req.setData(new BERTLV("FF57", new byte[] { 0x02 }).toBERTLVByteArray());
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private synchronized void setTlv(List<BERTLV> bertlvList,
			BasicReaderListeners.SetTLVListener listener) {
		setTLVListener = listener;
		mCommandId = COMMAND_SET_TLV;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x81);
			req.setP1((byte) 0x05);
			req.setP2((byte) 0x00);
			// The caller's TLVs are encoded in list order under header FF 81 05 00. An empty list
			// sends whatever makeTlvHex returns for no entries.
			req.setData(TlvUtils.makeTlvHex(bertlvList));
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 配置DOL
	 * @param dolType - DOL类型
	 * @param listTLV - DOL域
	 * @param listener - 配置DOL回调接口
	 */
	public final synchronized void configDol(DOLType dolType, List<String> listTLV,
			BasicReaderListeners.ConfigDolListener listener) {
		configDolListener = listener;
		this.mCommandId = COMMAND_CONFIG_DOL;
		try {
			// The tag strings are concatenated first, so the list ["9F02", "95"] becomes "9F0295"
			// before it is converted to bytes.
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < listTLV.size(); i++) {
				sb.append(listTLV.get(i));
			}
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x81);
			req.setP1((byte) 0x07);
			req.setP2((byte) 0x00);
			ArrayList<BERTLV> list = new ArrayList<BERTLV>();
			// FF55 names which DOL is being configured, using the one-byte DOLType.value().
			list.add(new BERTLV("FF55", new byte[] { dolType.value() }));
			// 标签个数 + 标签列表
			byte[] count = { (byte) (listTLV.size() & 0xFF) };
			byte[] tags = StringUtil.hexStringToBytes(sb.toString());
			byte[] dolData = new byte[count.length + tags.length];
			System.arraycopy(count, 0, dolData, 0, count.length);
			System.arraycopy(tags, 0, dolData, count.length, tags.length);
			// With ["9F02", "95"] the FF56 value is 02 9F 02 95: the count byte first, then the
			// tag bytes in the order given.
			list.add(new BERTLV("FF56", dolData));
			req.setData(TlvUtils.makeTlvHex(list));
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized void getDolData(DOLType dolType,
			BasicReaderListeners.GetDolDataListener listener) {
		// Sends only the FF55 DOL type. The reply data is handed to the listener raw, without TLV
		// parsing.
		getDolDataListener = listener;
		mCommandId = COMMAND_GET_DOL_DATA;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x81);
			req.setP1((byte) 0x08);
			req.setP2((byte) 0x00);
			ArrayList<BERTLV> list = new ArrayList<BERTLV>();
			list.add(new BERTLV("FF55", new byte[] { dolType.value() }));
			req.setData(TlvUtils.makeTlvHex(list));
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 开始EMV交易
	 * @param mPosEMVStartParameter - 开始EMV交易参数
	 * @param listener - 开始EMV交易回调接口
	 */
	public final synchronized void startEmvTrade(
			MPosEMVStartParameter mPosEMVStartParameter,
			BasicReaderListeners.StartEmvTradeListener listener) {
		startEmvTradeListener = listener;
		this.mCommandId = COMMAND_START_EMV_TRADE;
		try {
			// P2 is a bitmap of card kinds to refuse: magnetic 0x04, contactless 0x02 and contact
			// 0x01. Forbidding magnetic and contact gives 0x05, forbidding all three gives 0x07,
			// and forbidding none leaves 0.
			byte p2 = 0;
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x81);
			req.setP1((byte) 0x10);
			if (mPosEMVStartParameter.isForbidMagicCard()) {
				p2 |= 0x04;
			}
			if (mPosEMVStartParameter.isForbidContactlessCard()) {
				p2 |= 0x02;
			}
			if (mPosEMVStartParameter.isForbidContactCard()) {
				p2 |= 0x01;
			}
			req.setP2(p2);
			// The trade parameters come from MPosEMVStartParameter.toTLVs(), while the refusal
			// flags travel only in P2.
			req.setData(TlvUtils.makeTlvHex(mPosEMVStartParameter.toTLVs()));
			req.setLe((byte) 0x00);
			// Fixed 60000 dispatch timeout, as in waitCard.
			dispatchRequest(req, 60000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 最终选择应用
	 * @param aidNumber - 候选AID
	 * @param listener - 最终选择回调接口
	 */
	private synchronized void finalSelect(MPosCandidateAID aidNumber,
			BasicReaderListeners.FinalSelectListener listener) {
		finalSelectListener = listener;
		this.mCommandId = COMMAND_FINAL_SELECT;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x81);
			req.setP1((byte) 0x11);
			req.setP2((byte) 0x00);
			// Sends the candidate AID TLVs. The reply is decoded by the same rules as
			// startEmvTrade's, including the split between SELECT_COMPLETE and SELECT_MANUAL.
			req.setData(TlvUtils.makeTlvHex(aidNumber.toTLVs()));
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * EMV过程
	 * @param listener - EMV过程回调接口
	 */
	public final synchronized void emvProcess(BasicReaderListeners.EMVProcessListener listener) {
		emvProcessListener = listener;
		this.mCommandId = COMMAND_EMV_PROCESS;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x81);
			req.setP1((byte) 0x12);
			req.setP2((byte) 0x00);
			// No data is sent. The reply carries the CVM choice, PAN, track 2 and card details,
			// which are decoded in the COMMAND_EMV_PROCESS branch.
			req.setData(null);
			req.setLe((byte) 0x00);
			dispatchRequest(req);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 继续EMV交易
	 * @param result - 持卡人验证结果
	 * @param listener - 继续EMV交易回调接口
	 */
	public final synchronized void emvContinueTrade(MPosCardHolderValidResult result,
			BasicReaderListeners.EMVContinueTradeListener listener) {
		emvContinueTradeListener = listener;
		this.mCommandId = COMMAND_EMV_CONTINUE_TRADE;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x81);
			req.setP1((byte) 0x13);
			req.setP2((byte) 0x00);
			// Sends the cardholder verification result TLVs. The reply says approve, deny or go
			// online, with a DOL block for approve and online.
			req.setData(TlvUtils.makeTlvHex(result.toTLVs()));
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * EMV完成
	 * @param emvParamsFromServer - 主机返回参数
	 * @param listener - EMV完成回调接口
	 */
	public final synchronized void emvComplete(MPosPBOCOnlineData emvParamsFromServer,
			BasicReaderListeners.EMVCompleteListener listener) {
		emvCompleteListener = listener;
		this.mCommandId = COMMAND_EMV_COMPLETE;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x81);
			req.setP1((byte) 0x14);
			// P2 is 0x01 for this command, and the host response fields come from
			// MPosPBOCOnlineData.toTLVs().
			req.setP2((byte) 0x01);
			req.setData(TlvUtils.makeTlvHex(emvParamsFromServer.toTLVs()));
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * EMV停止
	 * @param listener - EMV停止回调接口
	 */
	public final synchronized void emvStop(BasicReaderListeners.EMVStopListener listener) {
		emvStopListener = listener;
		this.mCommandId = COMMAND_EMV_STOP;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x81);
			req.setP1((byte) 0x15);
			req.setP2((byte) 0x00);
			// setData is not called, so only the header and Le are set. A 9000 reply is reported
			// as onEMVStopSucc.
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * QPBOC开始一笔非接交易
	 * @param mPosStartParameter - QPBOC开始交易参数
	 * @param listener - QPBOC开始交易回调接口
	 */
	public final synchronized void qpbocStart(MPosQPBOCStartTradeParameter mPosStartParameter,
			BasicReaderListeners.QpbocStartListener listener) {
		qpbocStartListener = listener;
		this.mCommandId = COMMAND_QPBOC_START;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x81);
			req.setP1((byte) 0x20);
			req.setP2((byte) 0x00);
			// The trade parameters come from MPosQPBOCStartTradeParameter.toTLVs(). The one-byte
			// FF71 outcome in the reply chooses the QpbocStartTrade value.
			req.setData(TlvUtils.makeTlvHex(mPosStartParameter.toTLVs()));
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//读取离线流水
	public final synchronized void readOfflineFlow(int flowNumber,
			BasicReaderListeners.ReadOfflineFlowListener listener) {
		readOfflineFlowListener = listener;
		this.mCommandId = COMMAND_READ_OFFLINE_FLOW;
		try {
			// commandFactory.setParameterByte builds the packet from the P1 byte 0x21 and the flow
			// number. The record comes back as TLVs with a nested FF74 block.
			BasicRequestPacket req = commandFactory.setParameterByte((byte) (0x21), flowNumber);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//获取离线流水笔数
	public final synchronized void getOfflineFlowNum(BasicReaderListeners.GetOfflineFlowNumListener listener) {
		getOfflineFlowNumListener = listener;
		this.mCommandId = COMMAND_GET_OFFLINE_FLOW_NUM;
		try {
			// Uses P1 0x23 with parameter 0. The count comes back in tag FF77.
			BasicRequestPacket req = commandFactory.setParameterByte((byte) (0x23), 0);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//删除离线流水
	public final synchronized void deleteOfflineFlow(int flowNumber,
			BasicReaderListeners.DeleteOfflineFlowListener listener) {
		deleteOfflineFlowListener = listener;
		this.mCommandId = COMMAND_DELETE_OFFLINE_FLOW;
		try {
			// Uses P1 0x22 with the flow number. A 9000 reply calls onDeleteOfflineFlow.
			BasicRequestPacket req = commandFactory.setParameterByte((byte) (0x22), flowNumber);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//	删除所有离线流水
	public final synchronized void deleteAllOfflineFlow(
			BasicReaderListeners.DeleteAllOfflineFlowListener listener) {
		deleteAllOfflineFlowListener = listener;
		this.mCommandId = COMMAND_DELETE_ALL_OFFLINE_FLOW;
		try {
			// Uses P1 0x24 with parameter 0. A 9000 reply calls onDeleteAllOfflineFlow.
			BasicRequestPacket req = commandFactory.setParameterByte((byte) (0x24), 0);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载磁道密钥
	 * @param parameter - 载入密钥参数
	 * @param listener - 载入密钥回调参数接口
	 */
	public final synchronized void loadTrackKey(LoadKeyParameter parameter,
			BasicReaderListeners.LoadTrackKeyListener listener) {
		loadTrackKeyListener = listener;

		mCommandId = COMMAND_LOAD_TRACK_KEY;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x8A);
			req.setP1((byte) 0x01);
			req.setP2((byte) 0x01);
			byte[] keyBuffer;
			// getMasterKeyIndex and getKeyID are compared with null, so they return boxed Bytes. A
			// missing part throws IllegalArgumentException, which the catch below only prints: no
			// request is sent and no listener is called.
			if (null == parameter || null == parameter.getMasterKeyIndex()
					|| null == parameter.getKeyID() || null == parameter.getKey()) {
				throw new IllegalArgumentException();
			} else {
				// The data layout is master key index, key id, then the key, so a 16-byte key
				// gives an 18-byte payload.
				keyBuffer = new byte[parameter.getKey().length + 2];
				keyBuffer[0] = parameter.getMasterKeyIndex();
				keyBuffer[1] = parameter.getKeyID();
				System.arraycopy(parameter.getKey(), 0, keyBuffer, 2,
						parameter.getKey().length);
			}
			req.setData(keyBuffer);
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载PIN码密钥
	 * @param parameter - 载入密钥参数
	 * @param listener - 载入密钥回调接口
	 */
	public final synchronized void loadPinKey(LoadKeyParameter parameter,
			BasicReaderListeners.LoadPinKeyListener listener) {
		loadPinKeyListener = listener;
		mCommandId = COMMAND_LOAD_PIN_KEY;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x8A);
			req.setP1((byte) 0x01);
			// Uses the same payload layout and null checks as loadTrackKey. Only P2 (0x02) and the
			// command id differ.
			req.setP2((byte) 0x02);
			byte[] keyBuffer;
			if (null == parameter || null == parameter.getMasterKeyIndex()
					|| null == parameter.getKeyID() || null == parameter.getKey()) {
				throw new IllegalArgumentException();
			} else {
				keyBuffer = new byte[parameter.getKey().length + 2];
				keyBuffer[0] = parameter.getMasterKeyIndex();
				keyBuffer[1] = parameter.getKeyID();
				System.arraycopy(parameter.getKey(), 0, keyBuffer, 2,
						parameter.getKey().length);
			}
			req.setData(keyBuffer);
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载MAC密钥
	 * @param parameter - 载入密钥参数
	 * @param listener - 载入MAC密钥回调接口
	 */
	public final synchronized void loadMacKey(LoadKeyParameter parameter,
			BasicReaderListeners.LoadMacKeyListener listener) {
		loadMacKeyListener = listener;
		mCommandId = COMMAND_LOAD_MAC_KEY;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x8A);
			req.setP1((byte) 0x01);
			// P2 0x03 selects the MAC key. The payload is index, id, then key, as in loadTrackKey.
			req.setP2((byte) 0x03);
			byte[] keyBuffer;
			if (null == parameter || null == parameter.getMasterKeyIndex()
					|| null == parameter.getKeyID() || null == parameter.getKey()) {
				throw new IllegalArgumentException();
			} else {
				keyBuffer = new byte[parameter.getKey().length + 2];
				keyBuffer[0] = parameter.getMasterKeyIndex();
				keyBuffer[1] = parameter.getKeyID();
				System.arraycopy(parameter.getKey(), 0, keyBuffer, 2,
						parameter.getKey().length);
			}
			req.setData(keyBuffer);
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载Session密钥
	 * @param parameter - 载入密钥参数
	 * @param listener - 载入Session密钥回调接口
	 */
	public final synchronized void loadSessionKey(LoadKeyParameter parameter,
			BasicReaderListeners.LoadSessionKeyListener listener) {
		loadSessionKeyListener = listener;
		mCommandId = COMMAND_LOAD_SESSION_KEY;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x8A);
			req.setP1((byte) 0x01);
			// The header and payload are exactly what loadMacKey sends, P2 0x03. The command id is
			// the only difference, and it routes the reply to loadSessionKeyListener.
			req.setP2((byte) 0x03);
			byte[] keyBuffer;
			if (null == parameter || null == parameter.getMasterKeyIndex()
					|| null == parameter.getKeyID() || null == parameter.getKey()) {
				throw new IllegalArgumentException();
			} else {
				keyBuffer = new byte[parameter.getKey().length + 2];
				keyBuffer[0] = parameter.getMasterKeyIndex();
				keyBuffer[1] = parameter.getKeyID();
				System.arraycopy(parameter.getKey(), 0, keyBuffer, 2,
						parameter.getKey().length);
			}
			req.setData(keyBuffer);
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 计算Mac数据
	 * @param mPocCalculateMacDataIn - Mac数据使用参数
	 * @param listener - 计算Mac回调接口
	 */
	public final synchronized void calcMac(MPocCalculateMacDataIn mPocCalculateMacDataIn,
			BasicReaderListeners.CalcMacListener listener) {
		calcMacListener = listener;
		mCommandId = COMMAND_CALC_MAC;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x8A);
			req.setP1((byte) 0x02);
			req.setP2((byte) 0x00);
			// The MAC input comes from MPocCalculateMacDataIn.toTLVs(). The result comes back in
			// tag FF0E as raw bytes.
			req.setData(TlvUtils.makeTlvHex(mPocCalculateMacDataIn.toTLVs()));
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 输入密码并加密
	 * @param mPosInputPinDataIn - 输入密码使用参数
	 * @param listener - 输入密码并加密回调接口
	 */
	public final synchronized void inputPin(MPosInputPinDataIn mPosInputPinDataIn,
			BasicReaderListeners.InputPinListener listener) {
		inputPinListener = listener;
		mCommandId = COMMAND_INPUT_PIN;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x8A);
			req.setP1((byte) 0x03);
			req.setP2((byte) 0x00);
			// The PIN entry settings come from MPosInputPinDataIn.toTLVs(). The encrypted PIN
			// block comes back in FF07.
			req.setData(TlvUtils.makeTlvHex(mPosInputPinDataIn.toTLVs()));
			req.setLe((byte) 0x00);
			// Fixed 90000 dispatch timeout, the longest fixed value used in this class.
			dispatchRequest(req, 90000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//获取加密磁道信息
	public final synchronized void getTrackDataCipher(
			MPosTrackParameter parameterObj, BasicReaderListeners.GetTrackDataCipherListener listener) {
		getTrackDataCipherListener = listener;
		mCommandId = COMMAND_TRACK_DATA_CIPHER;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x8A);
			req.setP1((byte) 0x04);
			// P2 0x01 asks for the cipher form. getTrackDataPlain sends the same header with P2
			// 0x00.
			req.setP2((byte) 0x01);
			req.setData(TlvUtils.makeTlvHex(parameterObj.toTLVs()));
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//获取加密磁道信息
	private synchronized void getTrackDataCipher(String trackNum,
			String mSessionKey, BasicReaderListeners.GetTrackDataCipherListener listener) {
		getTrackDataCipherListener = listener;
		mCommandId = COMMAND_TRACK_DATA_CIPHER_ALT;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x8A);
			req.setP1((byte) 0x07);
			req.setP2((byte) 0x00);
			List<BERTLV> list = new ArrayList<BERTLV>();
			// trackNum and mSessionKey are hex strings, converted by ByteUtils.hex2byte into FF40
			// and FF33.
			list.add(new BERTLV("FF40", ByteUtils.hex2byte(trackNum)));
			list.add(new BERTLV("FF33", ByteUtils.hex2byte(mSessionKey)));
			req.setData(TlvUtils.makeTlvHex(list));
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//获取明文磁道信息
	public final synchronized void getTrackDataPlain(
			MPosTrackParameter parameterObj, BasicReaderListeners.GetTrackDataPlainListener listener) {
		getTrackDataPlainListener = listener;
		mCommandId = COMMAND_TRACK_DATA_PLAIN;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x8A);
			req.setP1((byte) 0x04);
			req.setP2((byte) 0x00);
			// The reply must hold all three tracks, FF0B, FF0C and FF0D, or dispatchPlainTrackData
			// reports error 19.
			req.setData(TlvUtils.makeTlvHex(parameterObj.toTLVs()));
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//　获取PAN
	public final synchronized void getPan(PANParameter parameter, BasicReaderListeners.GetPANListener listener) {
		getPANListener = listener;
		mCommandId = COMMAND_PAN;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x8A);
			// P1 05 with P2 00 asks for the plain PAN, returned in FF03. getPanCipher uses P2 01
			// and gets FF0F back.
			req.setP1((byte) 0x05);
			req.setP2((byte) 0x00);
			req.setData(TlvUtils.makeTlvHex(parameter.toTLVs()));
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//获取加密PAN 
	public final synchronized void getPanCipher(PANParameter parameter,
			BasicReaderListeners.GetPANCipherListener listener) {
		getPANCipherListener = listener;
		mCommandId = COMMAND_PAN_CIPHER;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x8A);
			req.setP1((byte) 0x05);
			req.setP2((byte) 0x01);
			// The reply's FF0F is passed on as hex text by dispatchPanCipher.
			req.setData(TlvUtils.makeTlvHex(parameter.toTLVs()));
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//查询密钥信息
	public final synchronized void queryKeyInfo(BasicReaderListeners.QuerryKeyInfoListener listener) {
		this.querryKeyInfoListener = listener;
		this.mCommandId = COMMAND_QUERY_KEY_INFO;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x8B);
			req.setP1((byte) 0x00);
			req.setP2((byte) 0x00);
			req.setData(null);
			req.setLe((byte) 0x00);
			// The reply's first data byte tells whether a master key exists, as decoded in the
			// COMMAND_QUERY_KEY_INFO branch.
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//获取终端认证数据
	private synchronized void acquireTerminalAuthenData(BasicReaderListeners.AcquireTerminalAuthenDataListener listener) {
		this.acquireTerminalAuthenDataListener = listener;
		this.mCommandId = COMMAND_ACQUIRE_TERMINAL_AUTHEN;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x8B);
			req.setP1((byte) 0x01);
			req.setP2((byte) 0x00);
			req.setData(null);
			req.setLe((byte) 0x00);
			// No data is sent. The reply data is passed to the listener raw.
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 等待输入数据
	 * @param showText - 显示文本
	 * @param listener - 回调接口
	 */
	public final synchronized void waitForInputData(String showText, byte keyValue, byte voice, byte mode, int waitTime, BasicReaderListeners.WaitForInputDataListener listener) {
		this.waitForInputDataListener = listener;
		this.mCommandId = COMMAND_WAIT_FOR_INPUT_DATA;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x09);
			req.setP1((byte) 0x02);
			// keyValue goes into P2 rather than into the TLV data.
			req.setP2(keyValue);
			ArrayList<BERTLV> list = new ArrayList<BERTLV>();
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// The prompt becomes one centered screen line under FF15. FF17 carries the voice byte,
			// FF06 the wait time and FF32 the mode, in that order.
			stream.write(new MPosScreenLine(1, MPosScreenLine.AlignPosition.MID, showText).toBytesArray());
			list.add(new BERTLV("FF15", stream.toByteArray()));
			list.add(new BERTLV("FF17", new byte[] { voice }));
			// waitTime is masked to one byte like the other FF06 timeouts, so 120 stays 0x78 and
			// 300 becomes 0x2C.
			byte[] timeout = { (byte) (waitTime & 0xFF) };
			list.add(new BERTLV("FF06", timeout));
			list.add(new BERTLV("FF32", new byte[] { mode }));
			req.setData(TlvUtils.makeTlvHex(list));
			req.setLe((byte) 0x00);
			// No timeout argument is passed to dispatchRequest here, unlike waitCard and inputPin.
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//下发服务器认证数据
	private synchronized void dispatchServerAuthenData(byte[] inData, BasicReaderListeners.DispatchServerAuthenDataListener listener) {
		this.dispatchServerAuthenDataListener = listener;
		this.mCommandId = COMMAND_DISPATCH_SERVER_AUTHEN;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x8B);
			req.setP1((byte) 0x02);
			req.setP2((byte) 0x00);
			// inData is sent unchanged as the packet data under header FF 8B 02 00.
			req.setData(inData);
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//获取密钥下载请求数据
	private synchronized void acquireKeyLoadRequestData(BasicReaderListeners.AcquireKeyLoadRequestDataListener listener) {
		this.acquireKeyLoadRequestDataListener = listener;
		this.mCommandId = COMMAND_ACQUIRE_KEY_LOAD_REQUEST;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x8B);
			req.setP1((byte) 0x03);
			req.setP2((byte) 0x00);
			// No data is sent. The request data in the reply is passed to the listener raw.
			req.setData(null);
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//下载主密钥
	private synchronized void updateMasterKey(byte[] inData, BasicReaderListeners.UpdateMasterKeyListener listener){
		this.updateMasterKeyListener = listener;
		this.mCommandId = COMMAND_UPDATE_MASTER_KEY;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x8B);
			req.setP1((byte) 0x04);
			req.setP2((byte) 0x00);
			// Header FF 8B 04 00 with inData as is. This overload shares updateMasterKeyListener
			// with the TLV overload, which uses COMMAND_UPDATE_MASTER_KEY_ALT.
			req.setData(inData);
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//导入主密钥
	public final synchronized void loadMasterKey(Byte mKeyID,byte[] inData, BasicReaderListeners.LoadMasterKeyListener listener){
		this.loadMasterKeyListener = listener;
		this.mCommandId = COMMAND_LOAD_MASTER_KEY;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x8A);
			req.setP1((byte) 0x01);
			req.setP2((byte) 0xEF);
			// This data is replaced below by the prefixed copy, so it is never what gets sent.
			req.setData(inData);
			req.setLe((byte) 0x00);
			// The payload is the key id, a zero byte, then inData, so 16 bytes of inData give 18.
			// mKeyID is a Byte, so a null id throws on unboxing and the catch prints it; nothing
			// is sent.
			byte[] temp = new byte[inData.length + 2];
			temp[0] = mKeyID;
			temp [1] = 0x00;
			System.arraycopy(inData, 0, temp, 2, inData.length);
			req.setData(temp);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	//通知硬件进入固件更新模式
	public final void enterFirmwareUpdateMode(BasicReaderListeners.EnterFirmwareUpdateModeListener listener){
		// Not synchronized and not built from a BasicRequestPacket. The fixed frame goes straight
		// to sendBytes with a 20000 timeout, and a reply arriving through onDataReceived is
		// matched to this command by the id set here.
		enterFirmwareUpdateModeListener = listener;
		mCommandId = COMMAND_ENTER_FIRMWARE_UPDATE_MODE;
		sendBytes(new byte[]{(byte) 0xF6, 0x00, 0x07, 0x53, 0x44, (byte) 0xDD, 0x5A, (byte) 0xA5, (byte) 0x00, (byte) 0xFF, (byte) 0xCA, (byte) 0x03}, 20000);
	}
	//下载
	private void downloadFileInternal(String filepath,
			DownloadCallback paramDownloadCallback) {
		// Forwards to the parent's downloadFile with the caller's callback. mCommandId and the
		// listener fields are not touched.
		super.downloadFile(filepath, paramDownloadCallback);
	}

	/*
	 * 生成密钥对
	 */
	private synchronized void createKeyPair(BasicReaderListeners.CreateKeyPairListtener listener) {
		createKeyPairListener = listener;
		mCommandId = COMMAND_CREATE_KEY_PAIR;

		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x8C);
			req.setP1((byte) 0x02);
			req.setP2((byte) 0x00);
			// No data is sent. The generated public key comes back in FF78 and is handed over as
			// hex text.
			req.setData(null);
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/*
	 * 下载主密钥
	 */
	private synchronized void updateMasterKey(Byte mKeyID, String random, String masterKey, BasicReaderListeners.UpdateMasterKeyListener listener) {
		this.updateMasterKeyListener = listener;
		this.mCommandId = COMMAND_UPDATE_MASTER_KEY_ALT;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x8C);
			req.setP1((byte) 0x02);
			req.setP2((byte) 0x01);
			ArrayList<BERTLV> list = new ArrayList<BERTLV>();
			// random and masterKey are hex strings converted with hex2byte. The list goes out as
			// FF79 random, FF75 master key, FF41 key id, in that order.
			BERTLV berMasterKey = new BERTLV("FF75", ByteUtils.hex2byte(masterKey));
			BERTLV berRandom = new BERTLV("FF79", ByteUtils.hex2byte(random));
			BERTLV berMKeyID = new BERTLV("FF41", new byte[] { mKeyID.byteValue() });
			list.add(berRandom);
			list.add(berMasterKey);
			list.add(berMKeyID);
			req.setData(TlvUtils.makeTlvHex(list));
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/*
	 * 获取安全数据
	 */
	private synchronized void getCipherData(byte mKeyID, byte[] inData, BasicReaderListeners.GetCipherDataListener listener) {
		this.getCipherDataListener = listener;
		mCommandId = COMMAND_GET_CIPHER_DATA;
		try {
			BasicRequestPacket req = new BasicRequestPacket();
			req.setCla((byte) 0xFF);
			req.setIns((byte) 0x8A);
			req.setP1((byte) 0x06);
			req.setP2((byte) 0x00);
			ArrayList<BERTLV> list = new ArrayList<BERTLV>();
			// inData goes under FF72 and the key id under FF45, in that order. The result comes
			// back in FF73.
			BERTLV berType = new BERTLV("FF45", new byte[] { mKeyID });
			list.add(new BERTLV("FF72", inData));
			list.add(berType);
			req.setData(TlvUtils.makeTlvHex(list));
			req.setLe((byte) 0x00);
			dispatchRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns a new ReaderCommands on each call, not the shared commandFactory.
	 */
	@Override
	public final ReaderCommands getReaderState() {
		return new ReaderCommands();
	}
	/**
	 * 派送响应信息
	 */
	private void dispatchResponse(BasicResponsePacket res) {
		// Decodes a parsed response packet: the status word check comes first, then the branch
		// chosen by mCommandId.
		if (debugEnabled) {
			Log.e(LOG_TAG, "SW1:" +Integer.toHexString((int)(res.getSw1()&0xFF))+" SW2:"+Integer.toHexString((int)(res.getSw2()&0xFF)));
		}
		// The status word is SW1 * 256 + SW2, so 0x90 0x00 gives 0x9000 (36864). A reply of 0x6A
		// 0x82 gives 0x6A82, which goes to notifyError unchanged and becomes the error code.
		int sw = (res.getSw1()& 0xFF)*256 + (res.getSw2()& 0xFF);
		if (sw != 0x9000) {
			notifyError(sw);
			return;
		} else {
			if (debugEnabled) {
				Log.e(LOG_TAG, "mCommandId=" + mCommandId);
			}
		}
		// From here on the status word is 9000. The branches test mCommandId in turn and at most
		// one of them runs.
		if (mCommandId == COMMAND_RESET_DEVICE) {
			if (resetDeviceListener != null) {
				resetDeviceListener.onResetDeviceSucc();
			}
		} else if (mCommandId == COMMAND_DEVICE_CAPABILITY) {
			byte[] data = res.getData();
			dispatchDeviceCapability(data);
		} else if (mCommandId == COMMAND_DATE_TIME) {
			if (getDateTimeListener != null) {
				try {
					// The date and time come back as ASCII text and are passed on without parsing.
					String dateTime = new String(res.getData(), "US-ASCII");
					getDateTimeListener.onGetDateTimeSucc(dateTime);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					getDateTimeListener.onError(19, MPosResultCode.getDescription(19));
				}
			}
		} else if (mCommandId == COMMAND_SET_DATE_TIME) {
			if (setDateTimeListener != null) {
				setDateTimeListener.onSetDateTimeSucc();
			}
		} else if (mCommandId == COMMAND_DEVICE_INFO) {
			if (getDeviceInfoListener != null) {
				// parseDeviceInfo returns a new object, so devInfo is not null here. A reply
				// without a one-byte FF1C skips the manufacturer check and succeeds.
				MPosDeviceInfo devInfo = parseDeviceInfo(res.getData());
				if(devInfo.manufacturerCode == null){
					getDeviceInfoListener.onGetDeviceInfoSucc(devInfo);
				}else{
					// A one-byte FF1C must equal the 0x08 stored by getDeviceInfo. Any other value
					// gives onError(2) with a fixed message instead of the device info.
					if(devInfo.manufacturerCode != null && devInfo.manufacturerCode == manufacturerCode){
						getDeviceInfoListener.onGetDeviceInfoSucc(devInfo);
					}else{
						getDeviceInfoListener.onError(2, "厂商代码错");
					}
				}
			}
		} else if (mCommandId == COMMAND_SET_TERMINAL_INFO) {
			if (setTerminalInfoListener != null) {
				setTerminalInfoListener.onSetTerminalInfoSucc();
			}
		} else if (mCommandId == COMMAND_TEST_COMM_LINK) {
			if (testCommunicationLinkListener != null) {
				testCommunicationLinkListener.onTestCommunicationLinkSucc();
			}
		} else if (mCommandId == COMMAND_CHECK_IC_CARD_ON) {
			if (checkICCardOnListener != null) {
				// A 9000 reply means a card is present. notifyError reports the opposite case as
				// false.
				checkICCardOnListener.onCheckICCardOnSucc(true);
			}
		} else if (mCommandId == COMMAND_WAITING_CARD) {
			if (waitingCardListener != null) {
				if (res.getData() != null) {
					// The card type is the one-byte FF4E value: 0x01 magnetic, 0x02 IC, 0x04
					// contactless. Any other value, a length other than 1, or a missing tag
					// reports error 19.
					Hashtable<String, BERTLV> nodeList = TlvUtils.parseTLV(res.getData());
					BERTLV cardTypeTLV = nodeList.get("FF4E");
					if (cardTypeTLV != null) {
						if (cardTypeTLV.getLength() != 1) {
							waitingCardListener.onError(19, MPosResultCode.getDescription(19));
							return;
						}
						byte cardType = cardTypeTLV.getValueBytes()[0];
						if (cardType == (byte) (0x02)) {
							waitingCardListener.onWaitingCardSucc(BasicReaderListeners.CardType.IC_CARD);
						} else if (cardType == (byte) (0x01)) {
							waitingCardListener.onWaitingCardSucc(BasicReaderListeners.CardType.MAGNETIC_CARD);
						} else if (cardType == (byte) (0x04)) {
							waitingCardListener.onWaitingCardSucc(BasicReaderListeners.CardType.RF_CARD);
						} else {
							waitingCardListener.onError(19, MPosResultCode.getDescription(19));
						}
					} else {
						waitingCardListener.onError(19, MPosResultCode.getDescription(19));
						notifyError(19);
					}
				} else {
					notifyError(19);
				}
			}
		} else if (mCommandId == COMMAND_WAITING_CARD_UNPLUG) {
			if (waitingCardUnplugListener != null) {
				waitingCardUnplugListener.onWaitingCardUnplugSucc();
			}
		} else if (mCommandId == COMMAND_POWER_UP_IC_CARD) {
			if (powerUpICCardListener != null) {
				powerUpICCardListener.onPowerUpICCardSucc();
			}
		} else if (mCommandId == COMMAND_POWER_DOWN_IC_CARD) {
			if (powerDownICCardListener != null) {
				powerDownICCardListener.onPowerDownICCardSucc();
			}
		} else if (mCommandId == COMMAND_SEND_APDU) {
			if (sendAPDUListener != null) {
				if (res.getData() != null) {
					Hashtable<String, BERTLV> nodeList = TlvUtils.parseTLV(res.getData());
					// The card's answer to the APDU is the FF4D value.
					byte[] sendApdu = nodeList.get("FF4D").getValueBytes();
					sendAPDUListener.onSendAPDUSucc(sendApdu);
				} else {
					notifyError(19);
				}
			}
		} else if (mCommandId == COMMAND_CLEAR_SCREEN_BACKLIGHT_OFF) {
			if (clearScreenAndBackLightOffListener != null) {
				clearScreenAndBackLightOffListener.onClearScreenAndBackLightOffSucc();
			}
		} else if (mCommandId == COMMAND_SET_BACKLIGHT_LEVEL) {
			if (setBackLightLevelListener != null) {
				setBackLightLevelListener.onSetBackLightLevelSucc();
			}
		} else if (mCommandId == COMMAND_BACKLIGHT_OFF) {
			if (backLightOffListener != null) {
				backLightOffListener.onBackLightOffSucc();
			}
		} else if (mCommandId == COMMAND_BACKLIGHT_ON) {
			if (backLightOnListener != null) {
				backLightOnListener.onBackLightOnSucc();
			}
		} else if (mCommandId == COMMAND_CLEAR_SCREEN) {
			if (clearScreenListener != null) {
				clearScreenListener.onClearScreenSucc();
			}
		} else if (mCommandId == COMMAND_DISPLAY_LINES) {
			if (displayLinesListener != null) {
				displayLinesListener.onDisplayLinesSucc();
			}
		} else if (mCommandId == COMMAND_DISPLAY_LINES_ALT) {
			if (displayLinesListener != null) {
				displayLinesListener.onDisplayLinesSucc();
			}
		} else if (mCommandId == COMMAND_BEEP) {
			if (beepListener != null) {
				beepListener.onBeepSucc();
			}
		} else if (mCommandId == COMMAND_KEYBOARD) {
			if (getDeviceKeyBoardListener != null) {
				byte[] data = res.getData();
				MPosKeyBoardData mPosKeyBoardData = new MPosKeyBoardData();
				if (data != null) {
					// A first byte of 0x0D (carriage return) means confirm and 0x1B (escape) means
					// cancel. Any other first byte is reported as a timeout.
					if (data[0] == 0x0d) {
						mPosKeyBoardData.setInputConfirm(true);
					} else if (data[0] == 0x1b) {
						mPosKeyBoardData.setInputCancle(true);
					} else {
						mPosKeyBoardData.setTimeOut(true);
					}
					getDeviceKeyBoardListener.onGetDeviceKeyBoardSucc(mPosKeyBoardData);
				} else {
					notifyError(19);
				}
			}

		} else if (mCommandId == COMMAND_SET_USER_DATA) {
			if (setUserDataListener != null) {
				setUserDataListener.onSetUserDataSucc();
			}
		} else if (mCommandId == COMMAND_GET_USER_DATA) {
			// Reads FF2D batch, FF02 trace, FF52 merchant name, FF51 merchant number and DF01
			// taximeter data. Absent text tags become empty strings, and an absent DF01 stays
			// null.
			byte[] data = res.getData();
			try {
				if (data != null) {
					Hashtable<String, BERTLV> nodeList = TlvUtils.parseTLV(res.getData());
					BERTLV traceNoTLV = nodeList.get("FF02");
					BERTLV batchNoTLV = nodeList.get("FF2D");
					BERTLV merchantNameTLV = nodeList.get("FF52");
					BERTLV merchantIDTLV = nodeList.get("FF51");
					BERTLV taximeterDataTLV = nodeList.get("DF01");
					String batchNo = "";
					String traceNo = "";
					String merchantName = "";
					String merchantID = "";
					String result = "";
					byte[] taximeterData = null;
					if (batchNoTLV != null) {
						batchNo = new String(batchNoTLV.getValueBytes(), "US-ASCII");
					}
					if (traceNoTLV != null) {
						traceNo = new String(traceNoTLV.getValueBytes(), "US-ASCII");
						// result is set only when a trace number is present. Batch 000001 and
						// trace 000123 give 000001000123, while a missing trace gives an empty
						// string even when a batch exists.
						result = batchNo + traceNo;
					}

					if (merchantNameTLV != null) {
						merchantName = new String(merchantNameTLV.getValueBytes(), "US-ASCII");
					}
					if (merchantIDTLV != null) {
						merchantID = new String(merchantIDTLV.getValueBytes(), "US-ASCII");
					}

					if (taximeterDataTLV != null) {
						taximeterData = taximeterDataTLV.getValueBytes();
					}
					UserData userData = new UserData();
					userData.setBatchNo(batchNo);
					userData.setTraceNo(traceNo);
					userData.setMerchantNo(merchantID);
					userData.setMerchantName(merchantName);
					userData.setTaximeterData(taximeterData);
					// The taximeter listener, if set, gets the whole UserData before
					// getUserDataListener gets the joined string. Listener fields are kept between
					// calls, so one left by an earlier getTaximeterData call fires here as well.
					if (getTaximeterDataListener != null) {
						getTaximeterDataListener.onGetTaximeterDataSucc(userData);
					}
					getUserDataListener.onGetUserDataSucc(result);

				} else {
					notifyError(19);
				}

			} catch (Exception e) {
			}
			// Ends dispatch after this branch. If anything above threw, the empty catch dropped it
			// and no callback ran.
			return;

		} else if (mCommandId == COMMAND_LIGHT_ON) {
			if (lightOnListener != null) {
				lightOnListener.onLightOnSucc();
			}
		} else if (mCommandId == COMMAND_LIGHT_OFF) {
			if (lightOffListener != null) {
				lightOffListener.onLightOffSucc();
			}
		} else if (mCommandId == COMMAND_DEVICE_ELECTRICITY) {
			byte[] data = res.getData();
			// BAD_BATTERY is the starting value, so a level byte above 0x05 is reported as
			// BAD_BATTERY. After a notifyError(19) for missing or malformed FF54, the listener
			// still gets onGetDeviceElectricitySucc with BAD_BATTERY.
			BasicReaderListeners.DeviceElectricity electricity = BasicReaderListeners.DeviceElectricity.BAD_BATTERY;
			if (data != null) {
				Hashtable<String, BERTLV> nodeList = TlvUtils.parseTLV(res.getData());
				BERTLV levelTLV = nodeList.get("FF54");
				if (levelTLV != null) {
					if (levelTLV.getValueBytes() != null && levelTLV.getValueBytes().length == 1) {
						// Level byte mapping: 0x00 bad, 0x01 needs charge, 0x02 low, 0x03 normal,
						// 0x04 high, 0x05 full.
						byte level = levelTLV.getValueBytes()[0];
						if (level == 0x00) {
							electricity = BasicReaderListeners.DeviceElectricity.BAD_BATTERY;
						} else if (level == 0x01) {
							electricity = BasicReaderListeners.DeviceElectricity.NEED_CHARGE;
						} else if (level == 0x02) {
							electricity = BasicReaderListeners.DeviceElectricity.LOW_BATTERY;
						} else if (level == 0x03) {
							electricity = BasicReaderListeners.DeviceElectricity.NORMAL_BATTERY;
						} else if (level == 0x04) {
							electricity = BasicReaderListeners.DeviceElectricity.HIGH_BATTERY;
						} else if (level == 0x05) {
							electricity = BasicReaderListeners.DeviceElectricity.FULL_BATTERY;
						}
					} else {
						notifyError(19);
					}
				} else {
					notifyError(19);
				}
			} else {
				notifyError(19);
			}
			if (getDeviceElectricityListener != null) {
				getDeviceElectricityListener.onGetDeviceElectricitySucc(electricity);
			}
		} else if (mCommandId == COMMAND_RESERVED_PRINT_A) {

		} else if (mCommandId == COMMAND_LOAD_X509_CRT) {
			if (loadX509CrtListener != null) {
				loadX509CrtListener.onLoadX509CrtSucc();
			}
		} else if (mCommandId == COMMAND_REQUEST_RSA_PIN) {
			// The FF48 value is passed on as raw bytes.
			Hashtable<String, BERTLV> nodeList = TlvUtils.parseTLV(res.getData());
			BERTLV caRsaTLV = nodeList.get("FF48");
			if (requestRSAPinListener != null) {
				requestRSAPinListener.onRequestRSAPinSucc(caRsaTLV.getValueBytes());
			}
		} else if (mCommandId == COMMAND_RESERVED_PRINT_B) {

		} else if (mCommandId == COMMAND_RESERVED_PRINT_C) {

		} else if (mCommandId == COMMAND_RESERVED_PRINT_D) {
			if (printListener != null) {
				printListener.onPrintSucc();
			}
		} else if (mCommandId == COMMAND_RESERVED_PRINT_E) {

		} else if (mCommandId == COMMAND_WRITE_REVERSAL) {
			if (writeReversalListener != null) {
				writeReversalListener.onWriteReversalSucc();
			}
		} else if (mCommandId == COMMAND_READ_REVERSAL) {
			// dispatchReadReversal requires tag FF5E and reports error 19 without it.
			dispatchReadReversal(res.getData());
		} else if (mCommandId == COMMAND_CLEAR_REVERSAL) {
			if (clearReversalListener != null) {
				clearReversalListener.onClearReversalSucc();
			}
		} else if (mCommandId == COMMAND_ADD_AID) {
			if (addAidListener != null) {
				addAidListener.onAddAidSucc();
			}
		} else if (mCommandId == COMMAND_CLEAR_AIDS) {
			if (clearAidsListener != null) {
				clearAidsListener.onClearAidsSucc();
			}
		} else if (mCommandId == COMMAND_DELETE_AID) {
			if (deleteAidListener != null) {
				deleteAidListener.onDeleteAidSucc();
			}
		} else if (mCommandId == COMMAND_ADD_PUBLIC_KEY) {
			if (addPubKeyListener != null) {
				addPubKeyListener.onAddPubKeySucc();
			}
		} else if (mCommandId == COMMAND_DELETE_PUBLIC_KEY) {
			if (deletePubKeyListener != null) {
				deletePubKeyListener.onDeletePubKeySucc();
			}
		} else if (mCommandId == COMMAND_CLEAR_PUBLIC_KEYS) {
			if (clearPubKeysListener != null) {
				clearPubKeysListener.onClearPubKeysSucc();
			}
		} else if (mCommandId == COMMAND_SET_TLV) {
			if (setTLVListener != null) {
				setTLVListener.onSetTLVSucc();
			}
		} else if (mCommandId == COMMAND_CONFIG_DOL) {
			if (configDolListener != null) {
				configDolListener.onConfigDolSucc();
			}
		} else if (mCommandId == COMMAND_GET_DOL_DATA) {
			if (getDolDataListener != null) {
				// The DOL data is passed on unparsed, exactly as the device sent it.
				getDolDataListener.onGetDolDataSucc(res.getData());
			}
		} else if (mCommandId == COMMAND_DELETE_OFFLINE_FLOW) {
			deleteOfflineFlowListener.onDeleteOfflineFlow();
		} else if (mCommandId == COMMAND_DELETE_ALL_OFFLINE_FLOW) {
			deleteAllOfflineFlowListener.onDeleteAllOfflineFlow();
		} else if (mCommandId == COMMAND_GET_OFFLINE_FLOW_NUM) {
			if (res.getData() == null) {
				notifyError(19);
			} else {
				Hashtable<String, BERTLV> nodeList = TlvUtils
						.parseTLV(res.getData());
				if (nodeList != null
						&& nodeList
								.get("FF77") != null) {
					// The FF77 bytes are turned into the hex text from ByteUtils.byte2hex, and
					// Integer.parseInt then reads that text as decimal. The count must therefore
					// be stored as decimal digits; a nibble from A to F makes parseInt throw
					// NumberFormatException.
					String num = ByteUtils.byte2hex(nodeList.get(
							"FF77")
							.getValueBytes());
					getOfflineFlowNumListener.onGetOfflineFlowNum(Integer.parseInt(num));
				} else {
					notifyError(19);
				}
			}
		} else if (mCommandId == COMMAND_QPBOC_START) {
			if (qpbocStartListener != null) {
				if (res.getData() == null) {
					notifyError(19);
				} else {
					Hashtable<String, BERTLV> nodeList = TlvUtils
							.parseTLV(res.getData());
					BERTLV bertlv = nodeList
							.get("FF71");
					if (bertlv != null && bertlv.getValueBytes() != null
							&& bertlv.getValueBytes().length == 1) {
						// The one-byte FF71 outcome maps as follows: 0x00 offline approve, 0x01
						// offline refuse, 0x02 go online, 0xFD TURN_PAYOFF, 0xFF FAILURE. Other
						// values give error 19.
						if (bertlv.getValueBytes()[0] == (byte) 0x00) {
							qpbocStartListener.onQpbocStartSucc(BasicReaderListeners.QpbocStartTrade.OFFLINE_APPROVE);
						} else if (bertlv.getValueBytes()[0] == (byte) 0x01) {
							qpbocStartListener.onQpbocStartSucc(BasicReaderListeners.QpbocStartTrade.OFFLINE_REFUSE);
						} else if (bertlv.getValueBytes()[0] == (byte) 0x02) {
							qpbocStartListener.onQpbocStartSucc(BasicReaderListeners.QpbocStartTrade.TURN_ONLINE);
						} else if (bertlv.getValueBytes()[0] == (byte) 0xFD) {
							qpbocStartListener.onQpbocStartSucc(BasicReaderListeners.QpbocStartTrade.TURN_PAYOFF);
						} else if (bertlv.getValueBytes()[0] == (byte) 0xFF) {
							qpbocStartListener.onQpbocStartSucc(BasicReaderListeners.QpbocStartTrade.FAILURE);
						} else if (bertlv.getValueBytes()[0] == (byte) 0xFFFFFFFF) {
							notifyError(21);
						} else {
							notifyError(19);
						}
					} else {
						notifyError(19);
					}
				}
			}
		} else if (mCommandId == COMMAND_READ_OFFLINE_FLOW) {
			if (res.getData() == null) {
				notifyError(19);
			} else {
				Hashtable<String, BERTLV> nodeList = TlvUtils
						.parseTLV(res.getData());
				if (nodeList != null) {
					// FF74 holds a nested TLV block with the record. FF03, 9F02 and 5F34 sit
					// beside it in the outer list.
					BERTLV flowDataTLV = nodeList.get("FF74");// 流水
					BERTLV orientationTLV = nodeList.get("FF03");// 主账号
					nodeList.get("5F24");
					BERTLV amountTLV = nodeList.get("9F02");// 金额
					BERTLV panSerialNumTLV = nodeList.get("5F34");// 卡序列号

					MPosQpbocReadFlowResult mPosPosQpbocReadFlowResult = new MPosQpbocReadFlowResult();

					if (flowDataTLV.getValueBytes() != null) {
						Hashtable<String, BERTLV> nodeListFlow = TlvUtils
								.parseTLV(res.getData());
						byte[] flowdataBytes = flowDataTLV.getValueBytes();
						mPosPosQpbocReadFlowResult.setFlowData(flowdataBytes);
						// nodeListFlow first holds the outer list only so that FF74 can be fetched
						// from it. It is then replaced by the parse of FF74's value, where the 9A
						// date and 9F21 time are required and 5F24 and 5F2A are optional.
						nodeListFlow = TlvUtils.parseTLV(nodeListFlow.get(
								"FF74").getValueBytes());

						String byte2hex = ByteUtils.byte2hex(nodeListFlow.get(
								"9A").getValueBytes());
						String postTime = ByteUtils.byte2hex(nodeListFlow.get(
								"9F21").getValueBytes());
						String cardExpireDate = "";
						if (nodeListFlow.containsKey("5F24")
								&& nodeListFlow.get("5F24").getValueBytes() != null) {
							cardExpireDate = ByteUtils.byte2hex(nodeListFlow
									.get("5F24").getValueBytes());
						}
						String moneyCode = "";
						if (nodeListFlow.containsKey("5F2A")
								&& nodeListFlow.get("5F2A").getValueBytes() != null) {
							moneyCode = ByteUtils.byte2hex(nodeListFlow.get(
									"5F2A").getValueBytes());
						}
						mPosPosQpbocReadFlowResult.setPostDate(byte2hex);
						mPosPosQpbocReadFlowResult.setPostTime(postTime);
						mPosPosQpbocReadFlowResult
								.setCardExpireDate(cardExpireDate);
						mPosPosQpbocReadFlowResult.setMoneyCode(moneyCode);
					}

					if (orientationTLV.getValueBytes() != null) {
						// The PAN and card serial are decoded with the platform default charset,
						// and the amount is turned into hex text.
						mPosPosQpbocReadFlowResult
								.setPan(new String(orientationTLV
										.getValueBytes()));
					}

					if (amountTLV.getValueBytes() != null) {
						mPosPosQpbocReadFlowResult.setAmount(ByteUtils
								.byte2hex(amountTLV.getValueBytes()));
					}

					if (panSerialNumTLV.getValueBytes() != null) {
						mPosPosQpbocReadFlowResult
								.setPanSerial(new String(panSerialNumTLV
										.getValueBytes()));
					}

					readOfflineFlowListener.onReadOfflineFlowSucc(mPosPosQpbocReadFlowResult);
				} else {
					notifyError(19);
				}
			}
		} else if (mCommandId == COMMAND_START_EMV_TRADE) {
			if (startEmvTradeListener != null) {
				MPosSelectApplicationResult selectApplicationResult = new MPosSelectApplicationResult();
				if (res.getData() == null) {
					notifyError(19);
				} else {
					Hashtable<String, BERTLV> nodeList = TlvUtils.parseTLV(res.getData());
					BERTLV bertlv = nodeList.get("FF71");
					if (bertlv != null && bertlv.getValueBytes() != null
							&& bertlv.getValueBytes().length == 1) {
						// An outcome of 0xA0 with FF71 as the only tag gives SELECT_COMPLETE, and
						// any extra tag gives SELECT_MANUAL. The candidate AIDs are not parsed and
						// stay null in both cases.
						if (bertlv.getValueBytes()[0] == (byte) 0xa0) {
							if (nodeList.keySet().size() == 1) {
								selectApplicationResult
										.setResult(MPosSelectApplicationResult.SelectApplication.SELECT_COMPLETE);
								selectApplicationResult.setAids(null);
							} else {
								selectApplicationResult
										.setResult(MPosSelectApplicationResult.SelectApplication.SELECT_MANUAL);
								selectApplicationResult.setAids(null);
							}
							startEmvTradeListener.onStartEmvTradeSucc(selectApplicationResult);
						} else if (bertlv.getValueBytes()[0] == (byte) 0xFE) {
							selectApplicationResult
									.setResult(MPosSelectApplicationResult.SelectApplication.IC_CARD_FALLBACK);
							selectApplicationResult.setAids(null);
							startEmvTradeListener.onStartEmvTradeSucc(selectApplicationResult);
						} else if (bertlv.getValueBytes()[0] == (byte) 0xFF) {
							notifyError(21);
						} else {
							notifyError(19);
						}
					} else {
						notifyError(19);
					}
				}
			}
		} else if (mCommandId == COMMAND_FINAL_SELECT) {
			if (finalSelectListener != null) {
				MPosSelectApplicationResult selectApplicationResult = new MPosSelectApplicationResult();
				if (res.getData() == null) {
					notifyError(19);
				} else {
					Hashtable<String, BERTLV> nodeList = TlvUtils
							.parseTLV(res.getData());
					BERTLV bertlv = nodeList
							.get("FF71");
					if (bertlv != null && bertlv.getValueBytes() != null
							&& bertlv.getValueBytes().length == 1) {
						// Decoded by the same rules as the start trade reply: 0xA0 completes or
						// asks for manual choice, 0xFE falls back, 0xFF is error 21.
						if (bertlv.getValueBytes()[0] == (byte) 0xa0) {
							if (nodeList.keySet().size() == 1) {
								selectApplicationResult
										.setResult(MPosSelectApplicationResult.SelectApplication.SELECT_COMPLETE);
								selectApplicationResult.setAids(null);
							} else {
								selectApplicationResult
										.setResult(MPosSelectApplicationResult.SelectApplication.SELECT_MANUAL);
								selectApplicationResult.setAids(null);
							}
							finalSelectListener.onFinalSelectSucc(selectApplicationResult);
						} else if (bertlv.getValueBytes()[0] == (byte) 0xFE) {
							selectApplicationResult
									.setResult(MPosSelectApplicationResult.SelectApplication.IC_CARD_FALLBACK);
							selectApplicationResult.setAids(null);
							finalSelectListener.onFinalSelectSucc(selectApplicationResult);
						} else if (bertlv.getValueBytes()[0] == (byte) 0xFF) {
							notifyError(21);
						} else {
							notifyError(19);
						}
					} else {
						notifyError(19);
					}
				}
			}
		} else if (mCommandId == COMMAND_EMV_PROCESS) {
			if (emvProcessListener != null) {
				MPosEMVProcessResult mPosEMVProcessResult = new MPosEMVProcessResult();
				if (res.getData() == null) {
					notifyError(19);
				} else {
					Hashtable<String, BERTLV> nodeList = TlvUtils
							.parseTLV(res.getData());
					String pan = null;
					BERTLV bertlv = nodeList
							.get("FF71");
					if (bertlv != null && bertlv.getValueBytes() != null
							&& bertlv.getValueBytes().length == 1) {
						// 0xA0 is the normal outcome. Its data carries the CVM in FF6C, the PAN in
						// FF03, and the optional track 2, name, expiry and serial.
						if (bertlv.getValueBytes()[0] == (byte) 0xa0) {
							if (res.getData() != null) {
								BERTLV cvmTLV = nodeList
										.get("FF6C");
								MPosEMVProcessResult.CardHolderAuthentication cardHolderAuthentication = null;

								if (cvmTLV != null
										&& cvmTLV.getValueBytes() != null
										&& cvmTLV.getValueBytes().length == 1) {
									// The CVM byte maps as follows: 0x01 online PIN, 0x02 offline
									// PIN, 0x05 credential check.
									if (cvmTLV.getValueBytes()[0] == (byte) 0x01) {
										cardHolderAuthentication = MPosEMVProcessResult.CardHolderAuthentication.ONLINE_PIN_AUTH;
									} else if (cvmTLV.getValueBytes()[0] == (byte) 0x02) {
										cardHolderAuthentication = MPosEMVProcessResult.CardHolderAuthentication.OFFLINE_PIN_AUTH;
									} else if (cvmTLV.getValueBytes()[0] == (byte) 0x05) {
										cardHolderAuthentication = MPosEMVProcessResult.CardHolderAuthentication.CREDENTIAL_AUTH;
									} else {
										notifyError(19);
									}
								} else {
									notifyError(19);
								}
								BERTLV panTLV = nodeList
										.get("FF03");
								BERTLV track2TLV = nodeList
										.get("57");
								if (track2TLV != null
										&& track2TLV.getValueBytes() != null) {
									try {
										// Track 2 and the card fields below are decoded as GBK. A
										// failure leaves that field unset and is ignored.
										mPosEMVProcessResult
												.setTrack2(new String(track2TLV
														.getValueBytes(), "gbk"));
									} catch (Exception e) {
									}

								}
								BERTLV cardHolderNameTLV = nodeList
										.get("5F20");
								if (cardHolderNameTLV != null
										&& cardHolderNameTLV.getValueBytes() != null) {
									try {
										mPosEMVProcessResult
												.setCardHolderName(new String(
														cardHolderNameTLV
																.getValueBytes(),
														"gbk"));
									} catch (Exception e) {
									}
								}
								BERTLV expireDataTLV = nodeList
										.get("5F24");
								if (expireDataTLV != null
										&& expireDataTLV.getValueBytes() != null) {
									try {
										// Only the first four characters of the 5F24 text are
										// kept, so six characters such as 251231 become 2512. Text
										// shorter than four characters throws, and the field stays
										// unset.
										mPosEMVProcessResult
												.setExpireData(new String(
														expireDataTLV
																.getValueBytes(),
														"gbk").substring(0, 4));
									} catch (Exception e) {
									}
								}
								BERTLV panSerialNumTLV = nodeList
										.get("5F34");
								if (panSerialNumTLV != null
										&& panSerialNumTLV.getValueBytes() != null) {
									try {
										mPosEMVProcessResult
												.setPanSerial(new String(
														panSerialNumTLV
																.getValueBytes(),
														"gbk"));
									} catch (Exception e) {
									}
								}

								if (panTLV == null) {
									notifyError(19);
								}

								try {
									pan = new String(panTLV.getValueBytes(),
											"US-ASCII");

								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();

									notifyError(19);
								}

								mPosEMVProcessResult
										.setAuthentication(cardHolderAuthentication);
								mPosEMVProcessResult.setPan(pan);
								emvProcessListener.onEMVProcessSucc(mPosEMVProcessResult);

							} else {
								notifyError(19);
							}
						} else if (bertlv.getValueBytes()[0] == (byte) 0xFE) {
							// The fallback result carries only IC_FALL_BACK as its authentication,
							// and the PAN and card fields stay unset.
							mPosEMVProcessResult
									.setAuthentication(MPosEMVProcessResult.CardHolderAuthentication.IC_FALL_BACK);
							emvProcessListener.onEMVProcessSucc(mPosEMVProcessResult);
						} else if (bertlv.getValueBytes()[0] == (byte) 0xFF) {
							notifyError(21);
						} else {
							notifyError(19);
						}
					} else {
						notifyError(19);
					}
				}
			}
		} else if (mCommandId == COMMAND_EMV_CONTINUE_TRADE) {
			if (emvContinueTradeListener != null) {
				MPosEMVContinueTradeResult mPartPosEMVContinueTradeResult = new MPosEMVContinueTradeResult();

				if (res.getData() == null) {
					notifyError(19);
				} else {
					Hashtable<String, BERTLV> nodeList = TlvUtils
							.parseTLV(res.getData());
					BERTLV bertlv = nodeList
							.get("FF71");
					if (bertlv != null && bertlv.getValueBytes() != null
							&& bertlv.getValueBytes().length == 1) {
						// 0x00 approve and 0x02 online both need an FF56 block and pass it on
						// without its first byte, the slot where configDol puts its tag count.
						// 0x01 denial needs no DOL, 0xA0 is error 19 and 0xFF is error 21.
						if (bertlv.getValueBytes()[0] == (byte) 0x00) {
							MPosEMVContinueTradeResult.EMVContinueTradeOption option = MPosEMVContinueTradeResult.EMVContinueTradeOption.APPROVE;
							BERTLV dolTLV = nodeList
									.get("FF56");
							if (dolTLV != null && dolTLV.getValueBytes() != null) {
								// The copy starts at index 1, so an FF56 value of 02 9F 27 95
								// reaches the listener as 9F 27 95.
								byte[] temp = new byte[dolTLV.getValueBytes().length - 1];
								System.arraycopy(dolTLV.getValueBytes(), 1,
										temp, 0,
										dolTLV.getValueBytes().length - 1);
								mPartPosEMVContinueTradeResult.setOption(option);
								mPartPosEMVContinueTradeResult.setDol(temp);
								emvContinueTradeListener.onEMVContinueTradeSucc(mPartPosEMVContinueTradeResult);
							} else {
								notifyError(19);
							}
						} else if (bertlv.getValueBytes()[0] == (byte) 0x01) {
							mPartPosEMVContinueTradeResult
									.setOption(MPosEMVContinueTradeResult.EMVContinueTradeOption.DENIAL);
							emvContinueTradeListener.onEMVContinueTradeSucc(mPartPosEMVContinueTradeResult);
						} else if (bertlv.getValueBytes()[0] == (byte) 0x02) {
							MPosEMVContinueTradeResult.EMVContinueTradeOption option = MPosEMVContinueTradeResult.EMVContinueTradeOption.ONLINE_REQUEST;
							BERTLV dolTLV = nodeList
									.get("FF56");
							if (dolTLV != null && dolTLV.getValueBytes() != null) {
								byte[] temp = new byte[dolTLV.getValueBytes().length - 1];
								System.arraycopy(dolTLV.getValueBytes(), 1,
										temp, 0,
										dolTLV.getValueBytes().length - 1);
								mPartPosEMVContinueTradeResult.setOption(option);
								mPartPosEMVContinueTradeResult.setDol(temp);
								emvContinueTradeListener.onEMVContinueTradeSucc(mPartPosEMVContinueTradeResult);
							} else {
								notifyError(19);
							}
						} else if (bertlv.getValueBytes()[0] == (byte) 0xa0) {
							notifyError(19);
						} else if (bertlv.getValueBytes()[0] == (byte) 0xFF) {
							notifyError(21);
						} else {
							notifyError(19);
						}
					} else {
						notifyError(19);
					}
				}
			}
		} else if (mCommandId == COMMAND_EMV_COMPLETE) {
			if (emvCompleteListener != null) {
				MPosEMVCompleteResult mPartPosEMVCompleteResult = new MPosEMVCompleteResult();
				if (res.getData() != null) {
					Hashtable<String, BERTLV> nodeList = TlvUtils
							.parseTLV(res.getData());
					BERTLV bertlv = nodeList
							.get("FF71");
					if (bertlv != null && bertlv.getValueBytes() != null
							&& bertlv.getValueBytes().length == 1) {
						// 0x00 approve and 0x01 deny need FF56 and drop its first byte. Any other
						// one-byte outcome is reported as a success with IC_TRADE_FAILED, not as
						// an error.
						if (bertlv.getValueBytes()[0] == (byte) 0x00) {
							MPosEMVCompleteResult.AC ac = MPosEMVCompleteResult.AC.AC_APPROVE;
							BERTLV dolTLV = nodeList
									.get("FF56");
							if (dolTLV != null && dolTLV.getValueBytes() != null) {
								byte[] temp = new byte[dolTLV.getValueBytes().length - 1];
								System.arraycopy(dolTLV.getValueBytes(), 1,
										temp, 0,
										dolTLV.getValueBytes().length - 1);
								mPartPosEMVCompleteResult.setAc(ac);
								mPartPosEMVCompleteResult.setResponDOL(temp);
								emvCompleteListener.onEMVCompleteSucc(mPartPosEMVCompleteResult);
							} else {
								notifyError(19);
							}
						} else if (bertlv.getValueBytes()[0] == (byte) 0x01) {
							MPosEMVCompleteResult.AC ac = MPosEMVCompleteResult.AC.AC_DENIAL;
							BERTLV dolTLV = nodeList
									.get("FF56");
							if (dolTLV != null && dolTLV.getValueBytes() != null) {
								byte[] temp = new byte[dolTLV.getValueBytes().length - 1];
								System.arraycopy(dolTLV.getValueBytes(), 1,
										temp, 0,
										dolTLV.getValueBytes().length - 1);
								mPartPosEMVCompleteResult.setAc(ac);
								mPartPosEMVCompleteResult.setResponDOL(temp);
								emvCompleteListener.onEMVCompleteSucc(mPartPosEMVCompleteResult);
							} else {
								notifyError(19);
							}
						} else {
							mPartPosEMVCompleteResult
									.setAc(MPosEMVCompleteResult.AC.IC_TRADE_FAILED);
							emvCompleteListener.onEMVCompleteSucc(mPartPosEMVCompleteResult);
						}
					} else {
						notifyError(19);
					}
				} else {
					notifyError(19);
				}
			}
		} else if (mCommandId == COMMAND_EMV_STOP) {
			if (emvStopListener != null) {
				emvStopListener.onEMVStopSucc();
			}
		} else if (mCommandId == COMMAND_LOAD_TRACK_KEY) {
			if (loadTrackKeyListener != null) {
				loadTrackKeyListener.onLoadTrackKeySucc();
			}
		} else if (mCommandId == COMMAND_LOAD_PIN_KEY) {
			if (loadPinKeyListener != null) {
				loadPinKeyListener.onLoadPinKeySucc();
			}
		} else if (mCommandId == COMMAND_LOAD_MAC_KEY) {
			if (loadMacKeyListener != null) {
				loadMacKeyListener.onLoadMacKeySucc();
			}
		} else if (mCommandId == COMMAND_LOAD_SESSION_KEY) {
			if (loadSessionKeyListener != null) {
				loadSessionKeyListener.onLoadSessionKeySucc();
			}
		} else if (mCommandId == COMMAND_CALC_MAC) {
			if (calcMacListener != null) {
				if (res.getData() != null) {
					Hashtable<String, BERTLV> nodeList = TlvUtils
							.parseTLV(res.getData());
					// The MAC comes back in FF0E as raw bytes. A missing tag is error 19.
					BERTLV mBertlv = nodeList.get("FF0E");
					if (mBertlv != null) {
						byte[] macCipher = mBertlv.getValueBytes();
						calcMacListener.onCalcMacSucc(macCipher);
					} else {
						notifyError(19);
					}
				} else {
					notifyError(19);
				}
			}
		} else if (mCommandId == COMMAND_INPUT_PIN) {
			if (inputPinListener != null) {
				if (res.getData() != null) {
					Hashtable<String, BERTLV> nodeList = TlvUtils
							.parseTLV(res.getData());
					BERTLV mBertlv = nodeList
							.get("FF07");
					if (mBertlv != null) {
						byte[] pinCipher = mBertlv.getValueBytes();
						inputPinListener.onInputPinSucc(pinCipher);
					} else {
						notifyError(19);
					}
				} else {
					notifyError(19);
				}
			}
		} else if (mCommandId == COMMAND_TRACK_DATA_CIPHER) {
			// Both cipher track ids share dispatchCipherTrackData, so the two request forms yield
			// the same callback.
			dispatchCipherTrackData(res.getData());
		} else if (mCommandId == COMMAND_TRACK_DATA_CIPHER_ALT) {
			dispatchCipherTrackData(res.getData());
		} else if (mCommandId == COMMAND_TRACK_DATA_PLAIN) {
			dispatchPlainTrackData(res.getData());
		} else if (mCommandId == COMMAND_PAN_CIPHER) {
			dispatchPanCipher(res.getData());
		} else if (mCommandId == COMMAND_PAN) {
			dispatchPan(res.getData());
		} else if (mCommandId == COMMAND_TRACK_DATA_PLAIN) {
			dispatchPlainTrackData(res.getData());
		} 
		else if (mCommandId == COMMAND_QUERY_KEY_INFO) { //查询主密钥
			if (querryKeyInfoListener != null) {
				// 0xffffffff is the int -1, and the byte is sign-extended before the compare, so a
				// first byte of 0xFF means no master key. Any other byte is passed on as the key
				// info.
				if (res.getData().length > 0) {
					if (0xffffffff != res.getData()[0]) { //判断返回值是否有主密钥
						querryKeyInfoListener.onQuerryKeyInfoSucc(
								BasicReaderListeners.QuerryMasterKeyResult.HAS_MATERKEY,
								res.getData()[0]);
					} else {
						querryKeyInfoListener.onQuerryKeyInfoSucc(
								BasicReaderListeners.QuerryMasterKeyResult.NO_MASTERKEY, null);

					}
				} else {
					notifyError(19);
				}
			}
		} else if (mCommandId == COMMAND_ACQUIRE_TERMINAL_AUTHEN) {
			if (acquireTerminalAuthenDataListener != null) {
				// The authentication data is passed through raw, with no length or tag check.
				acquireTerminalAuthenDataListener.onAcquireTerminalAuthenDataSucc(res.getData());
			}
		} else if (mCommandId == COMMAND_DISPATCH_SERVER_AUTHEN) {
			if (dispatchServerAuthenDataListener != null) {
				dispatchServerAuthenDataListener.onDispatchServerAuthenDataSucc();
			}
		} else if (mCommandId == COMMAND_ACQUIRE_KEY_LOAD_REQUEST) {
			if (acquireKeyLoadRequestDataListener != null) {
				acquireKeyLoadRequestDataListener.onAcquireKeyLoadRequestDataSucc(res.getData());
			}
		} else if (mCommandId == COMMAND_UPDATE_MASTER_KEY) {//下载主密钥
			if (updateMasterKeyListener != null) {
				updateMasterKeyListener.onUpdateMasterKeySucc();
			}
		} else if (mCommandId == COMMAND_UPDATE_MASTER_KEY_ALT) {//下载主密钥
			if (updateMasterKeyListener != null) {
				updateMasterKeyListener.onUpdateMasterKeySucc();
			}
		} else if (mCommandId == COMMAND_LOAD_MASTER_KEY) {//导入主密钥 
			if (loadMasterKeyListener != null) {
				// Success is reported only when the reply carries data. With no data, no callback
				// is made.
				if (res.getData() != null) {
					TlvUtils.parseTLV(res.getData());
					loadMasterKeyListener.onLoadMasterKeySucc();
				}
			}
		} else if(mCommandId == COMMAND_ENTER_FIRMWARE_UPDATE_MODE){//通知硬件进入固件更新模式
			if(enterFirmwareUpdateModeListener != null){
				enterFirmwareUpdateModeListener.onEnterFirmwareUpdateModeSucc();
			}
		} else if (mCommandId == COMMAND_CREATE_KEY_PAIR) {//生成密钥对
			if (res.getData() != null) {
				Hashtable<String, BERTLV> nodeList = TlvUtils.parseTLV(res.getData());
				BERTLV publicKey = nodeList.get("FF78");
				// The FF78 public key is passed on as hex text.
				createKeyPairListener.onCreateKeyPairListtener(ByteUtils.byte2hex(publicKey.getValueBytes()));
			}
		} else if (mCommandId == COMMAND_GET_CIPHER_DATA) {//获取安全数据
			if (res.getData() != null) {
				Hashtable<String, BERTLV> nodeList = TlvUtils.parseTLV(res.getData());
				BERTLV getdData = nodeList.get("FF73");
				// FF73 holds the secured output, passed on as raw bytes.
				getCipherDataListener.onGetCipherData(getdData.getValueBytes());
			}
		} else if (mCommandId == COMMAND_WAIT_FOR_INPUT_DATA) {//等待输入数据
			if (res.getData() != null) {
				String showText = "";
				Hashtable<String, BERTLV> nodeList = TlvUtils.parseTLV(res.getData());
				BERTLV getShowText = nodeList.get("FF31");
				if(getShowText != null){
					try {
						// The entered text is read from FF31 as ASCII. A missing FF31 gives an
						// empty string, which is still reported as success.
						showText = new String(getShowText.getValueBytes(),"US-ASCII");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						showText = "";
					}
				}
				waitForInputDataListener.onWaitForInputDataSucc(showText);
			}
		}
	}

	/**
	 * 按当前命令通知对应回调接口出错
	 */
	private void notifyError(int iSW) {
		// Sends an error code to the onError of the listener for mCommandId, with the text from
		// MPosResultCode.getDescription. The codes seen here are a raw status word, 19 for
		// malformed or missing reply data, 21 for an outcome byte of 0xFF, 3 for a timeout, 4095
		// for a print build failure, and whatever onFailure passes.
		if (debugEnabled) {
			Log.e(LOG_TAG, "error mCommandId=" + mCommandId);
		}
		String errDesc = MPosResultCode.getDescription(iSW);
		// With a cancelTradeListener set, 0x8E11 is treated as a successful cancel. This is
		// checked before the command id, so the pending command then gets no error callback.
		if(cancelTradeListener != null && iSW == 0x8E11){
			cancelTradeListener.onCancelTradeSucc();//取消交易成功读卡器返回8E11
		}else if (mCommandId == COMMAND_RESET_DEVICE) {
			if (resetDeviceListener != null) {// 复位当前设备
				resetDeviceListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_DEVICE_CAPABILITY) {
			if (getDeviceCapabilityListener != null) {// 获取设备能力
				getDeviceCapabilityListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_DATE_TIME) {
			if (getDateTimeListener != null) { // 获取设备时间
				getDateTimeListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_SET_DATE_TIME) {
			if (setDateTimeListener != null) { // 设置设备时间
				setDateTimeListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_DEVICE_INFO) {
			if (getDeviceInfoListener != null) { // 获取设备信息
				getDeviceInfoListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_SET_TERMINAL_INFO) {
			if (setTerminalInfoListener != null) { // 设置终端信息
				setTerminalInfoListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_TEST_COMM_LINK) {
			if (testCommunicationLinkListener != null) { // 测试和设备的联通性
				testCommunicationLinkListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_CHECK_IC_CARD_ON) { // 检查IC卡是否在位
			if (checkICCardOnListener != null) {
				// Errors for the card presence check become a false result, not onError.
				checkICCardOnListener.onCheckICCardOnSucc(false);
			}
		} else if (mCommandId == COMMAND_WAITING_CARD) {
			if (waitingCardListener != null) { // 等待磁卡或IC卡刷卡或插卡
				waitingCardListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_WAITING_CARD_UNPLUG) {
			if (waitingCardUnplugListener != null) { //等待IC卡拔卡
				waitingCardUnplugListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_POWER_UP_IC_CARD) {
			if (powerUpICCardListener != null) { // IC卡上电
				powerUpICCardListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_POWER_DOWN_IC_CARD) {
			if (powerDownICCardListener != null) { // IC卡下电
				powerDownICCardListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_SEND_APDU) { //发送APDU指令
			if (sendAPDUListener != null) {
				sendAPDUListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_CLEAR_SCREEN_BACKLIGHT_OFF) {
			if (clearScreenAndBackLightOffListener != null) { // 清屏并关闭背光
				clearScreenAndBackLightOffListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_SET_BACKLIGHT_LEVEL) {
			if (setBackLightLevelListener != null) {
				setBackLightLevelListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_BACKLIGHT_OFF) {
			if (backLightOffListener != null) { //关闭背光
				backLightOffListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_BACKLIGHT_ON) {
			if (backLightOnListener != null) { // 打开背光
				backLightOnListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_CLEAR_SCREEN) { //　清屏
			if (clearScreenListener != null) {
				clearScreenListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_DISPLAY_LINES) { //显示文本行
			if (displayLinesListener != null) {
				displayLinesListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_DISPLAY_LINES_ALT) {
			if (displayLinesListener != null) {
				displayLinesListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_BEEP) { // 蜂鸣
			if (beepListener != null) {
				beepListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_LIGHT_ON) { // 灯光开
			if (lightOnListener != null) {
				lightOnListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_LIGHT_OFF) { //　灯光关
			if (lightOffListener != null) {
				lightOffListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_DEVICE_ELECTRICITY) { // 获取设备电量
			if (getDeviceElectricityListener != null) {
				getDeviceElectricityListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_RESERVED_PRINT_A) {

		} else if (mCommandId == COMMAND_LOAD_X509_CRT) { // 导入X509证书
			if (loadX509CrtListener != null) {
				loadX509CrtListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_REQUEST_RSA_PIN) {
			if (requestRSAPinListener != null) {
				requestRSAPinListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_RESERVED_PRINT_B) {

		} else if (mCommandId == COMMAND_RESERVED_PRINT_C) {

		} else if (mCommandId == COMMAND_RESERVED_PRINT_D) { //打印
			if (printListener != null) {
				printListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_RESERVED_PRINT_E) {

		} else if (mCommandId == COMMAND_WRITE_REVERSAL) { //　写冲正
			if (writeReversalListener != null) {
				writeReversalListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_READ_REVERSAL) { //　读冲正
			if (readReversalListener != null) {
				readReversalListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_CLEAR_REVERSAL) { // 清除冲正
			if (clearReversalListener != null) {
				clearReversalListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_ADD_AID) { //添加AIDs
			if (addAidListener != null) {
				addAidListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_CLEAR_AIDS) { //清除AIDs
			if (clearAidsListener != null) {
				clearAidsListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_DELETE_AID) { //删除AID
			if (deleteAidListener != null) {
				deleteAidListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_ADD_PUBLIC_KEY) { //添加公钥
			if (addPubKeyListener != null) {
				addPubKeyListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_DELETE_PUBLIC_KEY) { //删除公钥
			if (deletePubKeyListener != null) {
				deletePubKeyListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_CLEAR_PUBLIC_KEYS) { //清除公钥
			if (clearPubKeysListener != null) {
				clearPubKeysListener.onError(iSW, errDesc);
			}

		} else if (mCommandId == COMMAND_SET_TLV) { //设置TLV数据
			if (setTLVListener != null) {
				setTLVListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_CONFIG_DOL) { //配置DOL
			if (configDolListener != null) {
				configDolListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_GET_DOL_DATA) { //获取DOL
			if (getDolDataListener != null) {
				getDolDataListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_START_EMV_TRADE) { //开始EMV交易
			if (startEmvTradeListener != null) {
				startEmvTradeListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_FINAL_SELECT) { //最终选择
			if (finalSelectListener != null) {
				finalSelectListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_EMV_PROCESS) { //处理EMV
			if (emvProcessListener != null) {
				emvProcessListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_EMV_CONTINUE_TRADE) { //继续EMV交易
			if (emvContinueTradeListener != null) {
				emvContinueTradeListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_EMV_COMPLETE) { //EMV交易结束
			if (emvCompleteListener != null) {
				emvCompleteListener.onError(iSW, errDesc);
			}

		} else if (mCommandId == COMMAND_EMV_STOP) {
			if (emvStopListener != null) {
				emvStopListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_LOAD_TRACK_KEY) { //载入磁道密钥
			if (loadTrackKeyListener != null) {
				loadTrackKeyListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_LOAD_PIN_KEY) { //载入PIN密钥
			if (loadPinKeyListener != null) {
				loadPinKeyListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_LOAD_MAC_KEY) { //载入MAC密钥
			if (loadMacKeyListener != null) {
				loadMacKeyListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_LOAD_SESSION_KEY) { 
			if (loadSessionKeyListener != null) {
				loadSessionKeyListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_CALC_MAC) { //计算MAC
			if (calcMacListener != null) {
				calcMacListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_INPUT_PIN) { //输入PIN
			if (inputPinListener != null) {
				inputPinListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_TRACK_DATA_CIPHER) { //获取密文磁道
			if (getTrackDataCipherListener != null) {
				getTrackDataCipherListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_TRACK_DATA_PLAIN) { //获取明文磁道
			if (getTrackDataPlainListener != null) {
				getTrackDataPlainListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_PAN_CIPHER) { //获取加密PAN
			if (getPANCipherListener != null) {
				getPANCipherListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_PAN) { //获取PAN
			if (getPANListener != null) {
				getPANListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_QUERY_KEY_INFO) { //查询主密钥
			if (querryKeyInfoListener != null) {
				querryKeyInfoListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_ACQUIRE_TERMINAL_AUTHEN) { //获取终端认证数据
			if (acquireTerminalAuthenDataListener != null) {
				acquireTerminalAuthenDataListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_DISPATCH_SERVER_AUTHEN) { //下发服务器认证数据
			if (dispatchServerAuthenDataListener != null) {
				dispatchServerAuthenDataListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_ACQUIRE_KEY_LOAD_REQUEST) { //获取密钥下载请求数据
			if (acquireKeyLoadRequestDataListener != null) {
				acquireKeyLoadRequestDataListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_UPDATE_MASTER_KEY) { //下载主密钥
			if (updateMasterKeyListener != null) {
				updateMasterKeyListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_LOAD_MASTER_KEY) { //导入主密钥 
			if (loadMasterKeyListener != null) {
				loadMasterKeyListener.onError(iSW, errDesc);
			}
		} else if(mCommandId == COMMAND_ENTER_FIRMWARE_UPDATE_MODE){ //进入固件更新模式
			if(enterFirmwareUpdateModeListener != null){
				enterFirmwareUpdateModeListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_KEYBOARD) { //获取键盘输入
			if (getDeviceKeyBoardListener != null) {
				getDeviceKeyBoardListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_KEYBOARD) {
			if (getDeviceKeyBoardListener != null) {
				getDeviceKeyBoardListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_GET_USER_DATA) { //获取用户数据
			// getUserDataListener wins when both are set, so a taximeter request's error reaches
			// the user data listener if one is left from an earlier call.
			if (getUserDataListener != null) {
				getUserDataListener.onError(iSW, errDesc);
			} else if (getTaximeterDataListener != null) {
				getTaximeterDataListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_SET_USER_DATA) { //设置用户数据
			if (setUserDataListener != null) {
				setUserDataListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_QPBOC_START) { //开始一笔QPBOC交易
			if (qpbocStartListener != null) {
				qpbocStartListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_READ_OFFLINE_FLOW) { //读取离线流水
			if (readOfflineFlowListener != null) {
				readOfflineFlowListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_DELETE_OFFLINE_FLOW) { //删除离线流水
			if (deleteOfflineFlowListener != null) {
				deleteOfflineFlowListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_DELETE_ALL_OFFLINE_FLOW) { //删除所有离线流水
			if (deleteAllOfflineFlowListener != null) {
				deleteAllOfflineFlowListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_GET_OFFLINE_FLOW_NUM) { //获得离线流水数量
			if (getOfflineFlowNumListener != null) {
				getOfflineFlowNumListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_CREATE_KEY_PAIR) { //生成密钥对
			if (createKeyPairListener != null) {
				createKeyPairListener.onError(iSW, errDesc);
			}
		} else if (mCommandId == COMMAND_UPDATE_MASTER_KEY_ALT) { //下载主密钥
			if (updateMasterKeyListener != null) {
				updateMasterKeyListener.onError(iSW, errDesc);
			}
		}else if (mCommandId == COMMAND_GET_CIPHER_DATA) { //获取安全数据
			if (getCipherDataListener != null) {
				getCipherDataListener.onError(iSW, errDesc);
			}
		}else if (mCommandId == COMMAND_WAIT_FOR_INPUT_DATA) { //等待输入数据
			if (waitForInputDataListener != null) {
				waitForInputDataListener.onError(iSW, errDesc);
			}
		}
	}

	@Override
	public final void onDataReceived(byte[] data) {
		byte[] dataPacket = data;
		// Fewer than two bytes cannot hold SW1 and SW2, so such a frame is reported as error 19
		// before any parsing.
		if (dataPacket.length < 2) {
			notifyError(19);
			return;
		}
		BasicResponsePacket res = new BasicResponsePacket();
		// fromBytes splits the frame into data and status bytes, and the checks below run on the
		// parsed packet.
		res.fromBytes(data);
		if (debugEnabled) {
			Log.e(LOG_TAG, "SW1:" +Integer.toHexString((int)(res.getSw1()&0xFF))+" SW2:"+Integer.toHexString((int)(res.getSw2()&0xFF)));
		}
		// Same status word rule as dispatchResponse: anything other than 0x9000 goes to
		// notifyError as the error code, for example 0x6A82.
		int sw = (res.getSw1()& 0xFF)*256 + (res.getSw2()& 0xFF);
		if (sw != 0x9000) {
			notifyError(sw);
			return;
		} else {
			if (debugEnabled) {
				Log.e(LOG_TAG, "mCommandId=" + mCommandId);
			}
		}
		// Success handling picks a branch by mCommandId, and at most one branch runs.
		if (mCommandId == COMMAND_RESET_DEVICE) {
			if (resetDeviceListener != null) {
				resetDeviceListener.onResetDeviceSucc();
			}
		} else if (mCommandId == COMMAND_DEVICE_CAPABILITY) {
			byte[] data2 = res.getData();
			dispatchDeviceCapability(data2);
		} else if (mCommandId == COMMAND_DATE_TIME) {
			if (getDateTimeListener != null) {
				try {
					String dateTime = new String(res.getData(), "US-ASCII");
					getDateTimeListener.onGetDateTimeSucc(dateTime);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					getDateTimeListener.onError(19, MPosResultCode.getDescription(19));
				}
			}
		} else if (mCommandId == COMMAND_SET_DATE_TIME) {
			if (setDateTimeListener != null) {
				setDateTimeListener.onSetDateTimeSucc();
			}
		} else if (mCommandId == COMMAND_DEVICE_INFO) {
			if (getDeviceInfoListener != null) {
				MPosDeviceInfo devInfo = parseDeviceInfo(res.getData());
				// The manufacturer check runs only when the reply held a one-byte FF1C, and
				// compares it with the code getDeviceInfo stored.
				if(devInfo.manufacturerCode == null){
					getDeviceInfoListener.onGetDeviceInfoSucc(devInfo);
				}else{
					if(devInfo.manufacturerCode != null && devInfo.manufacturerCode == manufacturerCode){
						getDeviceInfoListener.onGetDeviceInfoSucc(devInfo);
					}else{
						getDeviceInfoListener.onError(2, "厂商代码错");
					}
				}
			}
		} else if (mCommandId == COMMAND_SET_TERMINAL_INFO) {
			if (setTerminalInfoListener != null) {
				setTerminalInfoListener.onSetTerminalInfoSucc();
			}
		} else if (mCommandId == COMMAND_TEST_COMM_LINK) {
			if (testCommunicationLinkListener != null) {
				testCommunicationLinkListener.onTestCommunicationLinkSucc();
			}
		} else if (mCommandId == COMMAND_CHECK_IC_CARD_ON) {
			if (checkICCardOnListener != null) {
				checkICCardOnListener.onCheckICCardOnSucc(true);
			}
		} else if (mCommandId == COMMAND_WAITING_CARD) {
			if (waitingCardListener != null) {
				if (res.getData() != null) {
					// The card type is the one-byte FF4E value: 0x01 magnetic, 0x02 IC, 0x04
					// contactless. Anything else is error 19.
					Hashtable<String, BERTLV> nodeList = TlvUtils.parseTLV(res.getData());
					BERTLV cardTypeTLV = nodeList.get("FF4E");
					if (cardTypeTLV != null) {
						if (cardTypeTLV.getLength() != 1) {
							waitingCardListener.onError(19, MPosResultCode.getDescription(19));
							return;
						}
						byte cardType = cardTypeTLV.getValueBytes()[0];
						if (cardType == (byte) (0x02)) {
							waitingCardListener.onWaitingCardSucc(BasicReaderListeners.CardType.IC_CARD);
						} else if (cardType == (byte) (0x01)) {
							waitingCardListener.onWaitingCardSucc(BasicReaderListeners.CardType.MAGNETIC_CARD);
						} else if (cardType == (byte) (0x04)) {
							waitingCardListener.onWaitingCardSucc(BasicReaderListeners.CardType.RF_CARD);
						} else {
							waitingCardListener.onError(19, MPosResultCode.getDescription(19));
						}
					} else {
						waitingCardListener.onError(19, MPosResultCode.getDescription(19));
						notifyError(19);
					}
				} else {
					notifyError(19);
				}
			}
		} else if (mCommandId == COMMAND_WAITING_CARD_UNPLUG) {
			if (waitingCardUnplugListener != null) {
				waitingCardUnplugListener.onWaitingCardUnplugSucc();
			}
		} else if (mCommandId == COMMAND_POWER_UP_IC_CARD) {
			if (powerUpICCardListener != null) {
				powerUpICCardListener.onPowerUpICCardSucc();
			}
		} else if (mCommandId == COMMAND_POWER_DOWN_IC_CARD) {
			if (powerDownICCardListener != null) {
				powerDownICCardListener.onPowerDownICCardSucc();
			}
		} else if (mCommandId == COMMAND_SEND_APDU) {
			if (sendAPDUListener != null) {
				if (res.getData() != null) {
					Hashtable<String, BERTLV> nodeList = TlvUtils.parseTLV(res.getData());
					// The card's answer to the APDU is the FF4D value of the reply.
					byte[] sendApdu = nodeList.get("FF4D").getValueBytes();
					sendAPDUListener.onSendAPDUSucc(sendApdu);
				} else {
					notifyError(19);
				}
			}
		} else if (mCommandId == COMMAND_CLEAR_SCREEN_BACKLIGHT_OFF) {
			if (clearScreenAndBackLightOffListener != null) {
				clearScreenAndBackLightOffListener.onClearScreenAndBackLightOffSucc();
			}
		} else if (mCommandId == COMMAND_SET_BACKLIGHT_LEVEL) {
			if (setBackLightLevelListener != null) {
				setBackLightLevelListener.onSetBackLightLevelSucc();
			}
		} else if (mCommandId == COMMAND_BACKLIGHT_OFF) {
			if (backLightOffListener != null) {
				backLightOffListener.onBackLightOffSucc();
			}
		} else if (mCommandId == COMMAND_BACKLIGHT_ON) {
			if (backLightOnListener != null) {
				backLightOnListener.onBackLightOnSucc();
			}
		} else if (mCommandId == COMMAND_CLEAR_SCREEN) {
			if (clearScreenListener != null) {
				clearScreenListener.onClearScreenSucc();
			}
		} else if (mCommandId == COMMAND_DISPLAY_LINES) {
			if (displayLinesListener != null) {
				displayLinesListener.onDisplayLinesSucc();
			}
		} else if (mCommandId == COMMAND_DISPLAY_LINES_ALT) {
			if (displayLinesListener != null) {
				displayLinesListener.onDisplayLinesSucc();
			}
		} else if (mCommandId == COMMAND_BEEP) {
			if (beepListener != null) {
				beepListener.onBeepSucc();
			}
		} else if (mCommandId == COMMAND_KEYBOARD) {
			if (getDeviceKeyBoardListener != null) {
				byte[] data2 = res.getData();
				MPosKeyBoardData mPosKeyBoardData = new MPosKeyBoardData();
				if (data2 != null) {
					// The first data byte means confirm for 0x0D and cancel for 0x1B; any other
					// value is reported as a timeout.
					if (data2[0] == 0x0d) {
						mPosKeyBoardData.setInputConfirm(true);
					} else if (data2[0] == 0x1b) {
						mPosKeyBoardData.setInputCancle(true);
					} else {
						mPosKeyBoardData.setTimeOut(true);
					}
					getDeviceKeyBoardListener.onGetDeviceKeyBoardSucc(mPosKeyBoardData);
				} else {
					notifyError(19);
				}
			}

		} else if (mCommandId == COMMAND_SET_USER_DATA) {
			if (setUserDataListener != null) {
				setUserDataListener.onSetUserDataSucc();
			}
		} else if (mCommandId == COMMAND_GET_USER_DATA) {
			byte[] data2 = res.getData();
			try {
				if (data2 != null) {
					// Text tags are read as US-ASCII. Missing tags give empty strings, and a
					// missing DF01 leaves taximeter data null.
					Hashtable<String, BERTLV> nodeList = TlvUtils.parseTLV(res.getData());
					BERTLV traceNoTLV = nodeList.get("FF02");
					BERTLV batchNoTLV = nodeList.get("FF2D");
					BERTLV merchantNameTLV = nodeList.get("FF52");
					BERTLV merchantIDTLV = nodeList.get("FF51");
					BERTLV taximeterDataTLV = nodeList.get("DF01");
					String batchNo = "";
					String traceNo = "";
					String merchantName = "";
					String merchantID = "";
					String result = "";
					byte[] taximeterData = null;
					if (batchNoTLV != null) {
						batchNo = new String(batchNoTLV.getValueBytes(), "US-ASCII");
					}
					if (traceNoTLV != null) {
						traceNo = new String(traceNoTLV.getValueBytes(), "US-ASCII");
						// The joined batch and trace string is set only when FF02 is present, so
						// batch 000002 with trace 000045 gives 000002000045.
						result = batchNo + traceNo;
					}

					if (merchantNameTLV != null) {
						merchantName = new String(merchantNameTLV.getValueBytes(), "US-ASCII");
					}
					if (merchantIDTLV != null) {
						merchantID = new String(merchantIDTLV.getValueBytes(), "US-ASCII");
					}

					if (taximeterDataTLV != null) {
						taximeterData = taximeterDataTLV.getValueBytes();
					}
					UserData userData = new UserData();
					userData.setBatchNo(batchNo);
					userData.setTraceNo(traceNo);
					userData.setMerchantNo(merchantID);
					userData.setMerchantName(merchantName);
					userData.setTaximeterData(taximeterData);
					// The taximeter listener gets the full UserData first, then
					// getUserDataListener gets the joined string.
					if (getTaximeterDataListener != null) {
						getTaximeterDataListener.onGetTaximeterDataSucc(userData);
					}
					getUserDataListener.onGetUserDataSucc(result);

				} else {
					notifyError(19);
				}

			} catch (Exception e) {
			}
			// Ends dispatch after this branch. An exception above was dropped by the empty catch,
			// so in that case no callback ran.
			return;

		} else if (mCommandId == COMMAND_LIGHT_ON) {
			if (lightOnListener != null) {
				lightOnListener.onLightOnSucc();
			}
		} else if (mCommandId == COMMAND_LIGHT_OFF) {
			if (lightOffListener != null) {
				lightOffListener.onLightOffSucc();
			}
		} else if (mCommandId == COMMAND_DEVICE_ELECTRICITY) {
			byte[] data2 = res.getData();
			// The starting value BAD_BATTERY is also what an unknown level byte, or the error path
			// after notifyError(19), reports to the listener.
			BasicReaderListeners.DeviceElectricity electricity = BasicReaderListeners.DeviceElectricity.BAD_BATTERY;
			if (data2 != null) {
				Hashtable<String, BERTLV> nodeList = TlvUtils.parseTLV(res.getData());
				BERTLV levelTLV = nodeList.get("FF54");
				if (levelTLV != null) {
					if (levelTLV.getValueBytes() != null && levelTLV.getValueBytes().length == 1) {
						byte level = levelTLV.getValueBytes()[0];
						if (level == 0x00) {
							electricity = BasicReaderListeners.DeviceElectricity.BAD_BATTERY;
						} else if (level == 0x01) {
							electricity = BasicReaderListeners.DeviceElectricity.NEED_CHARGE;
						} else if (level == 0x02) {
							electricity = BasicReaderListeners.DeviceElectricity.LOW_BATTERY;
						} else if (level == 0x03) {
							electricity = BasicReaderListeners.DeviceElectricity.NORMAL_BATTERY;
						} else if (level == 0x04) {
							electricity = BasicReaderListeners.DeviceElectricity.HIGH_BATTERY;
						} else if (level == 0x05) {
							electricity = BasicReaderListeners.DeviceElectricity.FULL_BATTERY;
						}
					} else {
						notifyError(19);
					}
				} else {
					notifyError(19);
				}
			} else {
				notifyError(19);
			}
			if (getDeviceElectricityListener != null) {
				getDeviceElectricityListener.onGetDeviceElectricitySucc(electricity);
			}
		} else if (mCommandId == COMMAND_RESERVED_PRINT_A) {

		} else if (mCommandId == COMMAND_LOAD_X509_CRT) {
			if (loadX509CrtListener != null) {
				loadX509CrtListener.onLoadX509CrtSucc();
			}
		} else if (mCommandId == COMMAND_REQUEST_RSA_PIN) {
			// The FF48 value is returned as raw bytes.
			Hashtable<String, BERTLV> nodeList = TlvUtils.parseTLV(res.getData());
			BERTLV caRsaTLV = nodeList.get("FF48");
			if (requestRSAPinListener != null) {
				requestRSAPinListener.onRequestRSAPinSucc(caRsaTLV.getValueBytes());
			}
		} else if (mCommandId == COMMAND_RESERVED_PRINT_B) {

		} else if (mCommandId == COMMAND_RESERVED_PRINT_C) {

		} else if (mCommandId == COMMAND_RESERVED_PRINT_D) {
			if (printListener != null) {
				printListener.onPrintSucc();
			}
		} else if (mCommandId == COMMAND_RESERVED_PRINT_E) {

		} else if (mCommandId == COMMAND_WRITE_REVERSAL) {
			if (writeReversalListener != null) {
				writeReversalListener.onWriteReversalSucc();
			}
		} else if (mCommandId == COMMAND_READ_REVERSAL) {
			byte[] data2 = res.getData();
			if (readReversalListener != null) {
				// Applies the same FF5E rule as dispatchReadReversal, written inline here.
				Hashtable<String, BERTLV> nodeList = TlvUtils.parseTLV(data2);
				BERTLV node = nodeList.get("FF5E".toUpperCase());
				if (node == null) {
					notifyError(19);
				} else {
					readReversalListener.onReadReversalSucc(node.getValueBytes());
				}
			}
		} else if (mCommandId == COMMAND_CLEAR_REVERSAL) {
			if (clearReversalListener != null) {
				clearReversalListener.onClearReversalSucc();
			}
		} else if (mCommandId == COMMAND_ADD_AID) {
			if (addAidListener != null) {
				addAidListener.onAddAidSucc();
			}
		} else if (mCommandId == COMMAND_CLEAR_AIDS) {
			if (clearAidsListener != null) {
				clearAidsListener.onClearAidsSucc();
			}
		} else if (mCommandId == COMMAND_DELETE_AID) {
			if (deleteAidListener != null) {
				deleteAidListener.onDeleteAidSucc();
			}
		} else if (mCommandId == COMMAND_ADD_PUBLIC_KEY) {
			if (addPubKeyListener != null) {
				addPubKeyListener.onAddPubKeySucc();
			}
		} else if (mCommandId == COMMAND_DELETE_PUBLIC_KEY) {
			if (deletePubKeyListener != null) {
				deletePubKeyListener.onDeletePubKeySucc();
			}
		} else if (mCommandId == COMMAND_CLEAR_PUBLIC_KEYS) {
			if (clearPubKeysListener != null) {
				clearPubKeysListener.onClearPubKeysSucc();
			}
		} else if (mCommandId == COMMAND_SET_TLV) {
			if (setTLVListener != null) {
				setTLVListener.onSetTLVSucc();
			}
		} else if (mCommandId == COMMAND_CONFIG_DOL) {
			if (configDolListener != null) {
				configDolListener.onConfigDolSucc();
			}
		} else if (mCommandId == COMMAND_GET_DOL_DATA) {
			if (getDolDataListener != null) {
				getDolDataListener.onGetDolDataSucc(res.getData());
			}
		} else if (mCommandId == COMMAND_DELETE_OFFLINE_FLOW) {
			// A 9000 reply means the record was deleted, and onDeleteOfflineFlow takes no data.
			deleteOfflineFlowListener.onDeleteOfflineFlow();
		} else if (mCommandId == COMMAND_DELETE_ALL_OFFLINE_FLOW) {
			deleteAllOfflineFlowListener.onDeleteAllOfflineFlow();
		} else if (mCommandId == COMMAND_GET_OFFLINE_FLOW_NUM) {
			if (res.getData() == null) {
				notifyError(19);
			} else {
				Hashtable<String, BERTLV> nodeList = TlvUtils
						.parseTLV(res.getData());
				if (nodeList != null
						&& nodeList
								.get("FF77") != null) {
					// The hex text of the FF77 bytes is parsed as a decimal count, so the stored
					// digits must be 0 to 9.
					String num = ByteUtils.byte2hex(nodeList.get(
							"FF77")
							.getValueBytes());
					getOfflineFlowNumListener.onGetOfflineFlowNum(Integer.parseInt(num));
				} else {
					notifyError(19);
				}
			}
		} else if (mCommandId == COMMAND_QPBOC_START) {
			if (qpbocStartListener != null) {
				if (res.getData() == null) {
					notifyError(19);
				} else {
					Hashtable<String, BERTLV> nodeList = TlvUtils
							.parseTLV(res.getData());
					BERTLV bertlv = nodeList
							.get("FF71");
					if (bertlv != null && bertlv.getValueBytes() != null
							&& bertlv.getValueBytes().length == 1) {
						// Outcome byte mapping: 0x00 offline approve, 0x01 offline refuse, 0x02 go
						// online, 0xFD TURN_PAYOFF, 0xFF FAILURE.
						if (bertlv.getValueBytes()[0] == (byte) 0x00) {
							qpbocStartListener.onQpbocStartSucc(BasicReaderListeners.QpbocStartTrade.OFFLINE_APPROVE);
						} else if (bertlv.getValueBytes()[0] == (byte) 0x01) {
							qpbocStartListener.onQpbocStartSucc(BasicReaderListeners.QpbocStartTrade.OFFLINE_REFUSE);
						} else if (bertlv.getValueBytes()[0] == (byte) 0x02) {
							qpbocStartListener.onQpbocStartSucc(BasicReaderListeners.QpbocStartTrade.TURN_ONLINE);
						} else if (bertlv.getValueBytes()[0] == (byte) 0xFD) {
							qpbocStartListener.onQpbocStartSucc(BasicReaderListeners.QpbocStartTrade.TURN_PAYOFF);
						} else if (bertlv.getValueBytes()[0] == (byte) 0xFF) {
							qpbocStartListener.onQpbocStartSucc(BasicReaderListeners.QpbocStartTrade.FAILURE);
						} else if (bertlv.getValueBytes()[0] == (byte) 0xFFFFFFFF) {
							notifyError(21);
						} else {
							notifyError(19);
						}
					} else {
						notifyError(19);
					}
				}
			}
		} else if (mCommandId == COMMAND_READ_OFFLINE_FLOW) {
			if (res.getData() == null) {
				notifyError(19);
			} else {
				Hashtable<String, BERTLV> nodeList = TlvUtils
						.parseTLV(res.getData());
				if (nodeList != null) {
					BERTLV flowDataTLV = nodeList.get("FF74");// 流水
					BERTLV orientationTLV = nodeList.get("FF03");// 主账号
					nodeList.get("5F24");
					BERTLV amountTLV = nodeList.get("9F02");// 金额
					BERTLV panSerialNumTLV = nodeList.get("5F34");// 卡序列号

					MPosQpbocReadFlowResult mPosPosQpbocReadFlowResult = new MPosQpbocReadFlowResult();

					// In this path each outer tag is checked for null before use, so a missing
					// FF74, FF03, 9F02 or 5F34 just leaves its field unset.
					if (flowDataTLV != null && flowDataTLV.getValueBytes() != null) {
						Hashtable<String, BERTLV> nodeListFlow = TlvUtils
								.parseTLV(res.getData());
						byte[] flowdataBytes = flowDataTLV.getValueBytes();
						mPosPosQpbocReadFlowResult.setFlowData(flowdataBytes);
						// The FF74 value is parsed as its own TLV list. The 9A date and 9F21 time
						// are read without a presence check, while 5F24 and 5F2A are optional.
						nodeListFlow = TlvUtils.parseTLV(nodeListFlow.get(
								"FF74").getValueBytes());

						String byte2hex = ByteUtils.byte2hex(nodeListFlow.get(
								"9A").getValueBytes());
						String postTime = ByteUtils.byte2hex(nodeListFlow.get(
								"9F21").getValueBytes());
						String cardExpireDate = "";
						if (nodeListFlow.containsKey("5F24")
								&& nodeListFlow.get("5F24").getValueBytes() != null) {
							cardExpireDate = ByteUtils.byte2hex(nodeListFlow
									.get("5F24").getValueBytes());
						}
						String moneyCode = "";
						if (nodeListFlow.containsKey("5F2A")
								&& nodeListFlow.get("5F2A").getValueBytes() != null) {
							moneyCode = ByteUtils.byte2hex(nodeListFlow.get(
									"5F2A").getValueBytes());
						}
						mPosPosQpbocReadFlowResult.setPostDate(byte2hex);
						mPosPosQpbocReadFlowResult.setPostTime(postTime);
						mPosPosQpbocReadFlowResult
								.setCardExpireDate(cardExpireDate);
						mPosPosQpbocReadFlowResult.setMoneyCode(moneyCode);
					}

					if (orientationTLV != null && orientationTLV.getValueBytes() != null) {
						mPosPosQpbocReadFlowResult
								.setPan(new String(orientationTLV
										.getValueBytes()));
					}

					if (amountTLV != null && amountTLV.getValueBytes() != null) {
						mPosPosQpbocReadFlowResult.setAmount(ByteUtils
								.byte2hex(amountTLV.getValueBytes()));
					}

					if (panSerialNumTLV != null && panSerialNumTLV.getValueBytes() != null) {
						mPosPosQpbocReadFlowResult
								.setPanSerial(new String(panSerialNumTLV
										.getValueBytes()));
					}

					readOfflineFlowListener.onReadOfflineFlowSucc(mPosPosQpbocReadFlowResult);
				} else {
					notifyError(19);
				}
			}
		} else if (mCommandId == COMMAND_START_EMV_TRADE) {
			if (startEmvTradeListener != null) {
				MPosSelectApplicationResult selectApplicationResult = new MPosSelectApplicationResult();
				if (res.getData() == null) {
					notifyError(19);
				} else {
					Hashtable<String, BERTLV> nodeList = TlvUtils.parseTLV(res.getData());
					BERTLV bertlv = nodeList.get("FF71");
					if (bertlv != null && bertlv.getValueBytes() != null
							&& bertlv.getValueBytes().length == 1) {
						// 0xA0 with FF71 as the only tag gives SELECT_COMPLETE, and any additional
						// tag gives SELECT_MANUAL. The AID list stays null.
						if (bertlv.getValueBytes()[0] == (byte) 0xa0) {
							if (nodeList.keySet().size() == 1) {
								selectApplicationResult
										.setResult(MPosSelectApplicationResult.SelectApplication.SELECT_COMPLETE);
								selectApplicationResult.setAids(null);
							} else {
								selectApplicationResult
										.setResult(MPosSelectApplicationResult.SelectApplication.SELECT_MANUAL);
								selectApplicationResult.setAids(null);
							}
							startEmvTradeListener.onStartEmvTradeSucc(selectApplicationResult);
						} else if (bertlv.getValueBytes()[0] == (byte) 0xFE) {
							selectApplicationResult
									.setResult(MPosSelectApplicationResult.SelectApplication.IC_CARD_FALLBACK);
							selectApplicationResult.setAids(null);
							startEmvTradeListener.onStartEmvTradeSucc(selectApplicationResult);
						} else if (bertlv.getValueBytes()[0] == (byte) 0xFF) {
							notifyError(21);
						} else {
							notifyError(19);
						}
					} else {
						notifyError(19);
					}
				}
			}
		} else if (mCommandId == COMMAND_FINAL_SELECT) {
			if (finalSelectListener != null) {
				MPosSelectApplicationResult selectApplicationResult = new MPosSelectApplicationResult();
				if (res.getData() == null) {
					notifyError(19);
				} else {
					Hashtable<String, BERTLV> nodeList = TlvUtils
							.parseTLV(res.getData());
					BERTLV bertlv = nodeList
							.get("FF71");
					if (bertlv != null && bertlv.getValueBytes() != null
							&& bertlv.getValueBytes().length == 1) {
						// Decoded by the same rules as the start trade reply.
						if (bertlv.getValueBytes()[0] == (byte) 0xa0) {
							if (nodeList.keySet().size() == 1) {
								selectApplicationResult
										.setResult(MPosSelectApplicationResult.SelectApplication.SELECT_COMPLETE);
								selectApplicationResult.setAids(null);
							} else {
								selectApplicationResult
										.setResult(MPosSelectApplicationResult.SelectApplication.SELECT_MANUAL);
								selectApplicationResult.setAids(null);
							}
							finalSelectListener.onFinalSelectSucc(selectApplicationResult);
						} else if (bertlv.getValueBytes()[0] == (byte) 0xFE) {
							selectApplicationResult
									.setResult(MPosSelectApplicationResult.SelectApplication.IC_CARD_FALLBACK);
							selectApplicationResult.setAids(null);
							finalSelectListener.onFinalSelectSucc(selectApplicationResult);
						} else if (bertlv.getValueBytes()[0] == (byte) 0xFF) {
							notifyError(21);
						} else {
							notifyError(19);
						}
					} else {
						notifyError(19);
					}
				}
			}
		} else if (mCommandId == COMMAND_EMV_PROCESS) {
			if (emvProcessListener != null) {
				MPosEMVProcessResult mPosEMVProcessResult = new MPosEMVProcessResult();
				if (res.getData() == null) {
					notifyError(19);
				} else {
					Hashtable<String, BERTLV> nodeList = TlvUtils
							.parseTLV(res.getData());
					String pan = null;
					BERTLV bertlv = nodeList
							.get("FF71");
					if (bertlv != null && bertlv.getValueBytes() != null
							&& bertlv.getValueBytes().length == 1) {
						// 0xA0 is the normal outcome, carrying the CVM in FF6C and the card
						// fields.
						if (bertlv.getValueBytes()[0] == (byte) 0xa0) {
							if (res.getData() != null) {
								BERTLV cvmTLV = nodeList
										.get("FF6C");
								MPosEMVProcessResult.CardHolderAuthentication cardHolderAuthentication = null;

								if (cvmTLV != null
										&& cvmTLV.getValueBytes() != null
										&& cvmTLV.getValueBytes().length == 1) {
									if (cvmTLV.getValueBytes()[0] == (byte) 0x01) {
										cardHolderAuthentication = MPosEMVProcessResult.CardHolderAuthentication.ONLINE_PIN_AUTH;
									} else if (cvmTLV.getValueBytes()[0] == (byte) 0x02) {
										cardHolderAuthentication = MPosEMVProcessResult.CardHolderAuthentication.OFFLINE_PIN_AUTH;
									} else if (cvmTLV.getValueBytes()[0] == (byte) 0x05) {
										cardHolderAuthentication = MPosEMVProcessResult.CardHolderAuthentication.CREDENTIAL_AUTH;
									} else {
										notifyError(19);
										// An unknown CVM byte, or a missing or malformed FF6C,
										// stops here with error 19 before any card field is read.
										return;
									}
								} else {
									notifyError(19);
									return;
								}
								BERTLV panTLV = nodeList
										.get("FF03");
								BERTLV track2TLV = nodeList
										.get("57");
								if (track2TLV != null
										&& track2TLV.getValueBytes() != null) {
									try {
										// Track 2, holder name, expiry and card serial are decoded
										// as GBK. A failure leaves that field unset without
										// reporting.
										mPosEMVProcessResult
												.setTrack2(new String(track2TLV
														.getValueBytes(), "gbk"));
									} catch (Exception e) {
									}

								}
								BERTLV cardHolderNameTLV = nodeList
										.get("5F20");
								if (cardHolderNameTLV != null
										&& cardHolderNameTLV.getValueBytes() != null) {
									try {
										mPosEMVProcessResult
												.setCardHolderName(new String(
														cardHolderNameTLV
																.getValueBytes(),
														"gbk"));
									} catch (Exception e) {
									}
								}
								BERTLV expireDataTLV = nodeList
										.get("5F24");
								if (expireDataTLV != null
										&& expireDataTLV.getValueBytes() != null) {
									try {
										// Only the first four characters of the expiry text are
										// kept, so 271130 becomes 2711.
										mPosEMVProcessResult
												.setExpireData(new String(
														expireDataTLV
																.getValueBytes(),
														"gbk").substring(0, 4));
									} catch (Exception e) {
									}
								}
								BERTLV panSerialNumTLV = nodeList
										.get("5F34");
								if (panSerialNumTLV != null
										&& panSerialNumTLV.getValueBytes() != null) {
									try {
										mPosEMVProcessResult
												.setPanSerial(new String(
														panSerialNumTLV
																.getValueBytes(),
														"gbk"));
									} catch (Exception e) {
									}
								}

								if (panTLV == null) {
									notifyError(19);
									// Without FF03 the result is not delivered: error 19 is
									// reported and the method returns.
									return;
								}

								try {
									pan = new String(panTLV.getValueBytes(),
											"US-ASCII");

								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();

									notifyError(19);
								}

								mPosEMVProcessResult
										.setAuthentication(cardHolderAuthentication);
								mPosEMVProcessResult.setPan(pan);
								// The result is delivered with the CVM method, PAN and whichever
								// optional fields decoded.
								emvProcessListener.onEMVProcessSucc(mPosEMVProcessResult);

							} else {
								notifyError(19);
							}
						} else if (bertlv.getValueBytes()[0] == (byte) 0xFE) {
							mPosEMVProcessResult
									.setAuthentication(MPosEMVProcessResult.CardHolderAuthentication.IC_FALL_BACK);
							emvProcessListener.onEMVProcessSucc(mPosEMVProcessResult);
						} else if (bertlv.getValueBytes()[0] == (byte) 0xFF) {
							notifyError(21);
						} else {
							notifyError(19);
						}
					} else {
						notifyError(19);
					}
				}
			}
		} else if (mCommandId == COMMAND_EMV_CONTINUE_TRADE) {
			if (emvContinueTradeListener != null) {
				MPosEMVContinueTradeResult mPartPosEMVContinueTradeResult = new MPosEMVContinueTradeResult();

				if (res.getData() == null) {
					notifyError(19);
				} else {
					Hashtable<String, BERTLV> nodeList = TlvUtils
							.parseTLV(res.getData());
					BERTLV bertlv = nodeList
							.get("FF71");
					if (bertlv != null && bertlv.getValueBytes() != null
							&& bertlv.getValueBytes().length == 1) {
						if (bertlv.getValueBytes()[0] == (byte) 0x00) {
							MPosEMVContinueTradeResult.EMVContinueTradeOption option = MPosEMVContinueTradeResult.EMVContinueTradeOption.APPROVE;
							BERTLV dolTLV = nodeList
									.get("FF56");
							if (dolTLV != null && dolTLV.getValueBytes() != null) {
								// The first byte of FF56 is dropped, so 02 9F 27 95 reaches the
								// listener as 9F 27 95.
								byte[] temp = new byte[dolTLV.getValueBytes().length - 1];
								System.arraycopy(dolTLV.getValueBytes(), 1,
										temp, 0,
										dolTLV.getValueBytes().length - 1);
								mPartPosEMVContinueTradeResult.setOption(option);
								mPartPosEMVContinueTradeResult.setDol(temp);
								emvContinueTradeListener.onEMVContinueTradeSucc(mPartPosEMVContinueTradeResult);
							} else {
								notifyError(19);
							}
						} else if (bertlv.getValueBytes()[0] == (byte) 0x01) {
							mPartPosEMVContinueTradeResult
									.setOption(MPosEMVContinueTradeResult.EMVContinueTradeOption.DENIAL);
							emvContinueTradeListener.onEMVContinueTradeSucc(mPartPosEMVContinueTradeResult);
						} else if (bertlv.getValueBytes()[0] == (byte) 0x02) {
							MPosEMVContinueTradeResult.EMVContinueTradeOption option = MPosEMVContinueTradeResult.EMVContinueTradeOption.ONLINE_REQUEST;
							BERTLV dolTLV = nodeList
									.get("FF56");
							if (dolTLV != null && dolTLV.getValueBytes() != null) {
								byte[] temp = new byte[dolTLV.getValueBytes().length - 1];
								System.arraycopy(dolTLV.getValueBytes(), 1,
										temp, 0,
										dolTLV.getValueBytes().length - 1);
								mPartPosEMVContinueTradeResult.setOption(option);
								mPartPosEMVContinueTradeResult.setDol(temp);
								emvContinueTradeListener.onEMVContinueTradeSucc(mPartPosEMVContinueTradeResult);
							} else {
								notifyError(19);
							}
						} else if (bertlv.getValueBytes()[0] == (byte) 0xa0) {
							notifyError(19);
						} else if (bertlv.getValueBytes()[0] == (byte) 0xFF) {
							notifyError(21);
						} else {
							notifyError(19);
						}
					} else {
						notifyError(19);
					}
				}
			}
		} else if (mCommandId == COMMAND_EMV_COMPLETE) {
			if (emvCompleteListener != null) {
				MPosEMVCompleteResult mPartPosEMVCompleteResult = new MPosEMVCompleteResult();
				if (res.getData() != null) {
					Hashtable<String, BERTLV> nodeList = TlvUtils
							.parseTLV(res.getData());
					BERTLV bertlv = nodeList
							.get("FF71");
					if (bertlv != null && bertlv.getValueBytes() != null
							&& bertlv.getValueBytes().length == 1) {
						// Approve (0x00) and deny (0x01) need FF56. Any other outcome byte is
						// reported as a success with IC_TRADE_FAILED.
						if (bertlv.getValueBytes()[0] == (byte) 0x00) {
							MPosEMVCompleteResult.AC ac = MPosEMVCompleteResult.AC.AC_APPROVE;
							BERTLV dolTLV = nodeList
									.get("FF56");
							if (dolTLV != null && dolTLV.getValueBytes() != null) {
								byte[] temp = new byte[dolTLV.getValueBytes().length - 1];
								System.arraycopy(dolTLV.getValueBytes(), 1,
										temp, 0,
										dolTLV.getValueBytes().length - 1);
								mPartPosEMVCompleteResult.setAc(ac);
								mPartPosEMVCompleteResult.setResponDOL(temp);
								emvCompleteListener.onEMVCompleteSucc(mPartPosEMVCompleteResult);
							} else {
								notifyError(19);
							}
						} else if (bertlv.getValueBytes()[0] == (byte) 0x01) {
							MPosEMVCompleteResult.AC ac = MPosEMVCompleteResult.AC.AC_DENIAL;
							BERTLV dolTLV = nodeList
									.get("FF56");
							if (dolTLV != null && dolTLV.getValueBytes() != null) {
								byte[] temp = new byte[dolTLV.getValueBytes().length - 1];
								System.arraycopy(dolTLV.getValueBytes(), 1,
										temp, 0,
										dolTLV.getValueBytes().length - 1);
								mPartPosEMVCompleteResult.setAc(ac);
								mPartPosEMVCompleteResult.setResponDOL(temp);
								emvCompleteListener.onEMVCompleteSucc(mPartPosEMVCompleteResult);
							} else {
								notifyError(19);
							}
						} else {
							mPartPosEMVCompleteResult
									.setAc(MPosEMVCompleteResult.AC.IC_TRADE_FAILED);
							emvCompleteListener.onEMVCompleteSucc(mPartPosEMVCompleteResult);
						}
					} else {
						notifyError(19);
					}
				} else {
					notifyError(19);
				}
			}
		} else if (mCommandId == COMMAND_EMV_STOP) {
			if (emvStopListener != null) {
				emvStopListener.onEMVStopSucc();
			}
		} else if (mCommandId == COMMAND_LOAD_TRACK_KEY) {
			if (loadTrackKeyListener != null) {
				loadTrackKeyListener.onLoadTrackKeySucc();
			}
		} else if (mCommandId == COMMAND_LOAD_PIN_KEY) {
			if (loadPinKeyListener != null) {
				loadPinKeyListener.onLoadPinKeySucc();
			}
		} else if (mCommandId == COMMAND_LOAD_MAC_KEY) {
			if (loadMacKeyListener != null) {
				loadMacKeyListener.onLoadMacKeySucc();
			}
		} else if (mCommandId == COMMAND_LOAD_SESSION_KEY) {
			if (loadSessionKeyListener != null) {
				loadSessionKeyListener.onLoadSessionKeySucc();
			}
		} else if (mCommandId == COMMAND_CALC_MAC) {
			if (calcMacListener != null) {
				if (res.getData() != null) {
					Hashtable<String, BERTLV> nodeList = TlvUtils
							.parseTLV(res.getData());
					// The MAC is the raw FF0E value.
					BERTLV mBertlv = nodeList.get("FF0E");
					if (mBertlv != null) {
						byte[] macCipher = mBertlv.getValueBytes();
						calcMacListener.onCalcMacSucc(macCipher);
					} else {
						notifyError(19);
					}
				} else {
					notifyError(19);
				}
			}
		} else if (mCommandId == COMMAND_INPUT_PIN) {
			if (inputPinListener != null) {
				if (res.getData() != null) {
					Hashtable<String, BERTLV> nodeList = TlvUtils
							.parseTLV(res.getData());
					// The encrypted PIN block is the raw FF07 value, and a missing tag is error
					// 19.
					BERTLV mBertlv = nodeList
							.get("FF07");
					if (mBertlv != null) {
						byte[] pinCipher = mBertlv.getValueBytes();
						inputPinListener.onInputPinSucc(pinCipher);
					} else {
						notifyError(19);
					}
				} else {
					notifyError(19);
				}
			}
		} else if (mCommandId == COMMAND_TRACK_DATA_CIPHER) {
			// Both cipher track ids share the same decoder and callback.
			dispatchCipherTrackData(res.getData());
		} else if (mCommandId == COMMAND_TRACK_DATA_CIPHER_ALT) {
			dispatchCipherTrackData(res.getData());
		} 
		
		else if (mCommandId == COMMAND_TRACK_DATA_PLAIN) {
			dispatchPlainTrackData(res.getData());
		} else if (mCommandId == COMMAND_PAN_CIPHER) {
			dispatchPanCipher(res.getData());
		} else if (mCommandId == COMMAND_PAN) {
			dispatchPan(res.getData());
		} else if (mCommandId == COMMAND_TRACK_DATA_PLAIN) {
			dispatchPlainTrackData(res.getData());
		} 
		else if (mCommandId == COMMAND_QUERY_KEY_INFO) { //查询主密钥
			if (querryKeyInfoListener != null) {
				if (res.getData().length > 0) {
					// The byte is sign-extended before being compared with -1, so a first byte of
					// 0xFF means no master key.
					if (0xffffffff != res.getData()[0]) { //判断返回值是否有主密钥
						querryKeyInfoListener.onQuerryKeyInfoSucc(
								BasicReaderListeners.QuerryMasterKeyResult.HAS_MATERKEY,
								res.getData()[0]);
					} else {
						querryKeyInfoListener.onQuerryKeyInfoSucc(
								BasicReaderListeners.QuerryMasterKeyResult.NO_MASTERKEY, null);

					}
				} else {
					notifyError(19);
				}
			}
		} else if (mCommandId == COMMAND_ACQUIRE_TERMINAL_AUTHEN) {
			if (acquireTerminalAuthenDataListener != null) {
				acquireTerminalAuthenDataListener.onAcquireTerminalAuthenDataSucc(res.getData());
			}
		} else if (mCommandId == COMMAND_DISPATCH_SERVER_AUTHEN) {
			if (dispatchServerAuthenDataListener != null) {
				dispatchServerAuthenDataListener.onDispatchServerAuthenDataSucc();
			}
		} else if (mCommandId == COMMAND_ACQUIRE_KEY_LOAD_REQUEST) {
			if (acquireKeyLoadRequestDataListener != null) {
				acquireKeyLoadRequestDataListener.onAcquireKeyLoadRequestDataSucc(res.getData());
			}
		} else if (mCommandId == COMMAND_UPDATE_MASTER_KEY) { //下载主密钥
			if (updateMasterKeyListener != null) {
				updateMasterKeyListener.onUpdateMasterKeySucc();
			}
		} else if (mCommandId == COMMAND_UPDATE_MASTER_KEY_ALT) { //下载主密钥
			if (updateMasterKeyListener != null) {
				updateMasterKeyListener.onUpdateMasterKeySucc();
			}
		}
		else if (mCommandId == COMMAND_LOAD_MASTER_KEY) {//导入主密钥 
			if (loadMasterKeyListener != null) {
				if (res.getData() != null) {
					// Success is reported only when the reply carries data.
					TlvUtils.parseTLV(res.getData());
					loadMasterKeyListener.onLoadMasterKeySucc();
				}
			}
		} else if(mCommandId == COMMAND_ENTER_FIRMWARE_UPDATE_MODE){//通知硬件进入固件更新模式
			if(enterFirmwareUpdateModeListener != null){
				enterFirmwareUpdateModeListener.onEnterFirmwareUpdateModeSucc();
			}
		} 
		else if (mCommandId == COMMAND_CREATE_KEY_PAIR) {//生成密钥对
			if (res.getData() != null) {
				Hashtable<String, BERTLV> nodeList = TlvUtils.parseTLV(res.getData());
				BERTLV publicKey = nodeList.get("FF78");
				// The public key from FF78 is passed on as hex text.
				createKeyPairListener.onCreateKeyPairListtener(ByteUtils.byte2hex(publicKey.getValueBytes()));
			}
		} else if (mCommandId == COMMAND_GET_CIPHER_DATA) {//获取安全数据
			if (res.getData() != null) {
				Hashtable<String, BERTLV> nodeList = TlvUtils.parseTLV(res.getData());
				BERTLV getdData = nodeList.get("FF73");
				// FF73 holds the secured output, passed on as raw bytes.
				getCipherDataListener.onGetCipherData(getdData.getValueBytes());
			}
		} else if (mCommandId == COMMAND_WAIT_FOR_INPUT_DATA) {//等待输入数据
			if (res.getData() != null) {
				String showText = "";
				Hashtable<String, BERTLV> nodeList = TlvUtils.parseTLV(res.getData());
				BERTLV getShowText = nodeList.get("FF31");
				if(getShowText != null){
					try {
						// Reads FF31 as ASCII, or an empty string when FF31 is absent.
						showText = new String(getShowText.getValueBytes(),"US-ASCII");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						showText = "";
					}
				}
				waitForInputDataListener.onWaitForInputDataSucc(showText);
			}
		}
	}

	@Override
	public final void onFailure(int errorCode) {
		// The transport's error code goes to notifyError unchanged, so it shares the onError
		// channel with status words.
		notifyError(errorCode);
	}

	/**
	 * Progress updates are not passed on to any listener.
	 */
	@Override
	public final void onProgressUpdate() {
	}

	@Override
	public final void onSendComplete() {
		// Sending is only logged. Listeners hear back through the reply, a failure or a timeout.
		if (debugEnabled) {
			Log.d(LOG_TAG, "Send ok");
		}
	}

	@Override
	public final void onTimeout2() {
		// A timeout reaches the pending command's listener as error 3.
		notifyError(3);
	}

	/**
	 * Passes the FF5E value on as raw bytes. A missing tag is error 19, and with no listener set
	 * nothing is parsed.
	 */
	private void dispatchReadReversal(byte[] data) {
		if (readReversalListener != null) {
			Hashtable<String, BERTLV> nodeList = TlvUtils.parseTLV(data);
			BERTLV node = nodeList.get("FF5E".toUpperCase());
			if (node == null) {
				notifyError(19);
			} else {
				readReversalListener.onReadReversalSucc(node.getValueBytes());
			}
		}
	}

	/**
	 * 解析设备信息
	 * @param data byte[]
	 * @return MPosDeviceInfo
	 */
	private static MPosDeviceInfo parseDeviceInfo(byte[] data) {
		// Copies known tags from the reply into a new MPosDeviceInfo. No tag is required, and an
		// absent tag leaves its field at the value the new object starts with.
		MPosDeviceInfo resp = new MPosDeviceInfo();
		Hashtable<String, BERTLV> nodeList = TlvUtils.parseTLV(data);
		BERTLV node = nodeList.get("FF1C".toUpperCase());
		if (node != null) {
			// manufacturerCode is set only for a one-byte FF1C. A longer value is ignored, which
			// also skips the manufacturer check in the reply handler.
			if (node.getValueBytes() != null && node.getValueBytes().length == 1) {
				resp.manufacturerCode = node.getValueBytes()[0];
			}
		}
		node = nodeList.get("FF21".toUpperCase());
		if (node != null) {
			try {
				// Text tags are read as US-ASCII: FF21 device SN, FF22 PIN pad SN, FF26, FF27,
				// FF28 and FF2A software versions, FF76 client SN, FF29 hardware version and FF1E
				// hardware SN.
				resp.deviceSN = new String(node.getValueBytes(), "US-ASCII");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		node = nodeList.get("FF22".toUpperCase());
		if (node != null) {
			try {
				resp.pinpadSN = new String(node.getValueBytes(), "US-ASCII");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		node = nodeList.get("FF26".toUpperCase());
		if (node != null) {
			try {
				if (node.getValueBytes() != null) {
					resp.userSoftVer = new String(node.getValueBytes(), "US-ASCII");
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		node = nodeList.get("FF27".toUpperCase());
		if (node != null) {
			try {
				resp.ctrlSoftVer = new String(node.getValueBytes(), "US-ASCII");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		node = nodeList.get("FF28".toUpperCase());
		if (node != null) {
			try {
				resp.bootSoftVer = new String(node.getValueBytes(), "US-ASCII");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		node = nodeList.get("FF2A".toUpperCase());
		if (node != null) {
			try {
				resp.filesysSoftVer = new String(node.getValueBytes(), "US-ASCII");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		node = nodeList.get("FF76".toUpperCase());
		if (node != null) {
			try {
				resp.clientSN = new String(node.getValueBytes(), "US-ASCII");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		node = nodeList.get("FF29".toUpperCase());
		if (node != null) {
			try {
				resp.hardwareVer = new String(node.getValueBytes(), "US-ASCII");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		node = nodeList.get("FF1E".toUpperCase());
		if (node != null) {
			try {
				resp.hardwareSN = new String(node.getValueBytes(), "US-ASCII");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		node = nodeList.get("FF69");
		if (node != null) {

			// The FF69 and FF6A version data stay raw bytes, while the DF01 value becomes hex text
			// in ksn.
			resp.emvParamVersion = node.getValueBytes();

		}
		
		node = nodeList.get("DF01");
		if (node != null) {
			resp.ksn = ByteUtils.byte2hex(node.getValueBytes());
		}
		
		node = nodeList.get("FF6A");
		if (node != null) {
			resp.publicKeyVersion = node.getValueBytes();
		}
		
		//mPosdevice capability
		node = nodeList.get("FF2F".toUpperCase());
		if (node != null && node.getValueBytes() != null 
				&& node.getValueBytes().length> 0) {
			// The capability is built only from a non-empty FF2F, the same tag
			// dispatchDeviceCapability reads.
			resp.capability = new MPosCapability(node.getValueBytes());
		}
		
		//set battery percent
		node = nodeList.get("FF30".toUpperCase());
		if (node != null && node.getValueBytes() != null 
				&& node.getValueBytes().length> 0) {
			// The first FF30 byte is printed as a signed decimal, so 0x55 gives "85" and a byte of
			// 0x80 or more gives a negative string.
			resp.electPercent = String.valueOf(node.getValueBytes()[0]);
		}

		return resp;
	}

	/**
	 * 解析卡类型
	 * @param data byte[]
	 * @return BasicReaderListeners.CardType
	 */
	private static BasicReaderListeners.CardType parseCardType(byte[] data) {
		// Maps a first byte of 0x00 to IC and 0xFF to magnetic, and anything else to null. An
		// empty array throws ArrayIndexOutOfBoundsException.
		if (data[0] == (byte) 0x00) {
			return BasicReaderListeners.CardType.IC_CARD;
		} else if (data[0] == (byte) 0xFF) {
			return BasicReaderListeners.CardType.MAGNETIC_CARD;
		} else {
			return null;
		}
	}
	
	/**
	 * 解析设备当前电量状态
	 * @param data byte[]
	 * @return BasicReaderListeners.DeviceElectricity
	 */
	private static BasicReaderListeners.DeviceElectricity parseDeviceElectricity(byte[] data) {
		if(data[0] == (byte) 0x00){
			return BasicReaderListeners.DeviceElectricity.BAD_BATTERY;
		}else if(data[1] == (byte) 0x01){
			return BasicReaderListeners.DeviceElectricity.NEED_CHARGE;
		}else if(data[2] == (byte) 0x02){
			return BasicReaderListeners.DeviceElectricity.LOW_BATTERY;
		}else if(data[3] == (byte) 0x03){
			return BasicReaderListeners.DeviceElectricity.NORMAL_BATTERY;
		}else if(data[4] == (byte) 0x04){
			return BasicReaderListeners.DeviceElectricity.HIGH_BATTERY;
		}else if(data[5] == (byte) 0x05){
			return BasicReaderListeners.DeviceElectricity.FULL_BATTERY;
		}
		return null;
	}

	/**
	 * 派送明文磁道信息
	 * @param data byte[]
	 */
	private void dispatchPlainTrackData(byte[] data) {
		// All three tracks are required. A missing FF0B, FF0C or FF0D ends with error 19 and no
		// partial result.
		if (getTrackDataPlainListener != null) {
			Hashtable<String, BERTLV> nodeList = TlvUtils.parseTLV(data);
			String track1 = null;
			String track2 = null;
			String track3 = null;
			try {
				BERTLV track1TLV = nodeList.get("FF0B".toUpperCase());
				if (track1TLV == null) {
					notifyError(19);
					return;
				}
				// Track text is decoded as US-ASCII.
				track1 = new String(track1TLV.getValueBytes(), "US-ASCII");
				BERTLV track2TLV = nodeList.get("FF0C".toUpperCase());
				if (track2TLV == null) {
					notifyError(19);
					return;
				}
				track2 = new String(track2TLV.getValueBytes(), "US-ASCII");
				BERTLV track3TLV = nodeList.get("FF0D".toUpperCase());
				if (track3TLV == null) {
					notifyError(19);
					return;
				}
				track3 = new String(track3TLV.getValueBytes(), "US-ASCII");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				notifyError(19);
				return;
			}
			getTrackDataPlainListener.onGetTrackDataPlainSucc(track1, track2, track3);
		}
	}

	/**
	 * 派送密文磁道信息
	 * @param data byte[]
	 */
	private void dispatchCipherTrackData(byte[] data) {
		// Collects expiry, KSN and the cipher tracks, and later tags override earlier ones. With
		// no listener set, the reply is not parsed.
		String track3Cipher = null;
		if (getTrackDataCipherListener != null) {
			Hashtable<String, BERTLV> nodeList = TlvUtils.parseTLV(data);
			String ksn;
			String track2Cipher;
			String expire;
			try {
				BERTLV node = nodeList.get("5F24".toUpperCase());
				// The 5F24 expiry is ASCII text, or null when the tag is absent.
				expire = node != null ? new String(node.getValueBytes(), "US-ASCII") : null;

				node = nodeList.get("FF23".toUpperCase());
				ksn = node != null
						? StringUtil.bytesToHexString(node.getValueBytes(), node.getValueBytes().length) : null;
				node = nodeList.get("FF24".toUpperCase());
				track2Cipher = node != null
						? StringUtil.bytesToHexString(node.getValueBytes(), node.getValueBytes().length) : null;
				node = nodeList.get("FF25".toUpperCase());
				if (node != null) {
					track3Cipher = StringUtil.bytesToHexString(node.getValueBytes(), node.getValueBytes().length);
				}
				// A DF01 value replaces the FF23 KSN, as hex text.
				node = nodeList.get("DF01");
				if (node != null) {
					ksn = ByteUtils.byte2hex(node.getValueBytes());
				}
				// FF08 replaces the FF24 track 2 cipher and sets track 3 to an empty string, even
				// when FF25 was present.
				node = nodeList.get("FF08".toUpperCase());
				if (node != null) {
					track2Cipher = StringUtil.bytesToHexString(node.getValueBytes(), node.getValueBytes().length);
					track3Cipher = "";
				}
				
				// It is an error only when neither cipher track was found. A missing KSN or expiry
				// is passed on as null.
				if (track2Cipher == null && track3Cipher == null) {
					notifyError(19);
					return;
				}
			} catch (Exception e) {
				// Any failure while decoding, such as an unexpected missing value, becomes error
				// 19 and no success callback.
				e.printStackTrace();
				notifyError(19);
				return;
			}
			getTrackDataCipherListener.onGetTrackDataCipherSucc(ksn, track2Cipher, track3Cipher, expire);
		}
	}

	/**
	 * 派送PAN加密信息
	 * @param data byte[]
	 */
	private void dispatchPanCipher(byte[] data) {
		if (getPANCipherListener != null) {
			Hashtable<String, BERTLV> nodeList = TlvUtils.parseTLV(data);
			BERTLV node = nodeList.get("FF0F".toUpperCase());
			if (node == null) {
				notifyError(19);
			} else {
				// The FF0F value is passed on as hex text, and a missing tag is error 19.
				getPANCipherListener.onGetPANCipherSucc(StringUtil.bytesToHexString(node.getValueBytes(), node.getValueBytes().length));
			}
		}
	}

	/**
	 * 派送PAN信息
	 * @param data byte[]
	 */
	private void dispatchPan(byte[] data) {
		if (getPANListener != null) {
			try {
				Hashtable<String, BERTLV> nodeList = TlvUtils.parseTLV(data);
				BERTLV node = nodeList.get("FF03".toUpperCase());
				if (node == null) {
					notifyError(19);
				} else {
					// The FF03 value is decoded as ASCII text. A missing tag is error 19.
					String pan = new String(node.getValueBytes(), "US-ASCII");
					getPANListener.onGetPANSucc(pan);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				notifyError(19);
			}
		}
	}
}
