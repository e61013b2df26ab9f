package com.landicorp.liu.comm.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds one outgoing frame. The caller sets every field, including length, which toBytes writes
 * as given rather than computing it.
 */
public final class CommandPacket {

	public CommandPacket() {
		this.startFlag = 0x00;

		this.endFlag = 0x00;

		this.length = 0x0000;

		this.sequence = 0x0000;

		this.command = 0x00;

		this.status = 0x00;

		this.prefixData = null;
	}

	/** The general commands. */
	private byte command = 0;

	/** The length of the total packet. */
	private int length = 0;

	/** Sequence. */
	private short sequence = 0;

	/** Status byte, written after the prefix data. */
	private byte status = 0;

	/** The starting flag. */
	private byte startFlag = 0;

	/** The ending flag. */
	private byte endFlag = 0;

	/** The suffix bytes in this Packet. */
	private List<Byte> suffixData = null;

	/** The prefix bytes in this Packet. */
	private List<Byte> prefixData = null;

	/**
	 * 
	 * @return the command
	 */
	public final byte getType() {
		return command;
	}

	/**
	 * 
	 * @param cmd
	 *            the command to set
	 */
	public final void setType(byte cmd) {
		this.command = cmd;
	}

	/**
	 * 
	 * @return the length
	 */
	public final int getLength() {
		return length;
	}

	/**
	 * 
	 * @param length
	 *            the length to set
	 */
	public final void setLength(int length) {
		this.length = length;
	}

	/**
	 * 
	 * @return the sequence
	 */
	public final int getFrameNumber() {
		return sequence;
	}

	/**
	 * 
	 * @param sequence
	 *            the sequence to set
	 */
	public final void setFrameNumber(int sequence) {
		this.sequence = (short) sequence;
	}

	/**
	 * 
	 * @return the status
	 */
	public final byte getLrc() {
		return status;
	}

	/**
	 * 
	 * @param status
	 *            the status to set
	 */
	public final void setLrc(byte status) {
		this.status = status;
	}

	/**
	 * 
	 * @return the startFlag
	 */
	private byte getStartFlag() {
		return startFlag;
	}

	/**
	 * 
	 * @param startFlag
	 *            the startFlag to set
	 */
	public final void setStx(byte startFlag) {
		this.startFlag = startFlag;
	}

	/**
	 * 
	 * @return the endFlag
	 */
	private byte getEndFlag() {
		return endFlag;
	}

	/**
	 * 
	 * @param endFlag
	 *            the endFlag to set
	 */
	public final void setEtx(byte endFlag) {
		this.endFlag = endFlag;
	}

	/**
	 * 
	 * @return the suffixData
	 */
	private List<Byte> getSuffixData() {
		return suffixData;
	}

	/**
	 * 
	 * @param suffixData
	 *            the suffixData to set
	 */
	public final void setPadding(List<Byte> suffixData) {
		this.suffixData = suffixData;
	}

	/**
	 * 
	 * @return the prefixData
	 */
	public final List<Byte> getData() {
		return prefixData;
	}

	/**
	 * 
	 * @param prefixData
	 *            the prefixData to set
	 */
	public final void setData(List<Byte> prefixData) {
		this.prefixData = prefixData;
	}

	/**
	 * Layout is start, command, length (2 bytes), sequence (2 bytes), prefix, status, end, then
	 * suffix. A null prefix or suffix adds no bytes.
	 */
	public final byte[] toBytes() {

		int targetLength = 0;

		if (suffixData != null) {
			targetLength += suffixData.size();
		}

		if (prefixData != null) {
			targetLength += prefixData.size();
		}

		// The 8 fixed bytes are start, command, two for sequence, two for length, status and end.
		// For example, 3 prefix bytes and 2 suffix bytes give 13.
		targetLength += 8;

		byte[] targetData = new byte[targetLength];

		targetData[0] = (byte) startFlag;
		targetData[1] = (byte) command;
		// Sequence (the frame number) is written big-endian in two bytes.
		targetData[2] = (byte) ((sequence >> 8) & 0x0FF);
		targetData[3] = (byte) (sequence & 0x0FF);
		// Length follows, big-endian, and only its low 16 bits are kept, so 0x0123 becomes 01
		// 23.
		targetData[4] = (byte) ((length >> 8) & 0x0FF);
		targetData[5] = (byte) (length & 0x0FF);
		int offset = 6;
		if (prefixData != null) {
			for (int i = 0; i < prefixData.size(); i++) {
				// Unboxing means a null element in the list throws NullPointerException.
				targetData[offset] = (byte) prefixData.get(i);
				offset++;
			}
		}

		// Status and end follow the prefix, so their offsets move with its size. With 3 prefix
		// bytes, status lands at index 9 and end at index 10.
		targetData[offset] = (byte) status;
		offset++;

		targetData[offset] = (byte) endFlag;
		offset++;
		// Suffix bytes follow the end flag, so the end flag is the last byte only when suffixData
		// is null or empty.
		if (suffixData != null) {
			for (int i = 0; i < suffixData.size(); i++, offset++) {
				targetData[offset] = (byte) suffixData.get(i);
			}
		}
		return targetData;
	}

	/**
	 * Same layout as toBytes(), returned as a list.
	 * 
	 * @return a byteArray List
	 */
	private List<Byte> toByteList() {
		// Must match the byte order of toBytes, so any layout change goes in both methods.
		List<Byte> byteList = null;
		int targetLength = 0;

		if (suffixData != null) {
			targetLength += suffixData.size();
		}

		if (prefixData != null) {
			targetLength += prefixData.size();
		}

		targetLength += 8;

		// Here targetLength only sets the initial capacity of the list.
		byteList = new ArrayList<Byte>(targetLength);
		byteList.add((byte) startFlag);
		byteList.add((byte) command);
		byteList.add((byte) ((sequence >> 8) & 0x0FF));
		byteList.add((byte) (sequence & 0x0FF));
		byteList.add((byte) ((length >> 8) & 0x0FF));
		byteList.add((byte) (length & 0x0FF));

		if (prefixData != null) {
			byteList.addAll(prefixData);
		}

		byteList.add((byte) status);

		byteList.add((byte) endFlag);
		if (suffixData != null) {
			byteList.addAll(suffixData);
		}
		return byteList;
	}

}
