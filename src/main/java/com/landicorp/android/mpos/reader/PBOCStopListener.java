package com.landicorp.android.mpos.reader;

/**
 * 停止 PBOC 流程的回调
 */
public interface PBOCStopListener {
	void onPBOCStopSuccess();

	void onError(int code, String desc);
}
