/*
 * Reads a chip card by sending hex APDU strings through ElvotroControllerImpl.sendAPDU and keeps
 * each data element as a hex string field named after its tag. get55DataTLV is the entry point.
 * getCardHolderInfo selects the application, builds a GPO command from the value of tag 9F38,
 * sends it and reads the records that the GPO response lists. get55DataTLV then pulls tag 57, tag
 * 5F34 and the six TAGS entries out of that data, sends a GAC command and assembles the TLV result
 * with buildA. All fields are instance state that these steps overwrite in turn, so one instance
 * should carry one card read at a time.
 */
package cn.com.privador.android.payment.device.elvotro;

import cn.com.privador.android.payment.common.SecurityUtil;
import cn.com.privador.android.payment.common.util.LogUtil;

public class ICCard {
	/**
	 * Order must match the fillData switch: index 0 sets Tag_9F26 and index 5 sets Tag_9F35. A tag
	 * added here needs a new case there.
	 */
	public static final String[] TAGS = new String[] { "9F26", "9F27", "9F10",
			"9F36", "9F34", "9F35" };
	// Tag_55H
	public String Tag_9F7A = "00";
	public String Tag_9F02 = "000000000100";
	public String Tag_5F2A = "0156";
	/**
	 * Cleared at the start of get55DataTLV and set only when the GPO response starts with 80, so
	 * an empty value marks a failed read.
	 */
	public String Tag_82 = "";
	public String Tag_9F26 = "";
	public String Tag_9F27 = "80";
	public String Tag_9F10 = "";
	public String Tag_9F36 = "";
	public String Tag_9F34 = "";
	public String Tag_9F35 = "";
	public String Tag_5A = "";
	public String Tag_57 = "";
	public String Tag_5F34 = "";
	public String Tag_9F33 = "A04000";
	public String Tag_9F03 = "000000000000";
	public String Tag_9F1A = "0156";
	public String Tag_95 = "0000000800";
	public String Tag_9A = "";
	public String Tag_9C = "31";
	public String Tag_9F37 = "00000000";
	public String Tag_9F21 = "";
	public String Tag_9F4E = "0000000000000000000000000000000000000000";
	public String Tag_9F1E = "3030303030303030";
	public String Tag_84 = "A000000333010106";
	public String Tag_9F09 = "0001";
	public String Tag_9F41 = "00000001";

	/**
	 * NowTime needs at least 12 characters: "123456789012" gives Tag_9A "123456" and Tag_9F21
	 * "789012". account is stored without padding and sent inside GAC. Returns null when the chip
	 * read fails, otherwise the buildA string.
	 */
	public String get55DataTLV(String NowTime, String account, String saleType) {
		Tag_9C = saleType;
		Tag_82 = "";
		String CardHolderInfo = getCardHolderInfo();
		// Tag_82 is only set when the select and GPO steps both succeed.
		if (CardHolderInfo == null || Tag_82.length() == 0) {
			return null;
		}
		Tag_9A = NowTime.substring(0, 6);
		Tag_9F21 = NowTime.substring(6, 12);
		Tag_9F02 = account;
		getAccountNumber(CardHolderInfo.toUpperCase());
		// Each tag is found at its first textual match in the record data. The next two hex digits
		// give the byte length, and that many bytes are copied: "9F3602001A" gives len 2 and value
		// "001A".
		for (int i = 0; i < TAGS.length; i++) {
			int index = CardHolderInfo.indexOf(TAGS[i]);
			if (index != -1) {
				int start = index + TAGS[i].length();
				int len = Integer.parseInt(
						CardHolderInfo.substring(start, start + 2), 16);
				fillData(i,
						CardHolderInfo.substring(start + 2, start + 2 + len
								* 2));
			}
		}
		// A GAC response starting with 80 replaces 9F27, 9F36, 9F26 and 9F10, so the record values
		// for these tags stand only if it does not.
		execGAC();
		return buildA();
	}

	/**
	 * Synchronized so two select commands cannot interleave. Only logs the outcome; the caller
	 * checks the last four characters, the status word, itself.
	 */
	public synchronized String selectPBOC() {
		LogUtil.d("ICCard","选择PBOC指令..");
		String Result = ElvotroControllerImpl.sendAPDU("00A4040008A000000333010101");
		if (Result.substring(Result.length() - 4).contentEquals("9000")) {
			LogUtil.e("IC卡选择应用成功，", "selectPBOC：" + Result);
		} else {
			LogUtil.e("IC卡选择应用失败，", "selectPBOC：" + Result);
		}

		return Result;
	}

