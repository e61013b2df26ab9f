/*
 * Keeps an error code only as its message text, looked up through MPosResultCode.getDescription;
 * the numeric code itself is not stored.
 */
package com.landicorp.mpos.reader.model;

/**
 * 组包出错，带错误码
 */
public class MPosException extends Exception {
	private static final long serialVersionUID = 1L;

	public MPosException(int errorCode) {
		super(MPosResultCode.getDescription(errorCode));
	}
}
