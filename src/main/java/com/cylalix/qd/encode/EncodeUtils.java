/*
 * Turns text into an uppercase hex string through native encoding, and turns such hex back into
 * text. To encode, the text's bytes become hex, get padded, and go either to the native encodeData
 * or to NewSign, depending on the type. To decode, the hex becomes bytes, goes through the
 * matching decoder, and the result is read as hex again. Long input is decoded in 50000-character
 * chunks. The static block must load the native library before any native method can be called.
 */
package com.cylalix.qd.encode;

import android.text.TextUtils;

import cn.com.privador.android.payment.common.util.TraceLogUtil;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Random;

public class EncodeUtils {

	static
	{
		System.loadLibrary("acenc");
		
	}
	
	public final static int DEFAULT_TYPE = 0;
	public final static int BIND_TYPE = 1;
	public final static int NEW_TYPE = -1;
	
	
	public EncodeUtils() {
		
		
	}
	
	/**
	 * Uses BIND_TYPE as the default type.
	 */
	public static String encodeDataFromText(String data) {
		
		return encodeDataFromText(data, BIND_TYPE);
	}
	
	/**
	 * Returns null for null or empty input, and also when encoding throws; the exception is only
	 * logged.
	 */
	public static String encodeDataFromText(String data, int type) {
		
		
		if (!TextUtils.isEmpty(data)) {
			try {
				return encode(data, type).toUpperCase();
			}
			catch (Exception e) {
				TraceLogUtil.logException(e.toString());
				e.printStackTrace();
			}
		}
		
		return null;
	}

	private static String encode(String data, int type) throws Exception {
		
		String encodedData;
        
        
        if (data == null || "".equals(data)) {
        	encodedData = null;
        }
        else {
        	// The platform-default bytes of the text become hex, so every later step works on hex
        	// characters.
        	String srcStr = hexEncode(data.getBytes());
        	
        	byte[] tmp;
        	
        	if (NEW_TYPE == type) {
        		tmp = encodeDataNew(srcStr);
        	}
        	else {
        		// Types other than NEW_TYPE, including DEFAULT_TYPE, go to the native encoder
        		// along with the fixed number it is handed.
        		tmp = encodeData(padding80(srcStr).getBytes(), type, 3675);
        	}
        	
        	encodedData = hexEncode(tmp);
        }
		
		return encodedData;

	}

	/**
	 * Each call passes the current time and a fresh random long, so the inputs to NewSign differ
	 * from call to call.
	 */
	private static byte[] encodeDataNew(String str) {
		return NewSign.encodeData(0, System.currentTimeMillis(), 
				randomFactor.nextLong(), padding80(str).getBytes());
	}
	
	private final static Random randomFactor = new SecureRandom();
	
	public static String decodeDataToText(String data) {
		
		return decodeDataToText(data, BIND_TYPE);
	}
	
	/**
	 * Returns null on empty input or on any exception, so callers cannot tell bad input from a
	 * decoder failure.
	 */
	public static String decodeDataToText(String data, int type) {

		String decodedData;
		
		if (TextUtils.isEmpty(data)) {
			decodedData = null;
		}
		else {
			try {
				decodedData = decode(data, type);
				if (null != decodedData) {
					// When the decoded bytes are not valid in the default charset, new String
					// inserts U+FFFD; the text is cut at the first one, which drops anything after
					// it.
					int flag = '\uFFFD';
					int pos = decodedData.indexOf(flag);
			        if (pos != -1) decodedData = decodedData.substring(0, pos);
				}
			}
			catch (Exception e) {
				TraceLogUtil.logException(e.toString());
				e.printStackTrace();
				decodedData = null;
			}
		}
		
		return decodedData;
		
	}
	
	private static String decode(String data, int type) throws Exception {

		int len = data.length();
		// Input of 51200 characters or more is split. For example, 120000 characters gives count 2
		// and last 20000: three chunks, and the second and third are each prefixed with the first
		// 32 characters. Input of 50000 to 51199 characters is still decoded in one piece.
		if (len >= 51200) {
			// long input is decoded in chunks; every chunk after the first gets the 32-char head prepended
			String head = data.substring(0, 32);
			
			int count = len / 50000;
			int last = len % 50000;
			StringBuffer sbf = new StringBuffer(1024);
			for (int i = 0; i < count; i++) {
				String subdata = data.substring(50000 * i, 50000 * (i + 1));
				byte[] tmp = null;
				if (i == 0) 
					tmp = hexDecode(subdata);
				else
					tmp = hexDecode(head + subdata);
				
				byte[] rmp = decodeSelect(type, tmp);
				tmp = hexDecode(new String(rmp));
				sbf.append(new String(tmp));
			}
			
			if (last != 0) {
				String subdata = data.substring(50000 * count);
				byte[] tmp = hexDecode(head + subdata);

				byte[] rmp = decodeSelect(type, tmp);
				tmp = hexDecode(new String(rmp));
				sbf.append(new String(tmp));
			}
			
			return sbf.toString(); 
		}
		else {
			byte[] tmp = hexDecode(data);
			
			byte[] rmp = decodeSelect(type, tmp);
			tmp = hexDecode(new String(rmp));
			
			return new String(tmp);
		}

	}
	
	/**
	 * NEW_TYPE selects NewSign; every other type selects the native decoder with its fixed number.
	 */
	private static byte[] decodeSelect(int type, byte[] tmp) {
		
		return NEW_TYPE == type ? decodeDataNew(tmp) : decodeData(tmp, type, 14700);
	}

	private static byte[] decodeDataNew(byte[] data) {
		
		
		return NewSign.decodeData(0, System.currentTimeMillis(), 
				randomFactor.nextLong(), data);
	}

	public native static byte[] encodeData(byte[] message, int algorithmSel, long timeStamp);
	
	public native static byte[] decodeData(byte[] message, int algorithmSel, long timeStamp);
	

	/**
	 * Pads the hex to a whole number of 8-byte blocks by appending 80 and then zero bytes. For
	 * "414243" (3 bytes), padlen is 5, giving "414243" + "80" + "00000000". Input already at 8
	 * bytes still gets a full extra block.
	 */
	private static String padding80(String data) {
		int padlen=8-(data.length()/2)%8;
        String padstr="";
        for (int i=0;i<padlen-1;i++){
        	padstr+="00";
        }
        
        padstr=data+"80"+padstr;
        
		return padstr;
	}

	/**
	 * Expects an even number of hex digits; with an odd number, the last substring runs past the
	 * end and throws.
	 */
	public static byte[] hexDecode(String data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < data.length(); i += 2) {
			String a=data.substring(i, i+2);
			int x = 0xFF&Integer.parseInt(a, 16);
			out.write(x);
		}
		
		return out.toByteArray();

	}
	
	/**
	 * Null input returns an empty string; single-digit bytes get a leading zero.
	 */
	public static String hexEncode(byte[] input) {
		
		if (null != input) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < input.length; i++) {
			String tmp = Integer.toHexString(0xff & input[i]);
			if (tmp.length() < 2)
				sb.append('0');
			sb.append(tmp);
			}
			return sb.toString().toUpperCase();
		}
		else
			return "";
		
	} 

}
