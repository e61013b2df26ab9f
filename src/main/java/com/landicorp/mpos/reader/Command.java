package com.landicorp.mpos.reader;

/**
 * 发往读卡器的一条指令
 */
public interface Command {
	/**
	 * @return 指令的字节流
	 */
	byte[] toBytes() throws Exception;
}
