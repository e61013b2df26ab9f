/*
 * Builds the request packets a host sends to a card reader, one static factory per reader
 * operation, and turns raw reply bytes back into a response object. Each factory fills a fresh
 * BasicRequestPacket with a class byte, an instruction byte, two parameter bytes, an optional data
 * field and Le. The instruction picks a group of operations and P1/P2 pick the operation within
 * it. Most data fields are lists of BER-TLV entries joined by TlvUtils.makeTlvHex, and the list
 * order is the order in which the tags go on the wire. The class keeps no fields, so the calls
 * share no state and can be made in any order.
 */
package com.landicorp.mpos.reader;

import com.landicorp.mpos.reader.model.BasicRequestPacket;
import com.landicorp.mpos.reader.model.BasicResponsePacket;
import com.landicorp.mpos.reader.model.DOLType;
import com.landicorp.mpos.reader.model.LoadKeyParameter;
import com.landicorp.mpos.reader.model.MPocCalculateMacDataIn;
import com.landicorp.mpos.reader.model.MPosAID;
import com.landicorp.mpos.reader.model.MPosAddPublicKeyParameter;
import com.landicorp.mpos.reader.model.MPosCandidateAID;
import com.landicorp.mpos.reader.model.MPosCardHolderValidResult;
import com.landicorp.mpos.reader.model.MPosDeleteAIDParameter;
import com.landicorp.mpos.reader.model.MPosDeletePublicKeyParameter;
import com.landicorp.mpos.reader.model.MPosEMVStartParameter;
import com.landicorp.mpos.reader.model.MPosException;
import com.landicorp.mpos.reader.model.MPosInputPinDataIn;
import com.landicorp.mpos.reader.model.MPosPBOCOnlineData;
import com.landicorp.mpos.reader.model.MPosPrintLine;
import com.landicorp.mpos.reader.model.MPosQPBOCStartTradeParameter;
import com.landicorp.mpos.reader.model.MPosScreenLine;
import com.landicorp.mpos.reader.model.MPosTerminalInfo;
import com.landicorp.mpos.reader.model.MPosTrackParameter;
import com.landicorp.mpos.reader.model.PANParameter;
import com.landicorp.mpos.reader.model.UserData;
import com.landicorp.mpos.util.BERTLV;
import com.landicorp.mpos.util.ByteUtils;
import com.landicorp.mpos.util.StringUtil;
import com.landicorp.mpos.util.TlvUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Every request builder below sets CLA to 0xFF, so the reader tells operations apart only by INS,
 * P1 and P2. Instruction groups used here: 0x00 status and terminal data, 0x01 reset, card wait
 * and timeout, 0x02 card mode, 0x03 display buffer, 0x04 card reads, 0x05 and 0x09 screen output,
 * 0x0A keypad and LED, 0x0B printing, 0x0F configuration, 0x81 EMV, 0x8A keys and PIN, 0x8B card
 * data, 0x8C MAC and PIN block.
 */
