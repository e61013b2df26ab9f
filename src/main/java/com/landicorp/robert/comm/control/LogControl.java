/*
 * Sets and reads a log level and a log directory; each setter reports success as a boolean.
 */
package com.landicorp.robert.comm.control;

/**
 * 日志级别与日志目录
 */
public interface LogControl {
	boolean setLevel(int level);

	int getLevel();

	boolean setLogDir(String dirPath);

	String getLogDir();
}
