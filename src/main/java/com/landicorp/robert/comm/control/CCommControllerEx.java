/*
 * Adds nothing to CCommController; its constructor only calls the parent's.
 */
package com.landicorp.robert.comm.control;

/**
 * 音频通信控制器的缺省实现
 */
public class CCommControllerEx extends CCommController {
	public CCommControllerEx() {
		super();
	}
}