	/**
	 * On a failed select this returns the raw select response rather than null. get55DataTLV still
	 * rejects that case because Tag_82 stays empty.
	 */
	public String getCardHolderInfo() {
		LogUtil.d("ICCard","第2条指令..");
		String Result = selectPBOC();
		if (!Result.substring(Result.length() - 4).contentEquals("9000")) {
			LogUtil.e("IC卡选择应用失败，", "selectPBOC：" + Result);
			return Result;
		}
		// 9F38
		int len = 0;
		int start = Result.indexOf("9F38");
		// Requires the tag plus its length byte and at least one more character after them.
		if (start == -1 || (start + 6) >= Result.length()) {
			return null;
		}
		// "9F3806…" gives len 6, so 12 hex characters are taken as the list passed to execGPO.
		len = Integer.parseInt(Result.substring(start + 4, start + 4 + 2), 16);
		Result = Result.substring(start + 4 + 2, start + 4 + 2 + len * 2);
		String gpoCmd = execGPO(Result);
		LogUtil.d("ICCard","第3条指令..");
		Result = ElvotroControllerImpl.sendAPDU(gpoCmd);
		if (Result == null || !Result.startsWith("80")) {
			return null;
		}
		// Characters 0-4 hold the response tag and length, 4-8 the two-byte value kept as Tag_82,
		// and the rest is cut into 8-character (4-byte) entries. Integer division drops any tail
		// shorter than 8 characters.
		Tag_82 = Result.substring(4, 8);
		Result = Result.substring(8);
		String[] arrays = new String[Result.length() / 8];
		StringBuffer allTLV = new StringBuffer(64);
		for (int i = 0; i < arrays.length; i++) {
			arrays[i] = Result.substring(i * 8, (i + 1) * 8);
			allTLV.append(readRecoder(arrays[i]));
		}
		return allTLV.toString();
	}

	/**
	 * Needs a "57" in the data, because the first textual match is taken as the tag. Tag 5F34 is
	 * optional and becomes "" when absent.
	 */
	public void getAccountNumber(String CardHolderInfo) {
		int tag_position = CardHolderInfo.indexOf("57");
		int tag_length = ("57".length());
		String length_String = CardHolderInfo.substring(tag_position + tag_length,
				tag_position + tag_length + 2);
		int length_Int = Integer.parseInt(length_String, 16);
		Tag_57 = CardHolderInfo.substring(tag_position + 2 + tag_length,
				tag_position + 2 + tag_length + length_Int * 2);// 账号

		LogUtil.e("Tag_57", "57域的数据长度：" + Tag_57.length());

		tag_position = CardHolderInfo.indexOf("5F34");
		if (tag_position == -1) {
			Tag_5F34 = "";
		} else {
			tag_length = ("5F34".length());
			length_String = CardHolderInfo.substring(tag_position + tag_length,
					tag_position + tag_length + 2);
			length_Int = Integer.parseInt(length_String, 16);
			Tag_5F34 = CardHolderInfo.substring(tag_position + 2 + tag_length,
					tag_position + 2 + tag_length + length_Int * 2);// 卡序列号
		}
		LogUtil.e("Tag_5F34", "Tag_5F34域的数据：" + Tag_5F34);

		// Tag_57 "0123456789012345D4912101" gives Tag_5A "0123456789012345" and expiredate "4912".
		if (Tag_57.indexOf("D") != -1){
			Tag_5A = Tag_57.substring(0, Tag_57.indexOf("D"));
			LogUtil.e("Tag_5A", "Tag_5A的数据长度：" + Tag_5A.length());

			expiredate = Tag_57.substring(Tag_57.indexOf("D") + 1, Tag_57.indexOf("D") + 5);
			LogUtil.e("expiredate", "expiredate的数据长度：" + expiredate.length());
		}else {
			// Without a D, the first 16 characters become Tag_5A and expiredate keeps whatever
			// value it had before.
			Tag_5A = Tag_57.substring(0, 16);
		}

	}

