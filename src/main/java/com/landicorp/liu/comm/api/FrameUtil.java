/*
 * Builds and parses framed messages made of STX, a type byte, a 16-bit frame number, a 16-bit data
 * length, the data, an XOR check byte (LRC) and an ETX or ETB end byte. It also holds decoders
 * that turn 11-bit serial groups back into bytes. packFrames and unpackFrame switch on the static
 * protocolVersion. Version 0 sends one frame numbered 0x5A5A; version 1 splits data into ETB
 * blocks, checks frame numbers against sendFrameNumber and recvFrameNumber, and queues received
 * blocks in frameQueue until the ETX block arrives. packBluetoothFrame builds a single ETX frame
 * from the send counter, while receiveFrame pulls bytes through readBluetoothBytes and walks the
 * fields with a FrameField state machine. All state is static and shared by every caller: reset
 * sets protocol 1, the 2048-byte block size and the padding, and the counters carry over from one
 * call to the next.
 */
package com.landicorp.liu.comm.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeoutException;

/**
 * Holds no instance state; every field and method is static.
 */
public final class FrameUtil {
	public static final String   LOG_TAG            = "FRAMEUTIL";
	/**
	 * Result codes: SUCCESS is 0, failures are negative, and RESULT_MORE, RESULT_RESEND and
	 * RESULT_ABORT are positive. unpackFrame returns these values, and receiveFrame puts the ERR_
	 * values into FrameException error codes.
	 */
	public static final int      SUCCESS            = 0;
	/**
	 * Amount added to sendFrameNumber for every packed message, taken modulo 65536; for example
	 * 0xFFF8 plus 8 becomes 0.
	 */
	public static final short    FRAME_NUMBER_STEP  = 8;
	public static final int      ERR_STX            = -1;
	public static final int      ERR_LENGTH         = -2;
	public static final int      ERR_TYPE           = -3;
	public static final int      ERR_LRC            = -4;
	public static final int      ERR_ETX            = -5;
	/**
	 * Shares the value -11 with ERR_MESSAGE_IGNORED below; unpackFrame uses it when a damaged
	 * frame has type 'M'.
	 */
	public static final int      ERR_IGNORE         = -11;
	public static final int      ERR_FRAME_NUMBER   = -12;
	public static final int      ERR_UNKNOWN_PROTOCOL = -13;
	public static final int      ERR_TIMEOUT           = -14;

	/**
	 * unpackFrame returns RESULT_MORE after queueing an ETB block and RESULT_RESEND when a frame
	 * repeats a number already accepted.
	 */
	public static final int      RESULT_MORE        = 1;
	public static final int      RESULT_RESEND      = 11;
	public static final int      RESULT_ABORT       = 12;

	/**
	 * Codes returned by bitsToFrames and bitStringToBytes when a group of 11 bits does not decode.
	 */
	public static final int      ERR_BIT_ALIGN	  = -6;
	public static final int      ERR_BIT_CHAR 		= -7;
	public static final int      ERR_BIT_START		= -8;
	public static final int      ERR_BIT_PARITY 	= -9;
	public static final int      ERR_BIT_STOP 		= -10;
	
	/**
	 * bitsToFrames turns any bit error found in the first five groups into this code.
	 */
	public static final int 	ERR_MESSAGE_IGNORED = -11;


	/**
	 * STX opens each frame; in a version 1 message every block but the last ends with ETB, and the
	 * last ends with ETX.
	 */
	private static final byte	STX            = 0x02;
	private static final byte   ETB            = 0x17;
	private static final byte   ETX            = 0x03;

	/**
	 * Zero until reset sets 2048; packFrames splits version 1 data with it, so reset has to run
	 * before any data is packed.
	 */
	private static int             maxBlockSize;
	/**
	 * Both counters hold 0..65535 because the setters mask a short with 0xFFFF, so (short) 0x8000
	 * is stored as 32768. sendFrameNumber is the number of the latest outgoing message, and
	 * recvFrameNumber is the number the next DATA frame must carry.
	 */
	private static int            sendFrameNumber    = 0;
	private static int            recvFrameNumber    = 0;
	/**
	 * Zero until reset sets 1; packFrames and unpackFrame pick their branch from it and give null
	 * or ERR_UNKNOWN_PROTOCOL for any other value.
	 */
	private static byte        protocolVersion    = 0;
	/**
	 * Ten 0x05 bytes set by reset and attached to each frame from packFrames; reset clears the
	 * list first, so calling it again does not make it grow.
	 */
	private static final List<Byte> padding            = new ArrayList<Byte>();
	/**
	 * ETB blocks that passed their checks wait here until unpackFrame gets the ETX block. The
	 * queue is cleared when a message completes, and by version 0 packFrames for every type but
	 * ACK and NAK.
	 */
	private static Queue<CommandPacket> frameQueue = new LinkedList<CommandPacket>();
	/**
	 * While true, unpackFrame accepts a DATA frame with any number; the first DATA frame accepted
	 * clears it, and its number goes to firstFrameNumber.
	 */
	private static boolean     firstFrame         = true;
	private static int             firstFrameNumber   = 0;



	/**
	 * Field receiveFrame expects next, in the order the bytes arrive on the wire.
	 */
	private enum FrameField {
		STX,
		FRAMETYPE,
		FRAMENUMBER_HI,
		FRAMENUMBER_LO,
		FRAMELENGTH_HI,
		FRAMELENGTH_LO,
		FRAMEDATA,
		FRAMELRC,
		FRAMEETX
	}

	/**
	 * Sets up version 1 with 2048-byte blocks and starts the send counter at sequenceNum read as
	 * unsigned, so -1 gives 65535. The received-block queue and the first-frame flag are left as
	 * they are.
	 */
	public static void reset(short sequenceNum) {
		maxBlockSize = 2048;
		sendFrameNumber = sequenceNum & 0xFFFF;
		recvFrameNumber = 0;
		protocolVersion = 1;

		padding.clear();
		for (int i = 0; i < 10; i++) {
			padding.add((byte) (0x05 & 0xFF));
		}
	}

	private static void setProtocol(byte protocol) {
		protocolVersion = protocol;
	}

	private static byte getProtocol() {
		return protocolVersion;
	}

	private static void setMaxBlockSize(int size) {
		maxBlockSize = size;
	}

	private static int getMaxBlockSize() {
		return maxBlockSize;
	}

	public static int getSendFrameNumber() {
		return sendFrameNumber;
	}

	/**
	 * The short is read as unsigned: (short) -8 becomes 65528.
	 */
	public static void setSendFrameNumber(short currFrameNumber) {
		sendFrameNumber = currFrameNumber & 0xFFFF;
	}

	private static int getRecvFrameNumber() {
		return recvFrameNumber;
	}

	private static void setRecvFrameNumber(short currFrameNumber) {
		recvFrameNumber = currFrameNumber & 0xFFFF;
	}

	/**
	 * Makes the next DATA frame acceptable whatever its number, as at start-up.
	 */
	@SuppressWarnings("unused")
	private static void resetFirstFrame() {
		firstFrame = true;
		firstFrameNumber = 0;
	}

	@SuppressWarnings("unused")
	private static boolean isFirstFrame() {
		return firstFrame;
	}

