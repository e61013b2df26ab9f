/*
 * Three independent flags for a keypad reply, set through setters only; nothing here stops more
 * than one of them from being true.
 */
package com.landicorp.mpos.reader.model;

/**
 * 键盘应答：确认、取消或超时
 */
public class MPosKeyBoardData {
	private boolean inputConfirm;
	private boolean inputCancle;
	private boolean timeOut;

	public void setInputConfirm(boolean inputConfirm) {
		this.inputConfirm = inputConfirm;
	}

	public void setInputCancle(boolean inputCancle) {
		this.inputCancle = inputCancle;
	}

	public void setTimeOut(boolean timeOut) {
		this.timeOut = timeOut;
	}
}
