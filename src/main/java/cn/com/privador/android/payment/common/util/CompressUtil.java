/*
 * Shrinks an image file in place: a bounds-only decode reads the size, the sample factor doubles
 * until the longest side divided by it is at most MAX_SIZE, and the downsampled bitmap is written
 * back as JPEG to the same path.
 */
package cn.com.privador.android.payment.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;

/**
 * 图片压缩：缩小到最长边不超过MAX_SIZE，按JPEG写回原文件
 */
public class CompressUtil {
	private static final int MAX_SIZE = 800;
	private static final int QUALITY = 80;

	public static void compressImage(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Example: 3000x2000 gives 1500 at sample 2 and 750 at sample 4, so sample is 4.
		while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIZE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			LogUtil.e("CompressUtil", "decode failed: " + path);
			return;
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
		} catch (Exception e) {
			LogUtil.e("CompressUtil", "compress failed: " + path, e);
		} finally {
			// Recycled in finally so the bitmap's memory is freed on success and on failure.
			bitmap.recycle();
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