	/**
	 * 组装A:5A、9F26、9F37、9F36、82、95、9F33、57、5F34、9F10
	 * */
	private String buildA() {

		// Each non-empty field is appended as tag, then one length byte (characters / 2 in two hex
		// digits), then the value. Tag_9F36 "001A" becomes "9F3602001A". Empty fields are left
		// out.
		StringBuffer data = new StringBuffer(64);

		if (Tag_5A != null && Tag_5A.length() > 0) {
			data.append("5A");
			// Padding writes back to Tag_5A itself, so getTag_5A returns the padded value
			// afterwards. A 19-digit value becomes 20 characters with length "0A".
			if(Tag_5A.length() % 2 != 0){
         // 做奇偶处理			
				Tag_5A += "F";
			}
			data.append(Int2HexStr(Tag_5A.length() / 2, 2));
			data.append(Tag_5A);
		}

		if (Tag_9F26 != null && Tag_9F26.length() > 0) {
			data.append("9F26");
			data.append(Int2HexStr(Tag_9F26.length() / 2, 2));
			data.append(Tag_9F26);
		}

		if (Tag_9F37 != null && Tag_9F37.length() > 0) {
			data.append("9F37");
			data.append(Int2HexStr(Tag_9F37.length() / 2, 2));
			data.append(Tag_9F37);
		}

		if (Tag_9F36 != null && Tag_9F36.length() > 0) {
			data.append("9F36");
			data.append(Int2HexStr(Tag_9F36.length() / 2, 2));
			data.append(Tag_9F36);
		}

		if (Tag_82 != null && Tag_82.length() > 0) {
			data.append("82");
			data.append(Int2HexStr(Tag_82.length() / 2, 2));
			data.append(Tag_82);
		}

		if (Tag_95 != null && Tag_95.length() > 0) {
			data.append("95");
			data.append(Int2HexStr(Tag_95.length() / 2, 2));
			data.append(Tag_95);
		}

		if (Tag_9F33 != null && Tag_9F33.length() > 0) {
			data.append("9F33");
			data.append(Int2HexStr(Tag_9F33.length() / 2, 2));
			data.append(Tag_9F33);
		}

		if (Tag_57 != null && Tag_57.length() > 0) {
			data.append("57");
			data.append(Int2HexStr(Tag_57.length() / 2, 2));
			data.append(Tag_57);
		}

		if (Tag_5F34 != null && Tag_5F34.length() > 0) {
			data.append("5F34");
			data.append(Int2HexStr(Tag_5F34.length() / 2, 2));
			data.append(Tag_5F34);
		}

		if (Tag_9F10 != null && Tag_9F10.length() > 0) {
			data.append("9F10");
			data.append(Int2HexStr(Tag_9F10.length() / 2, 2));
			data.append(Tag_9F10);
		}

		return data.toString();

	}

	/**
	 * B:9F26、9F27、9F10、9F36、9F37、95、9A、9C、9F02、5F2A、9F1A、9F03、82、9F33、9F34、9F1E、84
	 * 、9F09、9F41、9F35
	 */
	private String buildB() {

		// Uses the same tag, length and value layout as buildA, but with a different set of fields
		// in a different order.
		StringBuffer data = new StringBuffer(64);

		if (Tag_9F26 != null && Tag_9F26.length() > 0) {
			data.append("9F26");
			data.append(Int2HexStr(Tag_9F26.length() / 2, 2));
			data.append(Tag_9F26);
		}

		if (Tag_9F27 != null && Tag_9F27.length() > 0) {
			data.append("9F27");
			data.append(Int2HexStr(Tag_9F27.length() / 2, 2));
			data.append(Tag_9F27);
		}

		if (Tag_9F10 != null && Tag_9F10.length() > 0) {
			data.append("9F10");
			data.append(Int2HexStr(Tag_9F10.length() / 2, 2));
			data.append(Tag_9F10);
		}

		if (Tag_9F36 != null && Tag_9F36.length() > 0) {
			data.append("9F36");
			data.append(Int2HexStr(Tag_9F36.length() / 2, 2));
			data.append(Tag_9F36);
		}

		if (Tag_9F37 != null && Tag_9F37.length() > 0) {
			data.append("9F37");
			data.append(Int2HexStr(Tag_9F37.length() / 2, 2));
			data.append(Tag_9F37);
		}

		if (Tag_95 != null && Tag_95.length() > 0) {
			data.append("95");
			data.append(Int2HexStr(Tag_95.length() / 2, 2));
			data.append(Tag_95);
		}

		if (Tag_9A != null && Tag_9A.length() > 0) {
			data.append("9A");
			data.append(Int2HexStr(Tag_9A.length() / 2, 2));
			data.append(Tag_9A);
		}

		if (Tag_9C != null && Tag_9C.length() > 0) {
			data.append("9C");
			data.append(Int2HexStr(Tag_9C.length() / 2, 2));
			data.append(Tag_9C);
		}

		if (Tag_9F02 != null && Tag_9F02.length() > 0) {
			data.append("9F02");
			data.append(Int2HexStr(Tag_9F02.length() / 2, 2));
			data.append(Tag_9F02);
		}

		if (Tag_5F2A != null && Tag_5F2A.length() > 0) {
			data.append("5F2A");
			data.append(Int2HexStr(Tag_5F2A.length() / 2, 2));
			data.append(Tag_5F2A);
		}

		if (Tag_9F1A != null && Tag_9F1A.length() > 0) {
			data.append("9F1A");
			data.append(Int2HexStr(Tag_9F1A.length() / 2, 2));
			data.append(Tag_9F1A);
		}

		if (Tag_9F03 != null && Tag_9F03.length() > 0) {
			data.append("9F03");
			data.append(Int2HexStr(Tag_9F03.length() / 2, 2));
			data.append(Tag_9F03);
		}

		if (Tag_82 != null && Tag_82.length() > 0) {
			data.append("82");
			data.append(Int2HexStr(Tag_82.length() / 2, 2));
			data.append(Tag_82);
		}

		if (Tag_9F33 != null && Tag_9F33.length() > 0) {
			data.append("9F33");
			data.append(Int2HexStr(Tag_9F33.length() / 2, 2));
			data.append(Tag_9F33);
		}

		if (Tag_9F34 != null && Tag_9F34.length() > 0) {
			data.append("9F34");
			data.append(Int2HexStr(Tag_9F34.length() / 2, 2));
			data.append(Tag_9F34);
		}

		if (Tag_9F1E != null && Tag_9F1E.length() > 0) {
			data.append("9F1E");
			data.append(Int2HexStr(Tag_9F1E.length() / 2, 2));
			data.append(Tag_9F1E);
		}

		if (Tag_84 != null && Tag_84.length() > 0) {
			data.append("84");
			data.append(Int2HexStr(Tag_84.length() / 2, 2));
			data.append(Tag_84);
		}

		if (Tag_9F09 != null && Tag_9F09.length() > 0) {
			data.append("9F09");
			data.append(Int2HexStr(Tag_9F09.length() / 2, 2));
			data.append(Tag_9F09);
		}

		if (Tag_9F41 != null && Tag_9F41.length() > 0) {
			data.append("9F41");
			data.append(Int2HexStr(Tag_9F41.length() / 2, 2));
			data.append(Tag_9F41);
		}

		if (Tag_9F35 != null && Tag_9F35.length() > 0) {
			data.append("9F35");
			data.append(Int2HexStr(Tag_9F35.length() / 2, 2));
			data.append(Tag_9F35);
		}

		return data.toString();

	}

