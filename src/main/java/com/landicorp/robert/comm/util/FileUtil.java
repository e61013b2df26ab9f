/*
 * Writes bytes, text or 16-bit samples to files, appending for the append methods and overwriting
 * for writeBytes. Everything goes through one private write, which prints the stack trace of any
 * IO error and returns without rethrowing.
 */
package com.landicorp.robert.comm.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * 日志与采样文件的写入
 */
public final class FileUtil {

	private FileUtil() {
	}

	/**
	 * @return 目录存在或已建立
	 */
	public static boolean ensureDir(File dir) {
		// The check short-circuits: an existing directory returns true without calling mkdirs, and
		// null returns false.
		return dir != null && (dir.isDirectory() || dir.mkdirs());
	}

	public static void appendText(String dir, String file, String tag, String text) {
		// Each line is the tag, a space, the text and a newline, UTF-8 encoded.
		write(new File(dir, file), (tag + " " + text + "\n").getBytes(Charset.forName("UTF-8")), true);
	}

	public static void appendBytes(String dir, String file, byte[] data) {
		write(new File(dir, file), data, true);
	}

	public static void appendShorts(String dir, String file, short[] data) {
		// Samples are written little-endian, two bytes each, through comm.util.StringUtil.
		write(new File(dir, file), StringUtil.shortArrayToByteArray(data), true);
	}

	public static void writeBytes(String path, byte[] data) {
		write(new File(path), data, false);
	}

	private static void write(File f, byte[] data, boolean append) {
		// Null data writes nothing and doesn't create the file.
		if (data == null) {
			return;
		}
		FileOutputStream os = null;
		try {
			// append true keeps the existing content and false truncates it; a missing directory
			// makes this throw FileNotFoundException, which is caught below.
			os = new FileOutputStream(f, append);
			os.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The close in finally runs even when the write fails; os is null only if opening
			// failed.
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