	/**
	 * Builds the frames for state's mode and data. It returns null for an unknown protocol
	 * version, for version 0 when S, C, A or N carry data, and for version 1 when the type is not
	 * D, S, C, A, N or P.
	 */
	private static List<CommandPacket> packFrames(ReaderState state) {
		List<CommandPacket> framePackets = new ArrayList<CommandPacket>();
		if (protocolVersion == 0) {
			CommandPacket commFrame = null;
			BluetoothLog.warn("FrameUtil", "old protocol");
			short dataLength = 0;
			// Any other type in version 0 still gets a frame, with length 0 in the header.
			byte tempType = state.getMode();
			switch (tempType) {
			case 'D':
				if (state.getData() != null) {
					// The size is cast to short, so a list longer than 32767 bytes gives a
					// negative length.
					dataLength = (short) state.getData().size();
				}
				BluetoothLog.warn(LOG_TAG, "PackFrame Data Lenght=" + dataLength);
				break;
			case 'S':
				dataLength = 0;
				BluetoothLog.warn(LOG_TAG, "PackFrame ShutDown");
				if (state.getData() != null) {
					BluetoothLog.error(LOG_TAG, "Data and type not match");
					return null;
				}
				break;
			case 'C':
				dataLength = 0;
				BluetoothLog.warn(LOG_TAG, "PackFrame Cancel");
				if (state.getData() != null) {
					BluetoothLog.error(LOG_TAG, "Data and type not match");
					return null;
				}
				break;
			case 'A':
			case 'N':
				dataLength = 0;
				BluetoothLog.warn(LOG_TAG, "PackFrame Command");
				if (state.getData() != null) {
					BluetoothLog.error(LOG_TAG, "Data and type not match");
					return null;
				}
				break;
			case 'P':
				if (state.getData() != null) {
					dataLength = (short) state.getData().size();
				}
				BluetoothLog.warn(LOG_TAG, "PackFrame Paramater Length=" + dataLength);
				break;
			default:
				break;
			}

			// ACK and NAK frames leave queued incoming blocks in place, so an acknowledgement sent
			// during a multi-block receive keeps what was collected; any other outgoing frame
			// drops them.
			if (tempType != 'A' && tempType != 'N') {
				BluetoothLog.error("LRC", "Clear Frame Queue");
				frameQueue.clear();
			}
			commFrame = new CommandPacket();
			commFrame.setStx(STX);
			commFrame.setType(tempType);
			commFrame.setFrameNumber(0x5A5A);
			commFrame.setLength(dataLength);
			// LRC is the XOR of type, frame number, length and data bytes
			byte lrc = 0;
			lrc = (byte) (lrc ^ tempType);
			// Both bytes of 0x5A5A are 0x5A, so these two steps cancel and the LRC equals type,
			// length bytes and data XORed together.
			lrc = (byte) (lrc ^ (byte) (0x5A & 0xFF));
			lrc = (byte) (lrc ^ (byte) (0x5A & 0xFF));
			lrc = (byte) (lrc ^ (byte) ((dataLength >> 8) & 0xFF));
			lrc = (byte) (lrc ^ (byte) (dataLength & 0xFF));

			commFrame.setData(state.getData());
			if (state.getData() != null) {
				for (int i = 0; i < state.getData().size(); i++) {
					lrc = (byte) (lrc ^ (byte) state.getData().get(i));
				}
			}
			commFrame.setLrc(lrc);
			commFrame.setEtx(ETX);
			commFrame.setPadding(padding);

			framePackets.add(commFrame);
		}
		else if (protocolVersion == 1) {
			BluetoothLog.warn("FrameUtil", "new protocol");
			short dataLength = 0;
			byte tempType = state.getMode();
			// The counter moves by 8 before the type is checked, for every type including ACK, NAK
			// and a rejected one. The short cast wraps it, so 0xFFFC plus 8 gives 0x0004.
			short firstFrameNum = (short) (sendFrameNumber + FRAME_NUMBER_STEP);
			sendFrameNumber = firstFrameNum & 0xFFFF;
			BluetoothLog.error("LRC", "firstFrameNum = " + firstFrameNum);
			switch (tempType) {
			case 'D':
				if (state.getData() != null) {
					dataLength = (short) state.getData().size();
				}
				BluetoothLog.warn(LOG_TAG, "PackFrame DATA Length=" + dataLength);
				break;
			case 'S':

				BluetoothLog.warn("LRC", "++ sendFrameNum(S) = " + sendFrameNumber);
				BluetoothLog.warn(LOG_TAG, "PackFrame ShutDown");
				dataLength = 0;
				break;
			case 'C':
				BluetoothLog.warn("LRC", "++ sendFrameNum(C) = " + sendFrameNumber);
				BluetoothLog.warn(LOG_TAG, "PackFrame Cancel");
				dataLength = 0;
				break;
			case 'A':
			case 'N':
				BluetoothLog.error("LRC", "=============ACK/NAK=============");
				// ACK and NAK carry the receive counter as their number instead of the advanced
				// send number.
				firstFrameNum = (short) recvFrameNumber;
				dataLength = 0;
				BluetoothLog.warn(LOG_TAG, "PackFrame Command");
				break;
			case 'P':
				if (state.getData() != null) {
					dataLength = (short) state.getData().size();
				}
				BluetoothLog.warn(LOG_TAG, "PackFrame Paramater Lenght=" + dataLength);
				break;
			default:
				return null;
			}
			int frameNumber = firstFrameNum;

			List<Byte> tempDataList = null;
			int remainderLen = dataLength;
			int readPos = 0;

			BluetoothLog.warn(LOG_TAG, "before pack data remainderLen:" + remainderLen);

			// split the data into blocks of at most maxBlockSize bytes, each ended by ETB
			do {
				CommandPacket commFrame = null;

				// For 5000 bytes and a 2048-byte limit this yields blocks of 2048, 2048 and 904
				// bytes numbered n, n+1 and n+2. With no data the loop runs once and emits one
				// empty frame.
				if (dataLength > 0 && remainderLen > 0) {
					if (remainderLen - maxBlockSize >= 0) {
						// subList gives a view backed by the state's list, so each block shares
						// its bytes with that list.
						tempDataList = state.getData().subList(readPos, readPos + maxBlockSize);
						readPos += tempDataList.size();
					}
					else {
						tempDataList = state.getData().subList(readPos, readPos + remainderLen);
						readPos += tempDataList.size();
					}
					remainderLen -= tempDataList.size();
				}
				else {
					tempDataList = null;
				}
				BluetoothLog.warn(LOG_TAG, "remainder data length:" + remainderLen);

				commFrame = new CommandPacket();
				commFrame.setStx(STX);
				commFrame.setType(tempType);
				commFrame.setFrameNumber(frameNumber++);
				if (tempDataList != null) {
					commFrame.setLength((short) tempDataList.size());
				}
				else {
					commFrame.setLength((short) 0);
				}
				commFrame.setData(tempDataList);
				// Every block is marked ETB here; the last one is switched to ETX after the loop.
				commFrame.setEtx(ETB);
				commFrame.setPadding(padding);

				// Each block's own LRC covers its header and its slice of data; unpackFrame checks
				// ETB blocks against exactly this value.
				byte lrc = (byte) 0;
				BluetoothLog.warn("LRC", "======SUB LRC=====");

				lrc = (byte) (lrc ^ commFrame.getType());
				BluetoothLog.warn("LRC", "LRC ^ Type:" + tempType + " LRC =" + lrc);
				lrc = (byte) (lrc ^ (byte) ((commFrame.getFrameNumber() >> 8) & 0xFF));
				BluetoothLog.warn("LRC", "LRC ^ Num:" + (byte) ((commFrame.getFrameNumber() >> 8) & 0xFF) + " LRC =" + lrc);
				lrc = (byte) (lrc ^ ((byte) (commFrame.getFrameNumber() & 0xFF)));
				BluetoothLog.warn("LRC", "LRC ^ Num:" + (byte) (commFrame.getFrameNumber() & 0xFF) + " LRC =" + lrc);
				lrc = (byte) (lrc ^ (byte) ((commFrame.getLength() >> 8) & 0xFF));
				BluetoothLog.warn("LRC", "LRC ^ Type:" + (byte) ((commFrame.getLength() >> 8) & 0xFF) + " LRC =" + lrc);
				lrc = (byte) (lrc ^ ((byte) (commFrame.getLength() & 0xFF)));
				BluetoothLog.warn("LRC", "LRC ^ Type:" + (byte) (commFrame.getLength() & 0xFF) + " LRC =" + lrc);

				if (commFrame.getData() != null) {
					BluetoothLog.warn(LOG_TAG, "commFrame:byteSize = [" + commFrame.getData().size() + "]");
					for (int i = 0; i < commFrame.getData().size(); i++) {
						lrc = (byte) (lrc ^ (byte) commFrame.getData().get(i));
					}
				}
				BluetoothLog.warn("LRC", "LRC = " + lrc);

				commFrame.setLrc(lrc);
				BluetoothLog.error(LOG_TAG, "send framNumber:" + sendFrameNumber + " except receive framNumber:" + (byte) (sendFrameNumber + 1));
				framePackets.add(commFrame);
			}

			while (remainderLen > 0);

			// the last frame ends with ETX and carries the LRC over the whole message
			int i = framePackets.size() - 1;
			// The last block's LRC is replaced using firstFrameNum and the total dataLength, not
			// that block's own number and length. For a single-block message these are the same,
			// so the two values agree.
			framePackets.get(i).setEtx(ETX);
			BluetoothLog.warn("LRC", "======LRC=====");
			byte lrc = (byte) 0;
			lrc = (byte) (lrc ^ tempType);
			BluetoothLog.warn("LRC", "LRC ^ " + tempType + " LRC =" + lrc);
			lrc = (byte) (lrc ^ (byte) ((firstFrameNum >> 8) & 0xFF));
			BluetoothLog.warn("LRC", "LRC ^ framNumber:" + (byte) ((firstFrameNum >> 8) & 0xFF) + " LRC =" + lrc);
			lrc = (byte) (lrc ^ ((byte) (firstFrameNum & 0xFF)));
			BluetoothLog.warn("LRC", "LRC ^ framNumber:" + (byte) (firstFrameNum & 0xFF) + " LRC =" + lrc);
			lrc = (byte) (lrc ^ (byte) ((dataLength >> 8) & 0xFF));
			BluetoothLog.warn("LRC", "LRC ^ len:" + (byte) ((dataLength >> 8) & 0xFF) + " LRC =" + lrc);
			lrc = (byte) (lrc ^ (byte) (dataLength & 0xFF));
			BluetoothLog.warn("LRC", "LRC ^len:" + (byte) ((dataLength) & 0xFF) + " LRC =" + lrc);
			// Runs over all the data of the message, not just the last slice; with no data
			// dataLength is 0 and the list is not read.
			for (int k = 0; k < dataLength; k++) {
				lrc = (byte) (lrc ^ (byte) state.getData().get(k));
			}

			BluetoothLog.warn("LRC", "LRC = " + lrc);
			framePackets.get(i).setLrc(lrc);

		}
		else {
			framePackets = null;
		}

		return framePackets;
	}

