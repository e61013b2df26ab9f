/*
 * Receives the communication layer's events: a reply, send done, timeout, an error with code and
 * message, and progress data.
 */
package com.landicorp.robert.comm.api;

/**
 * 通信层的事件：收到应答、发送完成、超时、出错、进度
 */
public interface CommunicationCallBack {
	void onReceive(byte[] data);

	void onSendOK();

	void onTimeout();

	void onError(int code, String msg);

	void onProgress(byte[] data);
}