	/**
	 * Indexes outside 0-5 change nothing.
	 */
	private void fillData(int index, String data) {
		switch (index) {
		case 0:
			Tag_9F26 = data;
			break;

		case 1:
			Tag_9F27 = data;
			break;

		case 2:
			Tag_9F10 = data;
			break;

		case 3:
			Tag_9F36 = data;
			break;

		case 4:
			Tag_9F34 = data;
			break;

		case 5:
			Tag_9F35 = data;
			break;

		}
	}

	/**
	 * 发送GAC指令并解析返回数据
	 */
	private void execGAC() {
		// Needs yieldHexRand to return at least 8 characters, which gives 4 random bytes.
		Tag_9F37 = SecurityUtil.yieldHexRand().substring(0, 8);
		StringBuffer cmd = new StringBuffer(48);
		// The body is the fields joined with no tags, so each must have its exact width:
		// 6+6+2+5+2+3+1+4+3+20 bytes = 52 = 0x34, the last header byte. Changing a field's width
		// without updating 34 breaks the command.
		cmd.append("80AE400034");
		cmd.append(Tag_9F02);
		cmd.append(Tag_9F03);
		cmd.append(Tag_9F1A);
		cmd.append(Tag_95);
		cmd.append(Tag_5F2A);
		cmd.append(Tag_9A);
		cmd.append(Tag_9C);
		cmd.append(Tag_9F37);
		cmd.append(Tag_9F21);
		cmd.append(Tag_9F4E);
		LogUtil.d("ICCard","第5条指令..");
		String Result = ElvotroControllerImpl.sendAPDU(cmd.toString());

		// Fixed offsets: 9F27 at characters 4-6, 9F36 at 6-10, 9F26 at 10-26 and 19 bytes of 9F10
		// at 26-64.
		if (Result.startsWith("80")) {
			Tag_9F27 = Result.substring(4, 6);
			Tag_9F36 = Result.substring(6, 10);
			Tag_9F26 = Result.substring(10, 26);
			Tag_9F10 = Result.substring(26, 64);
		}
		LogUtil.e("gac", Result);
	}