	/**
	 * Parses one frame held whole in packBuf and fills state. Byte 0 is STX, byte 1 the type,
	 * bytes 2-3 the number and bytes 4-5 the length, followed by the data, the LRC and the end
	 * byte, so a frame of length L takes L+8 bytes. It returns SUCCESS, RESULT_MORE, RESULT_RESEND
	 * or a negative code; many failures on an 'M' frame give ERR_IGNORE instead.
	 */
	private static int unpackFrame(List<Byte> packBuf, ReaderState state) {
		int errStatus = -1;
		if (protocolVersion == 0) {
			if (packBuf.size() < 2) {
				errStatus = ERR_LENGTH;
			}
			else if (STX != packBuf.get(0)) {
				errStatus = ERR_STX;
			}
			else {
				byte tempType = packBuf.get(1);
				if ('A' != tempType && 'D' != tempType && 'P' != tempType
						&& 'C' != tempType && 'S' != tempType && 'M' != tempType
						&& 'N' != tempType
						) {
					errStatus = ERR_TYPE;
				}
				else {
					// The version 0 check starts from the type, XORs in bytes 2 to 5 and each data
					// byte, then compares the result with the byte after the data.
					byte lrc = (byte) (tempType);
					if (packBuf.size() < 8) {
						if (tempType == 'M') {
							errStatus = ERR_IGNORE;
						}
						else {
							errStatus = ERR_LENGTH;
						}
					}
					else {
						lrc = (byte) (lrc ^ (packBuf.get(2)));
						lrc = (byte) (lrc ^ packBuf.get(3));
						lrc = (byte) (lrc ^ packBuf.get(4));
						// The high byte sign-extends, so 0x80 0x01 becomes (short) 0x8001. That
						// negative length cannot match the buffer size and ends in ERR_LENGTH.
						int tempLength = (packBuf.get(4)) << 8;
						lrc = (byte) (lrc ^ (byte) (packBuf.get(5)));
						tempLength |= (packBuf.get(5)) & 0xFF;
						short length = (short) tempLength;
						BluetoothLog.warn(LOG_TAG, "length" + length);
						// Control frames must have length 0; a nonzero length gives ERR_LENGTH.
						if ('A' == tempType || 'C' == tempType || 'S' == tempType
								|| 'N' == tempType) {
							if (length != 0) {
								errStatus = tempType == 'M' ? ERR_IGNORE : ERR_LENGTH;
								return errStatus;
							}
						}
						else if (length != packBuf.size() - 8) {
							if (tempType == 'M') {
								BluetoothLog.error(LOG_TAG, "type is MESSAGE," + "ignore the error");
								errStatus = ERR_IGNORE;
								return errStatus;
							}
							else {
								BluetoothLog.warn(LOG_TAG, "PACKLIST SIZE=" + packBuf.size() + "Length=" + length);
								errStatus = ERR_LENGTH;
								return errStatus;
							}

						}
						List<Byte> data = new ArrayList<Byte>();
						int pos = 6;
						while (pos < 6 + length) {
							lrc = (byte) (lrc ^ packBuf.get(pos));
							data.add(packBuf.get(pos));
							pos++;
						}

						if (lrc != packBuf.get(pos++)) {
							errStatus = ERR_LRC;
							if (tempType == 'M') {
								BluetoothLog.error(LOG_TAG, "type is MESSAGE," + "ignore the error");
								errStatus = ERR_IGNORE;
								return errStatus;
							}
							else
								return errStatus;
						}
						if (ETX != packBuf.get(pos)) {
							errStatus = ERR_ETX;
							if (tempType == 'M') {
								BluetoothLog.error(LOG_TAG, "type is MESSAGE," + "ignore the error");
								errStatus = ERR_IGNORE;
								return errStatus;
							}
							else
								return errStatus;
						}
						// C, S, A and N return at once with no data; D, P and M fall through and
						// hand the collected data to state.
						if (tempType == 'D') {
							BluetoothLog.warn(LOG_TAG, "Receive Data");
						}
						else if (tempType == 'C') {
							BluetoothLog.warn(LOG_TAG, "Receive Cancel");
							state.setMode(tempType);
							state.setData(null);
							return SUCCESS;
						}
						else if (tempType == 'S') {
							BluetoothLog.warn(LOG_TAG, "Receive ShutDown");
							state.setMode(tempType);
							state.setData(null);
							return SUCCESS;
						}
						else if (tempType == 'A' || tempType == 'N') {
							BluetoothLog.warn(LOG_TAG, "Receive Command or NAK");
							state.setMode(tempType);
							state.setData(null);
							return SUCCESS;
						}
						else if (tempType == 'P') {
							BluetoothLog.warn(LOG_TAG, "Receive Paramater");
						}
						else if (tempType == 'M') {
							BluetoothLog.warn(LOG_TAG, "Receive Message");
						}

						state.setMode(tempType);
						state.setData(data);
						errStatus = SUCCESS;
					}
				}
			}

		}
		else if (protocolVersion == 1) {
			// canResend marks a frame whose number repeats the last one accepted; it turns a
			// number mismatch into RESULT_RESEND rather than an error.
			boolean canResend = false;
			CommandPacket commFrame = new CommandPacket();
			if (packBuf.size() < 2) {
				BluetoothLog.error("WAV2CMD", "Unpack FRAME_LENGTH_ERROR");
				errStatus = ERR_LENGTH;
			}
			else if (STX != packBuf.get(0)) {
				BluetoothLog.error("WAV2CMD", "Unpack FRAME_STX_ERROR");
				errStatus = ERR_STX;
			}
			else {
				commFrame.setStx(STX);
				byte tempType = packBuf.get(1);
				if ('A' != tempType && 'D' != tempType && 'P' != tempType
						&& 'C' != tempType && 'S' != tempType && 'M' != tempType
						&& 'N' != tempType
						) {
					BluetoothLog.error("WAV2CMD", "Unpack FRAME_TYPE_ERROR");
					errStatus = ERR_TYPE;
				}
				else {
					commFrame.setType(tempType);
					if (packBuf.size() < 8) {
						if (tempType == 'M') {
							BluetoothLog.error("WAV2CMD", "Unpack FRAME_IGNORE_ERROR");
							errStatus = ERR_IGNORE;
						}
						else {
							BluetoothLog.error("WAV2CMD", "Unpack FRAME_TYPE_ERROR [2]");
							errStatus = ERR_LENGTH;
						}
					}
					else {

						// Bytes 2 and 3 are read as an unsigned number: 0x12 0x34 gives 4660.
						int currFrameNumber = ((packBuf.get(2) & 0xFF) << 8 & 0xFF00) | (packBuf.get(3) & 0xFF);
						BluetoothLog.error(LOG_TAG, "current FrameNumber:" + currFrameNumber + " expect FrameNumber:" + recvFrameNumber);
						// bit 1: update send frame number, bit 2: update receive frame number
						byte sendOk = 0;
						// The new counter values are only computed here and are written after the
						// LRC passes, so a damaged frame does not move the counters.
						short sendCommandNum = 0;
						short recvMessageNum = 0;
						boolean unpackResult = false;
						// An ACK is accepted when its number is one past sendFrameNumber, compared
						// in 16 bits so wrap-around works: with send 65535 and ACK 0, (short)(0 -
						// 65535) is 1. An ACK equal to sendFrameNumber counts as a repeat.
						if ('A' == tempType) {
							if ((short) (currFrameNumber - sendFrameNumber) == 1) {
								sendOk |= 1;
								sendCommandNum = (short) currFrameNumber;
								unpackResult = true;
							}
							else if ((short) (sendFrameNumber - currFrameNumber) == 0) {
								canResend = true;
								BluetoothLog.error(LOG_TAG, "接收重发应答帧..." + "接收到的 frame = " + currFrameNumber + " 保存的sendframe = " + sendFrameNumber);
							}
							else {
								BluetoothLog.error(LOG_TAG, "接收错误应答帧..." + "接收到的 frame = " + currFrameNumber + " 保存的sendframe = " + sendFrameNumber);

							}
						}
						else if ('D' == tempType) {
							if (firstFrame) {
								sendOk |= 2;
								recvMessageNum = (short) (currFrameNumber + 1);
								unpackResult = true;
							}
							else if ((short) (currFrameNumber - recvFrameNumber) == 0) {
								sendOk |= 2;
								recvMessageNum = (short) (currFrameNumber + 1);
								unpackResult = true;
							}
							else if ((short) (recvFrameNumber - currFrameNumber) == 1) {
								canResend = true;
								BluetoothLog.error(LOG_TAG, "接收DATA重发帧..." + "接收到的 frame = " + currFrameNumber + " 保存的recvframe = " + recvFrameNumber);
							}
							else {
								BluetoothLog.error(LOG_TAG, "接收DATA帧错误..." + "接收到的 frame = " + currFrameNumber + " 保存的recvframe = " + recvFrameNumber);
							}

						}
						else if ('P' == tempType) {
							sendOk |= 1;
							sendCommandNum = (short) (sendFrameNumber + 1);
							unpackResult = true;
						}
						else {
							unpackResult = true;
							BluetoothLog.error(LOG_TAG, "接收其他类型不判断..." + "接收frame = " + currFrameNumber + " 保存recvframe = " + recvFrameNumber + " 保存sendframe = " + sendFrameNumber);
						}

						commFrame.setFrameNumber(currFrameNumber);
						// Same signed length parse as version 0; a negative result fails the size
						// test below.
						int tempLength = (packBuf.get(4)) << 8;
						tempLength |= (packBuf.get(5)) & 0xFF;
						short length = (short) tempLength;
						BluetoothLog.warn(LOG_TAG, "length" + length);

						if ('A' == tempType || 'C' == tempType || 'S' == tempType
								|| 'N' == tempType) {
							if (length != 0) {
								errStatus = tempType == 'M' ? ERR_IGNORE : ERR_LENGTH;
								return errStatus;
							}
						}
						else if (length != packBuf.size() - 8) {
							BluetoothLog.warn(LOG_TAG, "PACKLIST SIZE=" + packBuf.size() + "Length=" + length);
							errStatus = tempType == 'M' ? ERR_IGNORE : ERR_LENGTH;
							return errStatus;
						}
						commFrame.setLength(length);

						List<Byte> data = new ArrayList<Byte>();
						int pos = 6;
						while (pos < 6 + length) {
							data.add(packBuf.get(pos));
							pos++;
						}
						commFrame.setData(data);

						// With the length checked against the buffer size, the LRC sits at
						// 6+length and the end byte right after it.
						byte compareLRC = packBuf.get(pos++);
						commFrame.setLrc(compareLRC);

						// Either end byte is allowed here; which one it is decides below between
						// queueing the block and completing the message.
						if (ETB != packBuf.get(pos) && ETX != packBuf.get(pos)) {
							errStatus = tempType == 'M' ? ERR_IGNORE : ERR_ETX;
							return errStatus;
						}
						commFrame.setEtx(packBuf.get(pos));
						BluetoothLog.warn("LRC", "^^^^^^^recv data^^^^^^");
						if (ETB == packBuf.get(pos)) {
							// intermediate block: checked on its own and queued until the ETX frame arrives
							BluetoothLog.warn(LOG_TAG, "Recv Frame ETB");
							List<Byte> byteData = commFrame.getData();
							byte calcLRC = 0;
							calcLRC = (byte) (calcLRC ^ commFrame.getType());
							calcLRC = (byte) (calcLRC ^ (byte) (((commFrame.getFrameNumber() >> 8)) & 0xFF));
							calcLRC = (byte) (calcLRC ^ ((byte) (commFrame.getFrameNumber() & 0xFF)));
							calcLRC = (byte) (calcLRC ^ (byte) (((commFrame.getLength() >> 8)) & 0xFF));
							calcLRC = (byte) (calcLRC ^ ((byte) (commFrame.getLength() & 0xFF)));
							for (int l = 0; l < byteData.size(); l++) {
								calcLRC = (byte) (calcLRC ^ byteData.get(l));
							}
							if (calcLRC != commFrame.getLrc()) {
								BluetoothLog.error("LRC", "ETB LRC WRONG " + commFrame.getType() + " " + "LRC=" + calcLRC + ":" + commFrame.getLrc());
								errStatus = ERR_LRC;
								return errStatus;
							}
							BluetoothLog.warn("LRC", "ETB LRC OK" + commFrame.getType() + " " + "LRC=" + calcLRC);

							// Any ETB block that passes its LRC clears state's enabled flag; the
							// next ETX frame to get past the end-byte check sets it again.
							state.setEnabled(false);

							if (unpackResult) {
								BluetoothLog.error("LRC", "ETB Add queue");
								// The block is queued, and state also reflects this block alone
								// with its frame number as count, so a caller sees each partial
								// block.
								frameQueue.offer(commFrame);
								state.setMode(commFrame.getType());
								state.setData(commFrame.getData());
								state.setCount(commFrame.getFrameNumber());
								BluetoothLog.error(LOG_TAG, "ETB 正确");
								if ((sendOk & 1) == 1) {
									sendFrameNumber = ((short) sendCommandNum) & 0xFFFF;
									BluetoothLog.error(LOG_TAG, "发送帧号更新 = " + sendFrameNumber);
								}
								if ((sendOk & 2) == 2) {
									recvFrameNumber = ((short) recvMessageNum) & 0xFFFF;
									BluetoothLog.error(LOG_TAG, "接收帧号更新 = " + recvFrameNumber);
								}
								if ('D' == tempType && firstFrame) {
									firstFrame = false;
									firstFrameNumber = (short) currFrameNumber;
									BluetoothLog.error(LOG_TAG, "重置首帧  = " + firstFrameNumber);
								}
								return RESULT_MORE;
							}
							else {
								// A block that fails the number check is not queued: the result is
								// RESULT_RESEND for a repeat and ERR_FRAME_NUMBER otherwise.
								if (canResend)
									return RESULT_RESEND;
								BluetoothLog.error(LOG_TAG, "FrameNumber is Wrong");
								return ERR_FRAME_NUMBER;
							}
						}
						else {
							BluetoothLog.warn(LOG_TAG, "Recv Frame ETX");
							state.setEnabled(true);
							if (unpackResult) {
								// join the queued ETB blocks of the same type with this last block
								List<Byte> byteData = new ArrayList<Byte>();
								// Mirrors the final LRC from packFrames: type and frame number
								// come from the first queued block, the length from the joined
								// size, then all joined data follows. For blocks 16 and 17 plus
								// ETX block 18 holding 5000 bytes in all, the length bytes are
								// 0x13 and 0x88. Queued blocks whose data has another type are
								// skipped.
								BluetoothLog.error("LRC", "ETB num = " + frameQueue.size());
								byte calcLRC = 0;
								// i stays 1 until a queued block supplies the type and number and
								// then becomes 0, so the ETX frame's own type and number are used
								// only when no queued block did.
								int i = 1;
								for (CommandPacket p : frameQueue) {
									if (p.getData() != null) {
										if (p.getType() != commFrame.getType()) {
											BluetoothLog.error("LRC", "发现不同TYPE ： " + commFrame.getType() + " frameType = " + p.getType());
											continue;
										}
										byteData.addAll(p.getData());
									}
									if (i == 1) {
										i = 0;
										calcLRC = (byte) (calcLRC ^ p.getType());
										calcLRC = (byte) (calcLRC ^ (byte) (((p.getFrameNumber() >> 8)) & 0xFF));
										calcLRC = (byte) (calcLRC ^ ((byte) (p.getFrameNumber() & 0xFF)));
									}
								}

								if (commFrame.getData() != null) {
									byteData.addAll(commFrame.getData());
								}
								if (i == 1) {
									calcLRC = (byte) (calcLRC ^ commFrame.getType());
									calcLRC = (byte) (calcLRC ^ (byte) (((commFrame.getFrameNumber() >> 8)) & 0xFF));
									calcLRC = (byte) (calcLRC ^ ((byte) (commFrame.getFrameNumber() & 0xFF)));
								}
								calcLRC = (byte) (calcLRC ^ (byte) (((byteData.size()) >> 8) & 0xFF));
								calcLRC = (byte) (calcLRC ^ ((byte) (byteData.size() & 0xFF)));

								BluetoothLog.error(LOG_TAG, "All Frame Size" + byteData.size());
								for (int l = 0; l < byteData.size(); l++) {
									calcLRC = (byte) (calcLRC ^ (byte) byteData.get(l));
								}
								BluetoothLog.warn(LOG_TAG, "clacLRC:" + calcLRC + " compareLRC:" + compareLRC);
								// On a match the whole message goes to state and the queue is
								// emptied before the counters move.
								if (calcLRC == compareLRC) {
									BluetoothLog.error("LRC", "Clear Frame Queue");
									BluetoothLog.error(LOG_TAG, "ETX 正确");
									frameQueue.clear();
									state.setMode(commFrame.getType());
									state.setData(byteData);
									if ((sendOk & 1) == 1) {
										sendFrameNumber = ((short) sendCommandNum) & 0xFFFF;
										BluetoothLog.error(LOG_TAG, "发送帧号更新 = " + sendFrameNumber);
									}
									if ((sendOk & 2) == 2) {
										recvFrameNumber = ((short) recvMessageNum) & 0xFFFF;
										BluetoothLog.error(LOG_TAG, "接收帧号更新 = " + recvFrameNumber);
									}
									if ('D' == tempType && firstFrame) {
										firstFrame = false;
										firstFrameNumber = (short) currFrameNumber;
										BluetoothLog.error(LOG_TAG, "重置首帧  = " + firstFrameNumber);
									}
									BluetoothLog.warn("LRC", "ETX LRC OK " + commFrame.getType() + " " + "LRC = " + calcLRC);
									errStatus = SUCCESS;
								}
								else {
									BluetoothLog.error("LRC", "ETX LRC WRONG " + commFrame.getType());
									errStatus = tempType == 'M' ? ERR_IGNORE : ERR_LRC;
									return errStatus;
								}

							}
							else {
								BluetoothLog.error(LOG_TAG, "FrameNumber is Wrong");
								byte calcLRC = 0;
								calcLRC = (byte) (calcLRC ^ commFrame.getType());
								calcLRC = (byte) (calcLRC ^ (byte) (((commFrame.getFrameNumber() >> 8)) & 0xFF));
								calcLRC = (byte) (calcLRC ^ ((byte) (commFrame.getFrameNumber() & 0xFF)));
								calcLRC = (byte) (calcLRC ^ (byte) (((commFrame.getLength() >> 8)) & 0xFF));
								calcLRC = (byte) (calcLRC ^ ((byte) (commFrame.getLength() & 0xFF)));
								if (commFrame.getData() != null) {
									for (int l = 0; l < commFrame.getData().size(); l++) {
										calcLRC = (byte) (calcLRC ^ (byte) commFrame.getData().get(l));
									}
								}

								if (calcLRC == compareLRC) {

									if (canResend) {
										errStatus = RESULT_RESEND;
									}
									else {
										BluetoothLog.error(LOG_TAG, "ETX 帧号错误，仍然SUCCESS");
										if ((sendOk & 1) == 1) {
											sendFrameNumber = ((short) sendCommandNum) & 0xFFFF;
											BluetoothLog.error(LOG_TAG, "发送帧号更新 = " + sendFrameNumber);
										}
										if ((sendOk & 2) == 2) {
											recvFrameNumber = ((short) recvMessageNum) & 0xFFFF;
											BluetoothLog.error(LOG_TAG, "接收帧号更新 = " + recvFrameNumber);
										}
										if ('D' == tempType && firstFrame) {
											firstFrame = false;
											firstFrameNumber = (short) currFrameNumber;
											BluetoothLog.error(LOG_TAG, "重置首帧  = " + firstFrameNumber);
										}
										errStatus = SUCCESS;
									}
									BluetoothLog.warn("LRC", " - ETX LRC OK " + commFrame.getType() + " " + "LRC = " + calcLRC);
									BluetoothLog.error("LRC", "Clear Frame Queue");
									frameQueue.clear();
									state.setMode(commFrame.getType());
									state.setData(commFrame.getData());
									state.setCount(commFrame.getFrameNumber());
									return errStatus;
								}
								else {
									BluetoothLog.error("LRC", " - ETX LRC FAIL " + commFrame.getType());
									errStatus = tempType == 'M' ? ERR_IGNORE : ERR_LRC;
									return errStatus;
								}
							}
						}
					}
				}
			}

		}
		else {
			errStatus = ERR_UNKNOWN_PROTOCOL;
		}
		return errStatus;
	}