public final class ReaderCommands {
	/**
	 * 查询状态
	 */
	private static Command queryStatus() throws Exception {
		// Every private builder returns its BasicRequestPacket through the Command return type,
		// which compiles only because the packet type is assignable to Command.
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x00);
		// P1 0x00 with no data is the status query; the next methods reuse INS 0x00 and change
		// only P1 (0x02 info, 0x03 counters, 0x04 battery, 0x06 reset info).
		returnPacket.setP1((byte) 0);
		returnPacket.setP2((byte) 0);
		returnPacket.setData(null);
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 读器信息查询
	 */
	private static Command queryInfo() throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x00);
		returnPacket.setP1((byte) 0x02);
		returnPacket.setP2((byte) 0);
		returnPacket.setData(null);
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 读取计数器
	 */
	private static Command queryCounters() throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x00);
		returnPacket.setP1((byte) 0x03);
		returnPacket.setP2((byte) 0);
		returnPacket.setData(null);
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 发送字符串到读器
	 */
	private static Command sendText(String str) throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x00);
		returnPacket.setP1((byte) 0x03);
		// Shares INS 0x00 and P1 0x03 with the counter query and differs from it only in P2 0x01
		// and in carrying data.
		returnPacket.setP2((byte) 0x01);
		// String.getBytes() with no argument uses the platform default charset, so the bytes sent
		// for non-ASCII text depend on the host that runs this code.
		returnPacket.setData(str.getBytes());
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 查询电池电量
	 */
	private static Command queryBattery() throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x00);
		returnPacket.setP1((byte) 0x04);
		returnPacket.setP2((byte) 0x00);
		returnPacket.setData(null);
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 端机信息设定
	 */
	private static Command setTerminalInfo(MPosTerminalInfo terminalInfo)
			throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x00);
		returnPacket.setP1((byte) 0x05);
		returnPacket.setP2((byte) 0x00);
		// The terminal info object supplies its own TLV list, and makeTlvHex joins those entries
		// into the data field in list order.
		returnPacket.setData(TlvUtils.makeTlvHex(terminalInfo.toTLVs()));
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	private static Command resetReaderInfo() throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x00);
		returnPacket.setP1((byte) 0x06);
		returnPacket.setP2((byte) 0x00);
		returnPacket.setData(null);
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 读器复位
	 */
	private static Command resetReader() throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		// INS 0x01 with P1 0x00 resets the reader; the wait-card (P1 0x01) and timeout (P1 0x02)
		// requests below share this INS.
		returnPacket.setIns((byte) 0x01);
		returnPacket.setP1((byte) 0x00);
		returnPacket.setP2((byte) 0x00);
		returnPacket.setData(null);
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 设置用户数据
	 */
	private static Command setUserData(UserData userData, int timeout)
			throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x00);
		// Uses the same INS/P1/P2 (0x00/0x05/0x00) as setTerminalInfo, so the reader receives both
		// as terminal data and tells them apart only by the tags they carry.
		returnPacket.setP1((byte) 0x05);
		returnPacket.setP2((byte) 0x00);
		returnPacket.setLe((byte) 0);
		List<BERTLV> tlvList = new ArrayList<BERTLV>();
		// setTimeout
		byte[] timeoutarray = new byte[1];
		// Only the low 8 bits of the timeout are kept, so the one-byte FF06 value covers 0 to 255;
		// for example, 300 & 0xFF gives 44 (0x2C).
		timeoutarray[0] = (byte) (timeout & 0x00FF);
		tlvList.add(new BERTLV("FF06", timeoutarray));

		// Each user field is optional: a null getter skips its tag, so the TLV list holds FF06
		// plus only the fields that were set, in the fixed order FF2D, FF02, FF52, FF51, DF01,
		// FF53.
		if (userData.getBatchNo() != null) {
			BERTLV battchNoTLV = new BERTLV("FF2D",
					userData.getBatchNo().getBytes("US-ASCII"));
			tlvList.add(battchNoTLV);
		}

		if (userData.getTraceNo() != null) {
			BERTLV traceNoTLV = new BERTLV("FF02", userData
					.getTraceNo().getBytes("US-ASCII"));
			tlvList.add(traceNoTLV);
		}

		if (userData.getMerchantName() != null) {
			BERTLV merchantNameTLV = new BERTLV("FF52",
					userData.getMerchantName().getBytes("GB2312"));
			tlvList.add(merchantNameTLV);
		}

		if (userData.getMerchantNo() != null) {
			BERTLV merchantNoTLV = new BERTLV("FF51",
					userData.getMerchantNo().getBytes("US-ASCII"));
			tlvList.add(merchantNoTLV);
		}

		if (userData.getTaximeterData() != null) {
			BERTLV taximeterDataTLV = new BERTLV(
					"DF01", userData
							.getTaximeterData());
			tlvList.add(taximeterDataTLV);
		}

		if (userData.getTerminalNo() != null) {
			BERTLV terminalNoTLV = new BERTLV("FF53",
					userData.getTerminalNo().getBytes("US-ASCII"));
			tlvList.add(terminalNoTLV);
		}

		returnPacket.setData(TlvUtils.makeTlvHex(tlvList));

		return returnPacket;
	}

	public static BasicRequestPacket setTransactionFlags(int transactionID, int timeout)
			throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();

		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x00);
		returnPacket.setP1((byte) 0x05);
		// P2 0x01 is what separates this request from setUserData and setTerminalInfo, which use
		// the same INS and P1.
		returnPacket.setP2((byte) 0x01);
		returnPacket.setLe((byte) 0);

		// tagFF06 timeout
		List<BERTLV> tlvList = new ArrayList<BERTLV>();
		byte[] timeoutarray = new byte[1];
		timeoutarray[0] = (byte) (timeout & 0x00FF);
		tlvList.add(new BERTLV("FF06", timeoutarray));

		// The payload is a fixed string of tag names decoded from hex: id 0 sends the two tags
		// FF2D and FF02, id 99 sends five tags, and any other id leaves the data field as the new
		// packet's default.
		if (transactionID == 0) {
			returnPacket.setData(StringUtil
					.hexStringToBytes("FF2DFF02"));
		} else if (transactionID == 99) {
			returnPacket.setData(StringUtil
					.hexStringToBytes("FF2DFF02DF01FF52FF51"));
		}

		return returnPacket;
	}

	/***
	 * 发送多行字符串信息
	 */
	public static BasicRequestPacket showScreenLines(List<String> listMessages, int timeout)
			throws MPosException {

		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x09);
		returnPacket.setP1((byte) 0x00);
		returnPacket.setP2((byte) 0x00);
		returnPacket.setLe((byte) 0);

		List<BERTLV> tlvList = new ArrayList<BERTLV>();
		// setTimeout
		byte[] timeoutarray = new byte[1];
		// The timeout is masked to one byte, as in the other single-byte FF06 values.
		timeoutarray[0] = (byte) (timeout & 0x00FF);
		tlvList.add(new BERTLV("FF06", timeoutarray));

		// FF17 is always 0x01 here; the same tag carries the cursor or beep flag in the display
		// builders further down.
		BERTLV returnKeyvalue = new BERTLV("FF17", new byte[] { (byte) 0x01 });
		// 计算FF15的值
		List<MPosScreenLine> terminalLines = new ArrayList<MPosScreenLine>();
		// Lines are numbered from 1 in list order and all left-aligned; an empty list still adds
		// FF15, with an empty value.
		for (int j = 0; j < listMessages.size(); j++) {
			MPosScreenLine line = new MPosScreenLine(j + 1,
					MPosScreenLine.AlignPosition.LEFT, listMessages.get(j));
			terminalLines.add(line);
		}

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		for (MPosScreenLine line : terminalLines) {
			try {
				byte[] msgTlv = line.toBytesArray();
				outputStream.write(msgTlv);
			} catch (IOException e) {
				// A failed write is reported to the caller as MPosException(1); with a
				// ByteArrayOutputStream the IOException can come from toBytesArray rather than
				// from the stream.
				e.printStackTrace();
				throw new MPosException(1);
			}
		}

		BERTLV showMessagesTLV = new BERTLV("FF15", outputStream.toByteArray());
		// The wire order is FF06, FF17, FF15, because the timeout went in first and these two
		// entries are appended after the loop.
		tlvList.add(returnKeyvalue);
		tlvList.add(showMessagesTLV);

		returnPacket.setData(TlvUtils.makeTlvHex(tlvList));

		return returnPacket;
	}

	/**
	 * 等待刷卡
	 */
	private static Command startWaitCard(BasicReaderListeners.WaitCardType mode, String rcTxnAmount,
			String cardModerPrompt, int timeout) throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x01);
		returnPacket.setP1((byte) 0x01);
		returnPacket.setP2((byte) 0x00);

		List<BERTLV> tlvList = new ArrayList<BERTLV>();
		// tag FF06 timeout
		byte[] timeoutarray = new byte[1];
		timeoutarray[0] = (byte) (timeout & 0x00FF);
		tlvList.add(new BERTLV("FF06", timeoutarray));
		// txnamount
		tlvList.add(new BERTLV("9F02", StringUtil.hexStringToBytes(rcTxnAmount)));
		// setCardModePrompt
		if (cardModerPrompt != null) {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			// 写入提示信息行
			MPosScreenLine cardInsertLine = new MPosScreenLine(1,
					MPosScreenLine.AlignPosition.MID, cardModerPrompt);
			// ByteArrayOutputStream.write(byte[]) declares IOException, which here passes out
			// through the method's throws clause instead of being wrapped.
			outputStream.write(cardInsertLine.toBytesArray());
			// setCardModePrompt
			tlvList.add(new BERTLV("FF15", outputStream.toByteArray()));
		}
		// setCardMode
		byte[] cardMode = new byte[] { (byte) 0xff };
		if (mode == BasicReaderListeners.WaitCardType.MAGNETIC_CARD) {
			cardMode[0] = (byte) 0x01;
			tlvList.add(new BERTLV("FF4E", cardMode));
		} else if (mode == BasicReaderListeners.WaitCardType.IC_CARD) {
			cardMode[0] = (byte) 0x02;
			tlvList.add(new BERTLV("FF4E", cardMode));
		} else if (mode == BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD) {
			cardMode[0] = (byte) 0x03;
			tlvList.add(new BERTLV("FF4E", cardMode));
		} else if (mode == BasicReaderListeners.WaitCardType.RF_CARD) {
			cardMode[0] = (byte) 0x04;
			tlvList.add(new BERTLV("FF4E", cardMode));
		} else if (mode == BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD_RFCARD) {
			cardMode[0] = (byte) 0x07;
			tlvList.add(new BERTLV("FF4E", cardMode));
		}
		returnPacket.setData((TlvUtils.makeTlvHex(tlvList)));
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 等待刷卡 不刷卡提示信息
	 */
	private static Command startWaitCardNoPrompt(BasicReaderListeners.WaitCardType mode,
			String rcTxnAmount, int timeout) throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x01);
		returnPacket.setP1((byte) 0x01);
		returnPacket.setP2((byte) 0x00);

		List<BERTLV> tlvList = new ArrayList<BERTLV>();
		// tag FF06 timeout
		byte[] timeoutarray = new byte[1];
		timeoutarray[0] = (byte) (timeout & 0x00FF);
		tlvList.add(new BERTLV("FF06", timeoutarray));
		// txnamount
		tlvList.add(new BERTLV("9F02", StringUtil.hexStringToBytes(rcTxnAmount)));
		// setCardMode
		byte[] cardMode = new byte[] { (byte) 0xff };
		// Uses the same mode-to-byte mapping as startWaitCard; an unmatched mode again leaves out
		// FF4E.
		if (mode == BasicReaderListeners.WaitCardType.MAGNETIC_CARD) {
			cardMode[0] = (byte) 0x01;
			tlvList.add(new BERTLV("FF4E", cardMode));
		} else if (mode == BasicReaderListeners.WaitCardType.IC_CARD) {
			cardMode[0] = (byte) 0x02;
			tlvList.add(new BERTLV("FF4E", cardMode));
		} else if (mode == BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD) {
			cardMode[0] = (byte) 0x03;
			tlvList.add(new BERTLV("FF4E", cardMode));
		} else if (mode == BasicReaderListeners.WaitCardType.RF_CARD) {
			cardMode[0] = (byte) 0x04;
			tlvList.add(new BERTLV("FF4E", cardMode));
		} else if (mode == BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD_RFCARD) {
			cardMode[0] = (byte) 0x07;
			tlvList.add(new BERTLV("FF4E", cardMode));
		}
		returnPacket.setData((TlvUtils.makeTlvHex(tlvList)));
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 设置超时时间
	 */
	private static Command setTimeout(int timeout) throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x01);
		returnPacket.setP1((byte) 0x02);
		returnPacket.setP2((byte) 0x00);

		// setTag FF06
		byte[] timeoutArray = new byte[2];
		timeoutArray[0] = (byte) (timeout & 0x00FF);
		timeoutArray[1] = (byte) ((timeout >> 8) & 0x00FF);
		BERTLV tlv = new BERTLV("FF06", timeoutArray);
		// A single TLV is encoded directly with toBERTLVByteArray instead of going through a list
		// and makeTlvHex.
		returnPacket.setData(tlv.toBERTLVByteArray());
		returnPacket.setLe((byte) 0);

		return returnPacket;

	}

	private static Command setCardMode(byte mode) throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x02);
		returnPacket.setP1((byte) 0x01);
		// The mode byte goes in P2 and there is no data; P1 0x01 here and P1 0x00 in
		// cancelCardMode are the only difference between setting and cancelling a mode.
		returnPacket.setP2(mode);
		returnPacket.setData(null);
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	private static Command cancelCardMode(byte mode) throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x02);
		returnPacket.setP1((byte) 0x00);
		returnPacket.setP2(mode);
		returnPacket.setData(null);
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 写显示缓存数据
	 * 
	 * @param chan
	 *            目标显示缓存
	 * @param data
	 *            data
	 */
	private static Command writeDisplayData(byte chan, byte[] data)
			throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x03);
		returnPacket.setP1((byte) 0x01);
		// The target buffer number travels in P2, and the caller's bytes are wrapped in one FF4C
		// TLV.
		returnPacket.setP2(chan);

		// No Le is set in this builder, so Le keeps whatever value BasicRequestPacket starts with.
		returnPacket.setData(new BERTLV("FF4C", data).toBERTLVByteArray());

		return returnPacket;
	}

	/**
	 * 读取内部卡片数据
	 */
	private static Command readCardInfo() throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x04);
		returnPacket.setP1((byte) 0x00);
		returnPacket.setP2((byte) 0x00);
		returnPacket.setData(null);
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 选择卡通道
	 */
	private static Command selectCardSlot(byte slot) throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x04);
		returnPacket.setP1((byte) 0x00);
		// Under INS 0x04, P2 picks the read: 0x00 card info, 0x01 slot select, 0x02 track data,
		// 0x03 PAN, 0x04 key info.
		returnPacket.setP2((byte) 0x01);

		// The slot number is sent as one raw byte, without a TLV wrapper.
		returnPacket.setData(new byte[] { slot });
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 读取磁条数据
	 */
	private static Command readTrackData() throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x04);
		returnPacket.setP1((byte) 0x00);
		returnPacket.setP2((byte) 0x02);

		returnPacket.setData(null);
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 读取PAN
	 */
	private static Command readPanData() throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x04);
		returnPacket.setP1((byte) 0x00);
		returnPacket.setP2((byte) 0x03);

		returnPacket.setData(null);
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 读取密码键盘KeyInfo
	 */
	private static Command readKeyInfo() throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x04);
		returnPacket.setP1((byte) 0x00);
		returnPacket.setP2((byte) 0x04);

		returnPacket.setData(null);
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * setDisplayMessage
	 */
	public static BasicRequestPacket setDisplayMessage(int line, int pos, String message,
			boolean beepFlag, int waitTime) throws Exception {
		ArrayList<BERTLV> inputse41Tlvlist = new ArrayList<BERTLV>();
		byte[] lineConent = null;
		try {
			lineConent = new byte[message.getBytes(BasicReader.getCharset()).length + 2];
			lineConent[0] = (byte) line;
			lineConent[1] = (byte) pos;
			System.arraycopy(message.getBytes(BasicReader.getCharset()), 0,
					lineConent, 2,
					message.getBytes(BasicReader.getCharset()).length);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// An unknown charset name is reported as MPosException(1) instead of
			// UnsupportedEncodingException.
			throw new MPosException(1);
		}
		BERTLV inputse41line = new BERTLV("FF13", lineConent);

		inputse41Tlvlist.add(inputse41line);

		// FF17 holds 0x01 or 0x00 from the boolean flag.
		BERTLV inputse41showCursor = new BERTLV(
				"FF17", beepFlag ? new byte[] { 0x01 }
						: new byte[] { 0x00 });
		inputse41Tlvlist.add(inputse41showCursor);

		BERTLV inputse41Timeout = new BERTLV("FF16",
				new byte[] { (byte) waitTime });
		inputse41Tlvlist.add(inputse41Timeout);

		byte[] tlvhexdata = TlvUtils.makeTlvHex(inputse41Tlvlist);

		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x05);
		returnPacket.setP1((byte) 0x00);
		// P2 0x00 marks this single positioned line; showLines sends the same tags with P2 0x02
		// for pre-built multi-line content.
		returnPacket.setP2((byte) 0x00);
		returnPacket.setData(tlvhexdata);
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * showLines 显示多行内容
	 */
	public static BasicRequestPacket showLines(ArrayList<MPosScreenLine> showLines,
			boolean isDisplayCursor, int timeout) throws Exception {
		ArrayList<BERTLV> inputse41Tlvlist = new ArrayList<BERTLV>();

		// displayLines
		ByteArrayOutputStream outputStream2 = new ByteArrayOutputStream();
		// Each line's toBytesArray output is appended as is, so FF15 holds the lines back to back
		// in list order.
		for (MPosScreenLine line : showLines) {
			try {
				byte[] displayMsgTlv = line.toBytesArray();
				outputStream2.write(displayMsgTlv);
			} catch (IOException e) {
				e.printStackTrace();
				throw new MPosException(1);
			}
		}

		BERTLV inputse41line = new BERTLV("FF15", outputStream2.toByteArray());
		inputse41Tlvlist.add(inputse41line);

		BERTLV inputse41showCursor = new BERTLV(
				"FF17",
				isDisplayCursor ? new byte[] { 0x01 } : new byte[] { 0x00 });
		inputse41Tlvlist.add(inputse41showCursor);

		BERTLV inputse41Timeout = new BERTLV("FF16",
				new byte[] { (byte) timeout });
		inputse41Tlvlist.add(inputse41Timeout);

		byte[] tlvhexdata = TlvUtils.makeTlvHex(inputse41Tlvlist);

		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x05);
		returnPacket.setP1((byte) 0x00);
		returnPacket.setP2((byte) 0x02);
		returnPacket.setData(tlvhexdata);
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 设定键盘录入锁存器长度
	 */
	private static Command setBufferSize(int bufferlength) throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x0A);
		returnPacket.setP1((byte) 0x00);
		returnPacket.setP2((byte) 0x00);

		byte[] buflenArray = new byte[2];
		// The length is split big-endian, high byte first: 300 gives 0x01 then 0x2C, the reverse
		// of the byte order in setTimeout.
		buflenArray[0] = (byte) (bufferlength / 256);
		buflenArray[1] = (byte) (bufferlength % 256);
		returnPacket.setData(buflenArray);
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	public static BasicRequestPacket setLedState(int state) throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x0A);
		returnPacket.setP1((byte) 0x01);
		returnPacket.setP2((byte) 0x00);

		byte[] ledbytes = new byte[1];
		// State 1 sends 0xF1 and state 0 sends 0x01; any other value sends the array's initial
		// 0x00.
		if (state == 1) {
			ledbytes[0] = (byte) 0xf1;
		} else if (state == 0) {
			ledbytes[0] = (byte) 0x01;
		}
		returnPacket.setData(ledbytes);
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 查询密码键盘BaseInfo DeviceInfo
	 */
	private static Command readDeviceInfo() throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x0A);
		returnPacket.setP1((byte) 0x02);
		returnPacket.setP2((byte) 0x00);

		returnPacket.setData(null);
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 打印内容
	 */
	public static BasicRequestPacket printLines(int timeout, ArrayList<MPosPrintLine> lineList) throws Exception {
		ArrayList<BERTLV> inputse41Tlvlist = new ArrayList<BERTLV>();
		ByteArrayOutputStream outputStream2 = new ByteArrayOutputStream();
		for (MPosPrintLine line : lineList) {
			try {
				// Print lines are serialised with toByteArray, and their bytes are concatenated
				// into one FF12 value.
				byte[] msgTlv2 = line.toByteArray();
				outputStream2.write(msgTlv2);
			} catch (IOException e) {
				e.printStackTrace();
				throw new MPosException(1);
			}
		}
		BERTLV displayLinesTlv = new BERTLV("FF12",
				outputStream2.toByteArray());
		inputse41Tlvlist.add(displayLinesTlv);
		//timeout
		BERTLV inputse41Timeout = new BERTLV("FF11",
				new byte[] { (byte) timeout });
		inputse41Tlvlist.add(inputse41Timeout);
		
		byte[] tlvhexdata = TlvUtils.makeTlvHex(inputse41Tlvlist);

		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x0B);
		returnPacket.setP1((byte) 0x03);
		returnPacket.setP2((byte) 0x00);
		returnPacket.setData(tlvhexdata);
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 输入FF46，启动计算MAC FF47，发送用于MAC计算的数据包
	 */
	private static Command setMacData(byte chan, byte[] data) throws Exception {
		ArrayList<BERTLV> inputtlvlist = new ArrayList<BERTLV>();
		// FF46 carries the mode byte and FF47 the data to MAC, in that order; P1 0x00
		// distinguishes this request from setFlag, which sends FF46 alone with P1 0x01.
		BERTLV flagtlv = new BERTLV("FF46",
				new byte[] { chan });
		inputtlvlist.add(flagtlv);

		BERTLV datatlv = new BERTLV("FF47",
				data);
		inputtlvlist.add(datatlv);

		byte[] data2 = TlvUtils.makeTlvHex(inputtlvlist);

		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		// INS 0x8C is the same instruction as the value 140 used by readPinBlock and
		// sendCardAuthData.
		returnPacket.setIns((byte) 0x8C);
		returnPacket.setP1((byte) 0x00);
		returnPacket.setP2((byte) 0x00);
		returnPacket.setData(data2);
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 发送FF46，选择操作模式
	 */
	private static Command setFlag(byte chan) throws Exception {
		ArrayList<BERTLV> inputtlvlist = new ArrayList<BERTLV>();
		BERTLV flagtlv = new BERTLV("FF46",
				new byte[] { chan });
		inputtlvlist.add(flagtlv);
		byte[] data = TlvUtils.makeTlvHex(inputtlvlist);

		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x8C);
		returnPacket.setP1((byte) 0x01);
		returnPacket.setP2((byte) 0x00);
		returnPacket.setData(data);
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 从POS中读取配置参数
	 */
	private static Command readTerminalConfig() throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x0F);
		returnPacket.setP1((byte) 0x00);
		returnPacket.setP2((byte) 0x00);
		returnPacket.setData(null);
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 向POS中装载配置参数
	 */
	private static Command loadConfigData(byte[] data) throws Exception {
		ArrayList<BERTLV> inputtlvlist = new ArrayList<BERTLV>();
		// The caller's configuration bytes are wrapped whole in one FF5E TLV; the contents are not
		// checked here.
		BERTLV datatlv = new BERTLV("FF5E", data);
		inputtlvlist.add(datatlv);

		byte[] data2 = TlvUtils.makeTlvHex(inputtlvlist);
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x0F);
		// Under INS 0x0F, P1 selects read (0x00), load (0x01) or version query (0x02).
		returnPacket.setP1((byte) 0x01);
		returnPacket.setP2((byte) 0x00);
		returnPacket.setData(data2);
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 获取终端配置参数版本
	 */
	private static Command queryDataVersion() throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x0F);
		returnPacket.setP1((byte) 0x02);
		returnPacket.setP2((byte) 0x00);
		returnPacket.setData(null);
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 添加应用
	 */
	private static Command loadAid(MPosAID aid) throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x81);
		returnPacket.setP1((byte) 0x00);
		returnPacket.setP2((byte) 0x00);
		// The AID object supplies its own TLV list; sendAidData uses the same header but sends
		// bytes the caller has already encoded.
		returnPacket.setData(TlvUtils.makeTlvHex(aid.toTLVs()));
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * sendAidData
	 */
	private static Command sendAidData(byte[] data) throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x81);
		returnPacket.setP1((byte) 0x00);
		returnPacket.setP2((byte) 0x00);

		returnPacket.setData(data);
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 读取应用列表
	 */
	private static Command readAidList() throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x81);
		returnPacket.setP1((byte) 0x01);
		returnPacket.setP2((byte) 0x00);

		returnPacket.setData(null);
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * queryAid
	 */
	private static Command queryAid(MPosAID aid) throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x81);
		// Sends only the AID bytes in tag 9F06, under P1 0x09.
		returnPacket.setP1((byte) 0x09);
		returnPacket.setP2((byte) 0x00);

		BERTLV tlv0d = new BERTLV("9F06", aid.getAid());
		returnPacket.setData(tlv0d.toBERTLVByteArray());
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * deleteAid
	 */
	private static Command deleteAid(MPosDeleteAIDParameter aid) throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x81);
		// Builds a header and data identical to queryAid's (P1 0x09 with one 9F06 TLV), so the
		// reader cannot tell the two requests apart.
		returnPacket.setP1((byte) 0x09);
		returnPacket.setP2((byte) 0x00);

		BERTLV tlv0d = new BERTLV("9F06", aid.getAid());
		returnPacket.setData(tlv0d.toBERTLVByteArray());
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 添加公钥
	 */
	private static Command addPublicKey(MPosAddPublicKeyParameter pk)
			throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x81);
		// P1 0x02 adds a key from its TLV form; sendPublicKeyData uses the same header with
		// pre-encoded bytes, and deletion uses P1 0x03.
		returnPacket.setP1((byte) 0x02);
		returnPacket.setP2((byte) 0x00);

		returnPacket.setData(TlvUtils.makeTlvHex(pk.toTLVs()));

		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 添加公钥（二进制）
	 */
	private static Command sendPublicKeyData(byte[] data) throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x81);
		returnPacket.setP1((byte) 0x02);
		returnPacket.setP2((byte) 0x00);

		returnPacket.setData(data);
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 删除公钥
	 */
	private static Command deletePublicKey(MPosDeletePublicKeyParameter pk)
			throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x81);
		returnPacket.setP1((byte) 0x03);
		returnPacket.setP2((byte) 0x00);

		returnPacket.setData(TlvUtils.makeTlvHex(pk.toTLVs()));

		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 设定标志（FF57）
	 */
	private static Command setSignFlag(byte data) throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x81);
		returnPacket.setP1((byte) 0x04);
		returnPacket.setP2((byte) 0x00);

		// The single flag byte is sent as the one-byte value of FF57.
		BERTLV tlv59 = new BERTLV("FF57", new byte[] { data });
		returnPacket.setData(tlv59.toBERTLVByteArray());
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 传送TLV数据
	 */
	private static Command setTlvData(List<BERTLV> tlvList) throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x81);
		returnPacket.setP1((byte) 0x05);
		returnPacket.setP2((byte) 0x00);

		// The caller's TLVs are sent in the order given, and an empty list produces whatever
		// makeTlvHex returns for no entries.
		returnPacket.setData(TlvUtils.makeTlvHex(tlvList));
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 传送DOL数据
	 */
	private static Command sendDolData(DOLType dolType, List<String> tlvList)
			throws Exception {
		StringBuilder tlvCombine = new StringBuilder();
		// Each list element must be a hex string; they are joined before decoding, so an element
		// with an odd number of hex digits shifts every byte after it.
		for (int i = 0; i < tlvList.size(); i++) {
			String tlvvalue = tlvList.get(i);
			tlvCombine.append(tlvvalue);
		}

		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x81);
		returnPacket.setP1((byte) 0x07);
		returnPacket.setP2((byte) 0x00);

		List<BERTLV> tlvlist = new ArrayList<BERTLV>();
		BERTLV dolTypetlv = new BERTLV("FF55", new byte[] { dolType.value() });
		tlvlist.add(dolTypetlv);
		// 数量字节 + 拼接后的DOL数据
		byte[] backdols = new byte[1];
		// The count byte holds the number of list entries masked to 8 bits, so 256 entries would
		// be sent as 0.
		backdols[0] = (byte) (tlvList.size() & 0xFF);
		byte[] tlvcombinebyte = StringUtil.hexStringToBytes(tlvCombine
				.toString());
		// FF56's value is the count followed by the decoded DOL bytes; for the entries "9F0206"
		// and "9A03" the value is 02 9F 02 06 9A 03.
		byte[] value = new byte[backdols.length + tlvcombinebyte.length];
		System.arraycopy(backdols, 0, value, 0, backdols.length);
		System.arraycopy(tlvcombinebyte, 0, value, backdols.length,
				tlvcombinebyte.length);
		BERTLV backtlv = new BERTLV("FF56", value);
		tlvlist.add(backtlv);

		returnPacket.setData(TlvUtils.makeTlvHex(tlvlist));
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 请求DOL数据
	 */
	private static Command requestDol(DOLType dolType) throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x81);
		returnPacket.setP1((byte) 0x08);
		returnPacket.setP2((byte) 0x00);

		List<BERTLV> tlvlist = new ArrayList<BERTLV>();
		// Only the DOL type is sent, in FF55; the reply is expected to carry the DOL itself.
		BERTLV dolTypetlv = new BERTLV("FF55", new byte[] { dolType.value() });
		tlvlist.add(dolTypetlv);
		returnPacket.setData(TlvUtils.makeTlvHex(tlvlist));
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * emv交易开始
	 * 
	 * @param parameter
	 *            交易参数，P2按位标记禁止的卡类型
	 */
	private static Command startEmvTransaction(MPosEMVStartParameter parameter)
			throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		// (byte) -127 is 0x81, the same EMV instruction the neighbouring builders write as 0x81;
		// P1 16 is 0x10.
		returnPacket.setIns((byte) -127);
		returnPacket.setP1((byte) 16);

		// Each forbidden card type sets one bit of P2 (magnetic 0x04, contactless 0x02, contact
		// 0x01), so forbidding magnetic and contact gives 0x05.
		int andflag = 0x00;
		if (parameter.isForbidMagicCard()) { // 是否禁止磁条卡
			andflag |= 0x04;
		}
		if (parameter.isForbidContactlessCard()) { // 是否禁止非接触卡
			andflag |= 0x02;
		}
		if (parameter.isForbidContactCard()) { // 是否禁止接触卡
			andflag |= 0x01;
		}
		returnPacket.setP2((byte) andflag);

		returnPacket.setData(TlvUtils.makeTlvHex(parameter.toTLVs()));
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * setCandidateAid
	 */
	private static Command setCandidateAid(MPosCandidateAID candidate)
			throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x81);
		// P1 17 is 0x11 and follows the hex numbering of the other EMV steps: 0x12 candidate list,
		// 0x13 cardholder result, 0x14 online data, 0x15 QPBOC status, 0x20 QPBOC start.
		returnPacket.setP1((byte) 17);
		returnPacket.setP2((byte) 0x00);

		returnPacket.setData(TlvUtils.makeTlvHex(candidate.toTLVs()));

		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 读取候选应用列表
	 */
	private static Command readCandidateList() throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x81);
		returnPacket.setP1((byte) 0x12);
		returnPacket.setP2((byte) 0x00);

		returnPacket.setData(null);
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 提交持卡人认证结果
	 */
	private static Command setCardholderResult(MPosCardHolderValidResult result)
			throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x81);
		returnPacket.setP1((byte) 0x13);
		returnPacket.setP2((byte) 0x00);

		returnPacket.setData(TlvUtils.makeTlvHex(result.toTLVs()));
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 提交联机交易结果
	 */
	private static Command setOnlineData(MPosPBOCOnlineData data)
			throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x81);
		returnPacket.setP1((byte) 0x14);
		// P2 0x01 is fixed for online-result submission; other EMV submissions here use P2 0x00.
		returnPacket.setP2((byte) 0x01);

		returnPacket.setData(TlvUtils.makeTlvHex(data.toTLVs()));
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 读取QPBOC状态
	 */
	private static Command readQpbocStatus() throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x81);
		returnPacket.setP1((byte) 0x15);
		returnPacket.setP2((byte) 0x00);

		// No data is set, so the data field keeps the new packet's default.
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 开始QPBOC交易
	 */
	private static Command startQpbocTrade(MPosQPBOCStartTradeParameter para)
			throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x81);
		returnPacket.setP1((byte) 0x20);
		returnPacket.setP2((byte) 0x00);

		returnPacket.setData(TlvUtils.makeTlvHex(para.toTLVs()));
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 设置模块参数，irp1为第一个参数，irp2为第二个参数
	 */
	public static BasicRequestPacket setParameterByte(byte irp1, int irp2) throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x81);
		returnPacket.setP1(irp1);
		// Only the low 8 bits of irp2 go into P2, so 0x1FF is sent as 0xFF; there is no data, so
		// P1 and P2 alone carry the setting.
		returnPacket.setP2((byte) irp2);

		returnPacket.setData(null);
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 加载主密钥
	 */
	private static Command loadMasterKey(LoadKeyParameter parameter)
			throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		// (byte) 138 is 0x8A, the key and PIN instruction; under it, P1 0x01 loads keys, with P2
		// naming the key kind (0x01 master, 0x02 PIN, 0x03 working).
		returnPacket.setIns((byte) 138);
		returnPacket.setP1((byte) 0x01);
		returnPacket.setP2((byte) 0x01);
		// The getters must return boxed or array values that may be null; any missing part throws
		// IllegalArgumentException before the data field is built.
		if (parameter == null || parameter.getMasterKeyIndex() == null
				|| parameter.getKeyID() == null || parameter.getKey() == null) {
			throw new IllegalArgumentException();
		}
		// The data is master key index, key ID, then the key bytes, so a 16-byte key gives an
		// 18-byte field.
		byte[] bytes = new byte[parameter.getKey().length + 2];
		bytes[0] = parameter.getMasterKeyIndex();
		bytes[1] = parameter.getKeyID();
		System.arraycopy(parameter.getKey(), 0, bytes, 2,
				parameter.getKey().length);
		returnPacket.setData(bytes);
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 加载工作密钥
	 */
	private static Command loadWorkingKey(LoadKeyParameter parameter)
			throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 138);
		returnPacket.setP1((byte) 0x01);
		// P2 0x03 marks a working key; the MAC-key builder below sends the same P2 value.
		returnPacket.setP2((byte) 0x03);
		if (parameter == null || parameter.getMasterKeyIndex() == null
				|| parameter.getKeyID() == null || parameter.getKey() == null) {
			throw new IllegalArgumentException();
		}
		byte[] bytes = new byte[parameter.getKey().length + 2];
		bytes[0] = parameter.getMasterKeyIndex();
		bytes[1] = parameter.getKeyID();
		System.arraycopy(parameter.getKey(), 0, bytes, 2,
				parameter.getKey().length);
		returnPacket.setData(bytes);
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 加载PIN密钥
	 */
	private static Command loadPinKey(LoadKeyParameter parameter)
			throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 138);
		returnPacket.setP1((byte) 0x01);
		// P2 0x02 marks a PIN key; the null checks and the index, ID, key layout match
		// loadMasterKey.
		returnPacket.setP2((byte) 0x02);
		if (parameter == null || parameter.getMasterKeyIndex() == null
				|| parameter.getKeyID() == null || parameter.getKey() == null) {
			throw new IllegalArgumentException();
		}
		byte[] bytes = new byte[parameter.getKey().length + 2];
		bytes[0] = parameter.getMasterKeyIndex();
		bytes[1] = parameter.getKeyID();
		System.arraycopy(parameter.getKey(), 0, bytes, 2,
				parameter.getKey().length);
		returnPacket.setData(bytes);
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 加载MAC密钥
	 */
	private static Command loadMacKey(LoadKeyParameter parameter)
			throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 138);
		returnPacket.setP1((byte) 0x01);
		// Sends the same P2 0x03 as loadWorkingKey, so the two requests differ only in the
		// parameter values the caller passes.
		returnPacket.setP2((byte) 0x03);
		if (parameter == null || parameter.getMasterKeyIndex() == null
				|| parameter.getKeyID() == null || parameter.getKey() == null) {
			throw new IllegalArgumentException();
		}
		byte[] bytes = new byte[parameter.getKey().length + 2];
		bytes[0] = parameter.getMasterKeyIndex();
		bytes[1] = parameter.getKeyID();
		System.arraycopy(parameter.getKey(), 0, bytes, 2,
				parameter.getKey().length);
		returnPacket.setData(bytes);
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 计算MAC
	 */
	private static Command calculateMac(MPocCalculateMacDataIn data)
			throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 138);
		returnPacket.setP1((byte) 0x02);
		returnPacket.setP2((byte) 0x00);

		// The MAC input object supplies its own TLVs; MAC data can also be sent through setMacData
		// under INS 0x8C.
		returnPacket.setData(TlvUtils.makeTlvHex(data.toTLVs()));
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 进行PIN输入
	 */
	private static Command inputPin(MPosInputPinDataIn data) throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 138);
		returnPacket.setP1((byte) 0x03);
		returnPacket.setP2((byte) 0x00);

		// The PIN-entry settings come entirely from the input object's TLV list.
		returnPacket.setData(TlvUtils.makeTlvHex(data.toTLVs()));
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 设置磁道参数（P2 = 0x01）
	 */
	private static Command setTrackParameter(MPosTrackParameter para)
			throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 138);
		returnPacket.setP1((byte) 0x04);
		// P2 0x01 sets the track parameters and P2 0x00 (sendTrackParameter) sends them; both
		// carry the parameter object's TLVs.
		returnPacket.setP2((byte) 0x01);

		returnPacket.setData(TlvUtils.makeTlvHex(para.toTLVs()));
		returnPacket.setLe((byte) 0);

		return returnPacket;

	}

	/**
	 * 更新磁道密钥
	 * 
	 * @param smkKeyIndex
	 *            密钥索引（FF40）
	 * @param hexSmkKeyCipherText
	 *            密钥密文（FF33）
	 */
	private static Command setTrackKeys(String smkKeyIndex,
			String hexSmkKeyCipherText) throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 138);
		returnPacket.setP1((byte) 0x07);
		returnPacket.setP2((byte) 0x00);

		List<BERTLV> tlvs = new ArrayList<BERTLV>();
		// Both arguments are hex strings decoded by ByteUtils.hex2byte, the index into FF40 and
		// the enciphered key into FF33, in that order.
		tlvs.add(new BERTLV("FF40", ByteUtils
				.hex2byte(smkKeyIndex)));
		tlvs.add(new BERTLV("FF33",
				ByteUtils.hex2byte(hexSmkKeyCipherText)));
		returnPacket.setData(TlvUtils.makeTlvHex(tlvs));
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 发送磁道参数（P2 = 0x00）
	 */
	private static Command sendTrackParameter(MPosTrackParameter para)
			throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 138);
		returnPacket.setP1((byte) 0x04);
		returnPacket.setP2((byte) 0x00);

		returnPacket.setData(TlvUtils.makeTlvHex(para.toTLVs()));
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * setPanParameter
	 */
	private static Command setPanParameter(PANParameter para) throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 138);
		returnPacket.setP1((byte) 0x05);
		// P2 0x00 here and P2 0x01 in setPanParameterMasked carry the same TLVs and differ only in
		// that byte.
		returnPacket.setP2((byte) 0x00);
		returnPacket.setData(TlvUtils.makeTlvHex(para.toTLVs()));
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * setPanParameterMasked
	 */
	private static Command setPanParameterMasked(PANParameter para)
			throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 138);
		returnPacket.setP1((byte) 0x05);
		returnPacket.setP2((byte) 0x01);
		returnPacket.setData(TlvUtils.makeTlvHex(para.toTLVs()));
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 读取卡号
	 */
	private static Command readCardNumber() throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		// (byte) 139 is 0x8B; P1 picks the card operation: 0x00 card number, 0x01 expiry, 0x02
		// write, 0x03 track 2, 0x04 write track 3.
		returnPacket.setIns((byte) 139);
		returnPacket.setP1((byte) 0x00);
		returnPacket.setP2((byte) 0x00);
		returnPacket.setData(null);
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 读取卡有效期
	 */
	private static Command readExpiry() throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 139);
		returnPacket.setP1((byte) 0x01);
		returnPacket.setP2((byte) 0x00);
		returnPacket.setData(null);
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 写卡数据
	 */
	private static Command writeCardData(byte[] data) throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 139);
		returnPacket.setP1((byte) 0x02);
		returnPacket.setP2((byte) 0x00);

		// The caller's bytes are sent raw, with no TLV wrapping.
		returnPacket.setData(data);
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 读取卡磁道2数据
	 */
	private static Command readTrack2() throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 139);
		returnPacket.setP1((byte) 0x03);
		returnPacket.setP2((byte) 0x00);
		returnPacket.setData(null);
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 写CARD TRACK3
	 */
	private static Command writeTrack3(byte[] data) throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 139);
		returnPacket.setP1((byte) 0x04);
		returnPacket.setP2((byte) 0x00);

		returnPacket.setData(data);
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 加载密钥
	 * 
	 * @param keySlot
	 *            密钥存放位置
	 * @param keyData
	 *            密钥数据
	 */
	private static Command setKeyData(Byte keySlot, byte[] keyData)
			throws Exception {

		BasicRequestPacket returnPacket = new BasicRequestPacket();

		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 138);

		returnPacket.setP1((byte) 0x01);
		// P2 0xEF under the key-loading P1 0x01 distinguishes this generic load from the master,
		// PIN and working-key loads.
		returnPacket.setP2((byte) 0xEF);

		returnPacket.setData((byte[]) keyData);

		returnPacket.setLe((byte) 0);

		// The field built here replaces the data set a few lines up: slot byte, a zero byte, then
		// the key, so a 16-byte key gives 18 bytes; a null keySlot throws NullPointerException
		// when it is unboxed.
		byte[] data = new byte[keyData.length + 2];
		data[0] = keySlot;
		data[1] = 0;
		System.arraycopy(keyData, 0, data, 2, keyData.length);

		returnPacket.setData(data);

		return returnPacket;
	}

	/**
	 * 从密码键盘读取pinblock
	 */
	private static Command readPinBlock() throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 140);
		// P2 0x00 reads the PIN block; P2 0x01 in sendCardAuthData submits one for verification.
		returnPacket.setP1((byte) 0x02);
		returnPacket.setP2((byte) 0x00);
		returnPacket.setData(null);
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 请求持卡人验证
	 */
	private static Command sendCardAuthData(Byte keyIndex, String pinBlock,
			String plainPan) throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 140);
		returnPacket.setP1((byte) 0x02);
		returnPacket.setP2((byte) 0x01);
		List<BERTLV> inputTlvList = new ArrayList<BERTLV>();

		// PAN and PIN block are hex strings decoded into bytes, and a null keyIndex throws
		// NullPointerException at byteValue().
		BERTLV inputTlvpan = new BERTLV("FF75", ByteUtils.hex2byte(plainPan));
		BERTLV inputTlvpinblock = new BERTLV("FF79",
				ByteUtils.hex2byte(pinBlock));
		BERTLV inputTlvkeyindex = new BERTLV("FF41", new byte[] { keyIndex.byteValue() });

		// Wire order is FF79 PIN block, FF75 PAN, FF41 key index, which differs from the order the
		// TLVs are created in above.
		inputTlvList.add(inputTlvpinblock);
		inputTlvList.add(inputTlvpan);
		inputTlvList.add(inputTlvkeyindex);

		returnPacket.setData(TlvUtils.makeTlvHex(inputTlvList));
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 发送数据到密码键盘缓存
	 */
	private static Command sendCardDataWithFlag(byte flag, byte[] data)
			throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 138);
		returnPacket.setP1((byte) 0x06);
		returnPacket.setP2((byte) 0x00);
		List<BERTLV> inputTlvList = new ArrayList<BERTLV>();

		BERTLV inputTlvsavespecialflag = new BERTLV("FF45", new byte[] { flag });
		BERTLV inputTlvSenddata = new BERTLV("FF72", data);

		// The data TLV FF72 goes before the flag TLV FF45, the reverse of the order they are
		// created in.
		inputTlvList.add(inputTlvSenddata);
		inputTlvList.add(inputTlvsavespecialflag);

		returnPacket.setData(TlvUtils.makeTlvHex(inputTlvList));
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 在POS机显示一行内容
	 * 
	 * @param message
	 * @param line
	 * @param align
	 * @param showTimeIndicator
	 * @param timeout
	 */
	private static Command showCenteredLine(String message, byte line,
			byte align, byte showTimeIndicator, int timeout)

	throws Exception {
		BasicRequestPacket returnPacket = new BasicRequestPacket();
		returnPacket.setCla((byte) 0xFF);
		returnPacket.setIns((byte) 0x09);
		returnPacket.setP1((byte) 0x02);
		returnPacket.setP2(line);

		ArrayList<BERTLV> tlvList0d = new ArrayList<BERTLV>();

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// 写入提示信息行
		MPosScreenLine showLine = new MPosScreenLine(1,
				MPosScreenLine.AlignPosition.MID, message);
		outputStream.write(showLine.toBytesArray());

		BERTLV inputTlvShowLine = new BERTLV("FF15", outputStream.toByteArray());

		tlvList0d.add(inputTlvShowLine);

		// display pos
		tlvList0d.add(new BERTLV("FF17", new byte[] { align }));

		// timeout
		byte[] timeoutarray = new byte[1];
		// The timeout is masked to one byte, and the tags go out in the order FF15, FF17, FF06,
		// FF32.
		timeoutarray[0] = (byte) (timeout & 0x00FF);
		tlvList0d.add(new BERTLV("FF06", timeoutarray));

		// show timerindicator
		tlvList0d.add(new BERTLV("FF32", new byte[] { showTimeIndicator }));

		returnPacket.setData(TlvUtils.makeTlvHex(tlvList0d));
		returnPacket.setLe((byte) 0);

		return returnPacket;
	}

	/**
	 * 解析响应包
	 */
	private static BasicResponsePacket parseResponse(byte[] bytes) {
		// All parsing is left to BasicResponsePacket.fromBytes, so what happens with null or short
		// input depends on that method.
		BasicResponsePacket responsePacket = new BasicResponsePacket();
		responsePacket.fromBytes(bytes);
		return responsePacket;
	}
}
