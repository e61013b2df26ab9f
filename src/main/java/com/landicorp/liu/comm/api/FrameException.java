package com.landicorp.liu.comm.api;

/**
 * 收到的帧不合格；错误码为 FrameUtil 的 ERR_ 值
 */
public class FrameException extends Exception {
	private static final long serialVersionUID = 1L;
	private int errorCode;

	public FrameException(String message) {
		super(message);
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
}