	/**
	 * 组装GPO指令
	 */
	private String execGPO(String tlv) {
		// Only checks whether each tag text appears in the list and ignores the requested lengths.
		// It appends fixed values in the order 9F7A, 9F02, 5F2A. The Tag_9F02 set here is later
		// replaced by account in get55DataTLV.
		String s = tlv.toUpperCase();
		StringBuffer data = new StringBuffer();
		if (s.indexOf("9F7A") != -1) {
			Tag_9F7A = "00";
			data.append(Tag_9F7A);
		}
		if (s.indexOf("9F02") != -1) {
			Tag_9F02 = "000000000001";
			data.append(Tag_9F02);
		}
		if (s.indexOf("5F2A") != -1) {
			Tag_5F2A = "0156";
			data.append(Tag_5F2A);
		}

		// Built from the inside out. If all three tags are present, the data is 9 bytes, giving
		// "8309…", and the outer length is 11, giving "80a800000B830900000000000001" followed by
		// "0156".
		int len = data.length() / 2;
		data.insert(0, Int2HexStr(len, 2));
		data.insert(0, "83");
		data.insert(0, Int2HexStr(data.length() / 2, 2));
		data.insert(0, "80a80000");
		return data.toString();
	}

	/**
	 * Byte 1 of the entry, OR'd with 4, follows the record number in each command. Bytes 2 and 3
	 * are the first and last record numbers, and byte 4 is ignored. "10010300" reads records 1-3
	 * as "00B2011400", "00B2021400" and "00B2031400".
	 */
	private String readRecoder(String string) {
		String recoderIndex = string.substring(0, 2);
		int start = Integer.parseInt(string.substring(2, 4), 16);
		int end = Integer.parseInt(string.substring(4, 6), 16);
		int newIndex = Integer.parseInt(recoderIndex, 16) | 4;
		recoderIndex = Int2HexStr(newIndex, 2);
		StringBuffer tlv = new StringBuffer(16);
		for (int index = start; index <= end; index++) {
			String cmd = "00B2" + Int2HexStr(index, 2) + recoderIndex;
			LogUtil.d("ICCard","第4条指令..");
			String result = ElvotroControllerImpl.sendAPDU(cmd + "00");
			// Drops the first four and last four characters of each response; the last four are
			// the status word that selectPBOC checks.
			result = result.substring(4, result.length() - 4).toUpperCase();
			tlv.append(result);
		}

		return tlv.toString();
	}

	/**
	 * 将Int类型值转换成Hex String类型值
	 * 
	 * @param val
	 *            传入Int类型值
	 * @param len
	 *            需要转换的长度
	 */
	static public String Int2HexStr(int val, int len) {
		String result = Integer.toHexString(val).toUpperCase();
		int r_len = result.length();
		if (r_len > len) {
			result = result.substring(r_len - len, r_len);
		} else if (r_len != len) {
			StringBuffer strBuff = new StringBuffer(result);
			for (int i = 0; i < len - r_len; i++) {
				strBuff.insert(0, '0');
			}
			result = strBuff.toString();
		}
		return result;
	}

	/**
	 * 将string转换为字节流array
	 */
	static public byte[] str2bytes(String src) {

		byte[] byteArrayResult;
		// Returns null for null, empty or odd-length input. A non-hex pair throws
		// NumberFormatException from parseInt.
		if (src == null || src.length() == 0) {
			byteArrayResult = null;
		} else if (src.length() % 2 != 0) {
			byteArrayResult = null;

		} else {

			int nSrcLen = src.length();
			byteArrayResult = new byte[(nSrcLen / 2)];
			StringBuffer strBufTemp = new StringBuffer(src);
			String strTemp;
			int i = 0;
			while (i < strBufTemp.length() - 1) {
				strTemp = src.substring(i, i + 2);
				byteArrayResult[(i / 2)] = (byte) Integer.parseInt(strTemp, 16);
				i += 2;
			}

		}

		return byteArrayResult;
	}

	static public String bytesToHexString(byte[] bytes) {
		if (bytes == null)
			return "";
		StringBuffer buff = new StringBuffer();
		for (int j = 0, len = bytes.length; j < len; j++) {
			// Writes two lowercase digits per byte, unlike the uppercase output of Int2HexStr, and
			// returns "" for null.
			if ((bytes[j] & 0xFF) < 0x10) {
				buff.append('0');
			}
			buff.append(Integer.toHexString(bytes[j] & 0xFF));
		}
		return buff.toString();
	}

	public String getTag_5F34() {
		return Tag_5F34;
	}

	public String getTag_57() {
		return Tag_57;
	}

	public String getTag_5A() {
		return Tag_5A;
	}

	/**
	 * Set only by getAccountNumber, and only when Tag_57 contains a D.
	 */
	public String expiredate = "";// 卡有效期

	public String getExpiredate() {
		return expiredate;
	}

}
