/*
 * Singleton logger that, depending on bit flags in logLevel, appends timestamped text to files in
 * a log directory, forwards text to Android's Log, and appends raw short or byte sample arrays to
 * files. The directory is created in the private constructor and can be replaced later through
 * setLogDir. Every write path reads logDir and logLevel, and the text and sample writes run
 * synchronized on the single instance.
 */
package com.landicorp.robert.comm.control;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.landicorp.robert.comm.util.FileUtil;

import java.io.File;
import java.util.Date;

/**
 * 调试用类
 */
public final class DebugLog implements LogControl {
	private static DebugLog instance = null;
	private File logDir;

	/**
	 * Bit mask: 0x01 appends text to files, 0x02 sends text to Android Log, and 0x04 appends
	 * sample arrays. The default 0 disables all output, while 3 enables both text targets but no
	 * sample dumps.
	 */
	private int logLevel = 0;

	private DebugLog() {
		logDir = null;

		// For example, manufacturer "X" and model "Y" give a folder "CommDebug_X_Y" directly under
		// the external storage root.
		String dirName = "CommDebug_" + Build.MANUFACTURER + "_" + Build.MODEL;

		File sdRoot = Environment.getExternalStorageDirectory();

		logDir = new File(sdRoot.getPath() + File.separator + dirName);

		FileUtil.ensureDir(logDir);
	}

	@Override
	public final synchronized boolean setLevel(int level) {
		this.logLevel = level;

		return true;
	}

	@Override
	public final synchronized int getLevel() {
		return this.logLevel;
	}

	@Override
	public final synchronized boolean setLogDir(String dirPath) {
		boolean result = false;
		File dir = new File(dirPath);

		// The directory changes only when ensureDir reports success; otherwise the previous
		// directory stays and false is returned.
		if (FileUtil.ensureDir(dir)) {
			logDir = dir;

			result = true;
		}

		return result;
	}

	@Override
	public final String getLogDir() {
		return this.logDir.getAbsolutePath();
	}

	public static DebugLog getInstance() {
		if (instance == null) {
			instance = new DebugLog();
		}

		return instance;
	}

	private void logDebugText(String msg) {
		this.log("StrDebugLog.txt", msg);
	}

	/**
	 * 记录日志，日志级别由文件名的首字母决定：
	 * I i - info
	 * W w - warning
	 * E e - error
	 * 其他 - debug
	 */
	public final synchronized void log(String fileName, String msg) {
		// The timestamp is taken once, so the file output and the Log output carry the same time.
		String timeString = new Date().toLocaleString();

		if ((this.logLevel & 0x01) != 0) {
			FileUtil.appendText(this.logDir.getAbsolutePath(), fileName, timeString, msg);
		}
		if ((this.logLevel & 0x02) != 0) {
			// Without a file name, the timestamp becomes the Log tag and the message goes out at
			// debug level.
			if (fileName == null) {
				Log.d(timeString, msg);
			} else {
				// Only the first byte of the name, in the default charset, picks the priority; for
				// example, "I-RecordThread.txt" goes to Log.i.
				byte[] tmp = fileName.getBytes();
				switch (tmp[0]) {
				case 'w':
				case 'W':
					Log.w(fileName, msg);
					break;
				case 'e':
				case 'E':
					Log.e(fileName, msg);
					break;
				case 'I':
				case 'i':
					Log.i(fileName, msg);
					break;
				case 'D':
				default:
					Log.d(fileName, msg);
					break;
				}
			}
		}
	}

	private void logAudioBytes(byte[] data) {
		this.writeBytes("AudioLog.pcm", data);
	}

	public final void logShorts(String fileName, short[] data) {
		this.writeShorts(fileName, data);
	}

	public final void logBytes(String fileName, byte[] data) {
		this.writeBytes(fileName, data);
	}

	private synchronized void writeShorts(String fileName, short[] data) {
		// Sample arrays are written only when bit 0x04 is set, independently of the two text bits.
		if ((this.logLevel & 0x04) != 0) {
			FileUtil.appendShorts(this.logDir.getAbsolutePath(), fileName, data);
		}
	}

	private synchronized void writeBytes(String fileName, byte[] data) {
		if ((this.logLevel & 0x04) != 0) {
			FileUtil.appendBytes(this.logDir.getAbsolutePath(), fileName, data);
		}
	}
}
