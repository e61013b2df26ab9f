package com.landicorp.android.mpos.reader;

/**
 * 先输密码再读磁道密文的回调
 */
public interface InputPinAndGegetTrackListener {
	void onInputPinAndGetTrackSucc(String track1, String track2, String track3, String pinBlock);

	void onError(int code, String desc);
}
