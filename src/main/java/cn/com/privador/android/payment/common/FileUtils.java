/*
 * Returns the external-storage cache folder, creating it when missing. If mkdirs fails, for
 * example with storage unmounted, the folder returned does not exist.
 */
package cn.com.privador.android.payment.common;

import android.os.Environment;

import java.io.File;

/**
 * 文件工具
 */
public class FileUtils {
	private static final String CACHE_DIR = "payment/cache";

	/**
	 * 缓存目录（拍照时的保存位置）
	 */
	public static File getCacheDirectory() {
		File dir = new File(Environment.getExternalStorageDirectory(), CACHE_DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