	/**
	 * Builds one ETX-ended frame without padding, numbered with the current sendFrameNumber,
	 * whatever protocolVersion is. Types outside D, S, C, A, N and P return null before the
	 * counter moves; otherwise sendFrameNumber advances by FRAME_NUMBER_STEP after the frame is
	 * built.
	 */
	public static CommandPacket packBluetoothFrame(ReaderState state) {
		byte commFrameType = state.getMode();
		BluetoothLog.warn(LOG_TAG, "PackBluetoothFrame--commFrameType=" + commFrameType);
		short dataLength = 0;
		switch (commFrameType) {
		case 'D':
			if (state.getData() != null) {
				dataLength = (short) state.getData().size();
			}
			BluetoothLog.warn(LOG_TAG, "PackFrame DATA Length=" + dataLength);
			break;
		case 'S':
			BluetoothLog.warn(LOG_TAG, "PackFrame ShutDown");
			dataLength = 0;
			break;
		case 'C':
			BluetoothLog.warn(LOG_TAG, "PackFrame Cancel");
			dataLength = 0;
			break;
		case 'A':
			BluetoothLog.warn(LOG_TAG, "PackFrame Command");
			dataLength = 0;
			break;
		case 'N':
			BluetoothLog.warn(LOG_TAG, "PackFrame NAK");
			dataLength = 0;
			break;
		case 'P':
			if (state.getData() != null) {
				dataLength = (short) state.getData().size();
			}
			BluetoothLog.warn(LOG_TAG, "PackFrame Paramater Lenght=" + dataLength);
			break;

		default:
			return null;
		}

		// The LRC covers the type, the two number bytes, the two length bytes and the first
		// dataLength data bytes.
		byte lrc = 0;
		lrc = (byte) (lrc ^ commFrameType);
		lrc = (byte) (lrc ^ (byte) ((sendFrameNumber >> 8) & 0xFF));

		lrc = (byte) (lrc ^ (byte) (sendFrameNumber & 0xFF));
		lrc = (byte) (lrc ^ (byte) ((dataLength >> 8) & 0xFF));
		lrc = (byte) (lrc ^ (byte) (dataLength & 0xFF));

		for (int i = 0; i < dataLength; i++) {
			lrc = (byte) (lrc ^ (byte) state.getData().get(i));
		}

		CommandPacket commFrame = new CommandPacket();
		commFrame.setStx(STX);
		commFrame.setType(commFrameType);
		commFrame.setFrameNumber(sendFrameNumber);
		if (state.getData() != null) {
			commFrame.setLength((short) state.getData().size());
		}
		else {
			commFrame.setLength((short) 0);
		}

		commFrame.setData(state.getData());
		commFrame.setLrc(lrc);

		commFrame.setEtx(ETX);
		commFrame.setPadding(null);
		// The step is done in 16 bits: 0xFFF8 is -8 as a short, so adding 8 gives 0 and stores 0,
		// while 0x0010 becomes 0x0018.
		short temp = (short) sendFrameNumber;
		BluetoothLog.warn(LOG_TAG, "sendFrameNumber_this=" + (temp & 0xFFFF));
		temp = (short) (temp + FRAME_NUMBER_STEP);
		BluetoothLog.warn(LOG_TAG, "sendFrameNumber_next=" + (temp & 0xFFFF));
		if (temp == 0)
			sendFrameNumber = 0;
		else
			sendFrameNumber = temp & 0xFFFF;
		return commFrame;
	}

