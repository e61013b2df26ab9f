package com.landicorp.android.mpos.reader;

import com.landicorp.android.mpos.reader.model.StartPBOCResult;

/**
 * PBOC 流程（到申请联机为止）的回调
 */
public interface PBOCStartListener {
	void onPBOCStartSuccess(StartPBOCResult result);

	void onError(int code, String desc);
}
