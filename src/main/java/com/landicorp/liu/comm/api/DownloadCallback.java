package com.landicorp.liu.comm.api;

/**
 * 固件下载的进度与结果
 */
public interface DownloadCallback {
	void onDownloadProgress(int current, int total);

	void onDownloadComplete();

	void onDownloadError(int code);
}