	/**
	 * Polls input every 10 ms until one frame has arrived or timeout ms pass, and copies it into
	 * readBuf. It returns the bytes placed, counting the head: 0 if the first read is under 6
	 * bytes, 6 if the length field is out of range, and what was read so far when time runs out.
	 */
	private static int readBluetoothBytes(InputStream input, byte[] readBuf, int exceptReadLen, int timeout) {
		int readNum = 0;
		int recvLen = 0;
		long begin;
		long end;
		byte[] tempBuf = new byte[65535 + 8];
		begin = System.currentTimeMillis();
		int readLen = 0;
		boolean isReadHead = false;
		boolean isPartialFrame = false;
		int len = 0;

		BluetoothLog.warn(LOG_TAG, "bluetoothReadMsg read...");
		try {
			while (true) {
				end = System.currentTimeMillis();
				if (end - begin >= timeout) {
					break;
				}
				if (readNum >= exceptReadLen) {
					break;
				}

				len = input.available();
				if (len == 0) {
					Thread.sleep(10);
				}
				else {
					if (isReadHead == false) {
						// the first read holds the 6-byte frame head with the data length
						recvLen = input.read(tempBuf);

						// A first read shorter than the head returns 0, so the caller reads again.
						if (recvLen < 6) {
							BluetoothLog.warn(LOG_TAG, "head length is less than 6");
							return 0;
						}
						// Bytes 4 and 5 form the signed data length: 0x08 0x00 gives 2048, a frame
						// of 2056 bytes.
						readLen = (short) (((((short) tempBuf[4]) << 8)) | (tempBuf[5] & 0xFF));
						BluetoothLog.warn(LOG_TAG, "framHeadBuf--recv len=" + recvLen + ",frameLength=" + readLen);
						System.arraycopy(tempBuf, 0, readBuf, 0, 6);
						// With the 65543-byte buffer from receiveFrame, any non-negative short
						// length fits, since 32767+8 is below the buffer size.
						if (readLen < 0 || readLen + 8 > readBuf.length) {
							// only the head is handed on, the caller rejects its length field
							BluetoothLog.warn(LOG_TAG, "frameLength out of range:" + readLen);
							return 6;
						}
						// If exactly the 6-byte head came in, the data, LRC and end byte are still
						// due: length + 2 bytes, written from offset 6.
						exceptReadLen = readLen + 2;
						if (recvLen > 6) {
							// When the first read already holds the whole frame, the frame is
							// copied and the full read count is returned, including any bytes past
							// the frame.
							if (recvLen >= readLen + 8) {
								BluetoothLog.warn(LOG_TAG, "all frame in one read");
								System.arraycopy(tempBuf, 0, readBuf, 0, readLen + 8);
								readNum = recvLen;
								return readNum;
							}
							else {
								BluetoothLog.warn(LOG_TAG, "the readed data len less than frameLength+8,continue read...");
								System.arraycopy(tempBuf, 0, readBuf, 0, recvLen);
								isPartialFrame = true;
								// Otherwise the remaining count is length + 8 minus what was read,
								// and later bytes go after the first read's bytes.
								exceptReadLen = readLen + 8 - recvLen;
							}
						}
					}
				}
				// Runs only on the pass that read the head: available is checked again for the
				// rest of the frame.
				if (isReadHead == false && len != 0) {
					len = input.available();
					isReadHead = true;
				}

				if (len != 0) {
					// The read is capped at what is still due: with 12 bytes left and 20
					// available, only 12 are read and the rest stay in the stream.
					if (len < 0 || readNum + len > exceptReadLen) {
						tempBuf = new byte[exceptReadLen - readNum];
					}
					else {
						tempBuf = new byte[len];
					}

					int readCount = input.read(tempBuf);
					BluetoothLog.warn(LOG_TAG, "input.read() success,len=" + readCount);
					if (readCount != 0) {
						if (isPartialFrame) {
							// Later bytes land after the first read when it held part of the data,
							// or after the 6-byte head when it held only the head.
							System.arraycopy(tempBuf, 0, readBuf, readNum + recvLen, readCount);
						}
						else {
							System.arraycopy(tempBuf, 0, readBuf, readNum + 6, readCount);
						}
						readNum += readCount;
					}
				}
				else {
					Thread.sleep(10);
				}
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			if (readNum == 0) {
				readNum = -1;
			}
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
		BluetoothLog.warn(LOG_TAG, "receive length:" + readNum + recvLen);

		// The total is the bytes from later reads plus those of the first read.
		return readNum + recvLen;
	}

	/**
	 * Reads one frame and parses it one byte at a time with fieldPos, which keeps its place across
	 * reads, so a frame split over several reads is joined. The LRC runs over type, number, length
	 * and data but not STX. It throws FrameException with an ERR_ code on the first bad field and
	 * TimeoutException when timeoutSpan passes with no ETX. On success the result carries the
	 * type, the data and the frame number as count.
	 */
	private static ReaderState receiveFrame(InputStream inputStream, long timeoutSpan) throws FrameException, TimeoutException, IOException {

		FrameField fieldPos = FrameField.STX;
		CommandPacket commFrame = new CommandPacket();
		byte commFrameDataLRC = 0x00;
		byte calcLRC = 0x00;
		short commFrameNumber = 0;
		short commFrameDataLength = 0;

		List<Byte> commFrameDataBytes = new ArrayList<Byte>();
		long timeBegin = System.currentTimeMillis();
		// Each read may itself wait the full timeoutSpan, so this bound only decides whether
		// another read starts; a read result of 0 or less skips parsing and reads again.
		while (System.currentTimeMillis() - timeBegin <= timeoutSpan) {
			byte[] tempBuf = new byte[65535 + 8];
			int lenRead = readBluetoothBytes(inputStream, tempBuf, 65535 + 8, (int) timeoutSpan);
			int offset = 0;
			BluetoothLog.warn(LOG_TAG, "receive data");
			while (lenRead > 0) {
				switch (fieldPos) {
				case STX:
					BluetoothLog.warn(LOG_TAG, "STX");
					if (tempBuf[offset] != STX) {
						FrameException exception = new FrameException("STX is wrong!");
						exception.setErrorCode(ERR_STX);
						throw exception;
					}
					commFrame.setStx(tempBuf[offset]);
					fieldPos = FrameField.FRAMETYPE;
					break;

				case FRAMETYPE:
					BluetoothLog.warn(LOG_TAG, "FRAMETYPE");
					if (tempBuf[offset] != 'P' && tempBuf[offset] != 'S' && tempBuf[offset] != 'A'
							&& tempBuf[offset] != 'N' && tempBuf[offset] != 'M' && tempBuf[offset] != 'D'
							&& tempBuf[offset] != 'C') {
						FrameException exception = new FrameException("FrameType is wrong!");
						exception.setErrorCode(ERR_TYPE);
						throw exception;
					}
					BluetoothLog.warn(LOG_TAG, "FRAMETYPE=" + tempBuf[offset]);
					calcLRC = (byte) (calcLRC ^ tempBuf[offset]);
					commFrame.setType(tempBuf[offset]);
					fieldPos = FrameField.FRAMENUMBER_HI;
					break;

				case FRAMENUMBER_HI:
					BluetoothLog.warn(LOG_TAG, "FRAMENUMBER_HI");
					calcLRC = (byte) (calcLRC ^ tempBuf[offset]);
					// Shifting the signed byte and casting to short keeps the low 16 bits, so 0x80
					// gives 0x8000.
					commFrameNumber = (short) (tempBuf[offset] << 8);
					fieldPos = FrameField.FRAMENUMBER_LO;
					break;

				case FRAMENUMBER_LO:
					BluetoothLog.warn(LOG_TAG, "FRAMENUMBER_LO");
					commFrameNumber = (short) (commFrameNumber | (tempBuf[offset] & 0xFF));
					// Numbers use the full 16-bit range and are stored unsigned.
					BluetoothLog.warn(LOG_TAG, "RcvFrameNumber=" + commFrameNumber);
					calcLRC = (byte) (calcLRC ^ tempBuf[offset]);
					commFrame.setFrameNumber(commFrameNumber & 0xFFFF);

					fieldPos = FrameField.FRAMELENGTH_HI;
					break;

				case FRAMELENGTH_HI:
					BluetoothLog.warn(LOG_TAG, "FRAMELENGTH_HI");
					calcLRC = (byte) (calcLRC ^ tempBuf[offset]);
					commFrameDataLength = (short) (tempBuf[offset] << 8);
					fieldPos = FrameField.FRAMELENGTH_LO;
					break;

				case FRAMELENGTH_LO:
					BluetoothLog.warn(LOG_TAG, "FRAMELENGTH_LO");
					commFrameDataLength = (short) (commFrameDataLength | (tempBuf[offset] & 0xFF));
					// Lengths with the high bit set are negative and are rejected, as is anything
					// over 2048, the same value reset uses as block size: 0x08 0x01 is 2049 and
					// fails.
					if (commFrameDataLength < 0 || commFrameDataLength > 2048) {
						FrameException exception = new FrameException("FrameLength is wrong!");
						exception.setErrorCode(ERR_LENGTH);
						throw exception;
					}
					BluetoothLog.warn(LOG_TAG, "frameLength=" + commFrameDataLength);
					calcLRC = (byte) (calcLRC ^ tempBuf[offset]);
					commFrame.setLength(commFrameDataLength);

					fieldPos = FrameField.FRAMEDATA;
					break;

				case FRAMEDATA:

					// Each step takes one data byte; the byte that completes the length moves
					// parsing to the LRC field.
					if (commFrameDataBytes.size() < commFrameDataLength) {
						calcLRC = (byte) (calcLRC ^ tempBuf[offset]);
						commFrameDataBytes.add(tempBuf[offset]);
					}
					if (commFrameDataBytes.size() == commFrameDataLength) {
						BluetoothLog.warn(LOG_TAG, "FRAMEDATA");
						commFrame.setData(commFrameDataBytes);
						fieldPos = FrameField.FRAMELRC;
					}
					break;

				case FRAMELRC:
					BluetoothLog.warn(LOG_TAG, "FRAMELRC");
					commFrameDataLRC = tempBuf[offset];
					BluetoothLog.error(LOG_TAG, "offset:" + offset);
					if (calcLRC != commFrameDataLRC) {
						FrameException exception = new FrameException("FrameLRC is wrong! calcLRC:" + calcLRC + " compareLRC:" + commFrameDataLRC);
						exception.setErrorCode(ERR_LRC);
						throw exception;
					}
					commFrame.setLrc(commFrameDataLRC);
					fieldPos = FrameField.FRAMEETX;
					break;

				case FRAMEETX:
					BluetoothLog.warn(LOG_TAG, "FRAMEETX");
					if (tempBuf[offset] != ETX) {
						FrameException exception = new FrameException("ETX is wrong!");
						exception.setErrorCode(ERR_ETX);
						throw exception;
					}
					commFrame.setEtx(tempBuf[offset]);
					// Parsing stops at ETX, and any bytes left in tempBuf after it are not kept.
					ReaderState result = new ReaderState(commFrame.getType(), commFrame.getData());
					result.setCount(commFrame.getFrameNumber());
					return result;

				default:
					break;
				}

				// an empty frame goes straight to the LRC field with the same byte
				if (!(fieldPos == FrameField.FRAMELRC) || commFrameDataLength != 0) {
					offset++;
					lenRead--;
				}
			}
		}
		BluetoothLog.warn(LOG_TAG, "Timeout");
		throw new TimeoutException("Unpack frame timeout");
	}



	// each byte becomes 11 bits: start bit, 8 data bits (LSB first), parity bit, stop bit
	private static BitSet bytesToBits(List<Byte> data) {
		// Writes 11 bits per byte, starting at index 11*i. The parity bit is 1 when the byte has
		// an odd number of set bits, so data plus parity always has an even count: 0x03 gives
		// 0,1,1,0,0,0,0,0,0,0,1. The stop bit is always set, so for non-empty data length() is 11
		// times the byte count.
		BitSet bits = new BitSet();
		Byte inputByte = 0x00;
		int index = 0;
		int count = 0;
		for (int i = 0; i < data.size(); i++) {
			inputByte = data.get(i);
			bits.set(index, false);
			for (int j = 0; j < 8; j++) {
				index++;
				if ((((int) (0x01 << j)) & ((int) inputByte)) != 0) {
					bits.set(index, true);
					count++;
				}
				else {
					bits.set(index, false);
				}
			}
			index++;
			if (count % 2 == 0) {
				bits.set(index, false);
			}
			else {
				bits.set(index, true);
			}
			index++;
			bits.set(index, true);
			index++;
			count = 0;
		}
		return bits;
	}

	/**
	 * Decodes int bits, each 0 or 1, into bytes and drops trailing bits that do not fill a group
	 * of 11. In each group bit 0 must be 0, bit 9 must make the data-bit count even and bit 10
	 * must be 1, with data bits 1 to 8 LSB first. Bytes before the first bad group stay in
	 * datalist. It returns 0, the ERR_BIT_ code of that group, or ERR_BIT_ALIGN when fewer than 11
	 * bits are given.
	 */
	private static int bitsToFrames(int bits[], int len, List<Byte> datalist) {
		int inputBits[] = new int[11];
		int end = len;
		if (len % 11 != 0) {
			end = len - len % 11;
		}

		if (end != 0 && end % 11 == 0) {
			int i = 0;
			int count = 0;
			int result = 0;
			for (; i < end; i += 11) {
				System.arraycopy(bits, i, inputBits, 0, 11);
				byte data = 0;
				count = 0;
				for (int j = 0; j < inputBits.length; j++) {
					if (j == 0 && inputBits[j] != 0) {
						result = ERR_BIT_START;
						break;
					}
					if (j == 9) {
						if ((count % 2 == 0 && inputBits[j] != 0) || (count % 2 == 1 && inputBits[j] != 1)) {
							result = ERR_BIT_PARITY;
							break;
						}
					}
					else {
						if (j == 10 && inputBits[j] != 1) {
							result = ERR_BIT_STOP;
							break;
						}
						if (inputBits[j] == 1) {
							count++;
							// Bit j of the group sets bit j-1 of the byte, so a group
							// 0,1,1,0,0,0,0,0,0,0,1 gives 0x03.
							data = (byte) (data | (0x01 << (j - 1)));
						}
					}
				}

				if (result != 0) {
					break;
				}
				datalist.add(data);

			}
			if (result != 0) {
				BluetoothLog.error("FRAMEUTIL", "BIT2FRAME FAILED:" + result + " " + i);
			}
			// i is the start of the failing group, so a failure in one of the first five groups,
			// starting at 0, 11, 22, 33 or 44, becomes ERR_MESSAGE_IGNORED.
			if (result != 0 && i < 50) {
				result = ERR_MESSAGE_IGNORED;
			}
			return result;
		}
		return ERR_BIT_ALIGN;
	}

	/**
	 * Same decoding as bitsToFrames, from a string of '0' and '1' cut down to whole groups of 11.
	 * Any other character gives ERR_BIT_CHAR before decoding starts. Otherwise it returns at the
	 * first bad group with earlier bytes already added, and it never maps errors to
	 * ERR_MESSAGE_IGNORED.
	 */
	private static int bitStringToBytes(String bitString, List<Byte> datalist) {
		int result = 0;
		BitSet bs = new BitSet();
		int count = 0;
		int end = 0;
		if (bitString.length() % 11 != 0) {
			end = bitString.length() - bitString.length() % 11;
			bitString = bitString.substring(0, end);
		}
		if (bitString.length() != 0 && bitString.length() % 11 == 0) {
			for (int i = 0; i < bitString.length(); i++) {
				if (bitString.charAt(i) == '1') {
					bs.set(i, true);
				}
				else if (bitString.charAt(i) == '0') {
					bs.set(i, false);
				}
				else {
					result = ERR_BIT_CHAR;
					return result;
				}
			}

			int i = 0;

			for (i = 0; i < bitString.length();) {

				end = i + 11;
				// get(i, end) returns a new BitSet whose bit 0 is bit i of bs, so each group is
				// checked from index 0.
				BitSet sub = bs.get(i, end);
				i += 11;

				byte data = 0;
				count = 0;
				for (int j = 0; j < 11; j++) {
					if (j == 0 && sub.get(j)) {
						return ERR_BIT_START;
					}
					if (j == 9) {
						if ((count % 2 == 0 && sub.get(j)) || (count % 2 == 1 && !sub.get(j))) {
							return ERR_BIT_PARITY;
						}
					}
					else {
						if (j == 10 && !sub.get(j)) {
							return ERR_BIT_STOP;
						}
						if (sub.get(j)) {
							count++;
							data = (byte) (data | (0x01 << (j - 1)));
						}
					}
				}
				datalist.add(data);
				sub.clear();
			}
		}
		else {
			result = ERR_BIT_ALIGN;
		}
		return result;
	}
}
