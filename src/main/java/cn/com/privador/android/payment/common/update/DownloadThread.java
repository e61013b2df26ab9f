/*
 * Runs one download on its own thread: run() opens the URL, copies the body to the file in 8 KB
 * blocks and posts progress, success or failure to the Handler, whose thread receives them.
 * cancel() may be called from another thread; it stops the copy loop, deletes the partial file and
 * suppresses any result message.
 */
package cn.com.privador.android.payment.common.update;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载url到文件：what=0进度(obj为百分比字符串)，what=1完成，what=-1失败(obj为原因)
 */
public class DownloadThread extends Thread {
	public static final int PROGRESS = 0;
	public static final int SUCCESS = 1;
	public static final int FAILURE = -1;

	private String mUrl;
	private File mFile;
	private Handler mHandler;
	/**
	 * volatile so the copy loop sees a cancel made on another thread.
	 */
	private volatile boolean mCancelled = false;

	public DownloadThread(String url, File file, Handler handler) {
		mUrl = url;
		mFile = file;
		mHandler = handler;
	}

	public void cancel() {
		mCancelled = true;
		interrupt();
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		InputStream in = null;
		FileOutputStream out = null;
		try {
			conn = (HttpURLConnection) new URL(mUrl).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + conn.getResponseCode());
			}
			// -1 when the server sends no length; progress then stays at 0 throughout.
			int total = conn.getContentLength();
			if (mFile.getParentFile() != null) {
				mFile.getParentFile().mkdirs();
			}
			in = conn.getInputStream();
			out = new FileOutputStream(mFile);
			byte[] buffer = new byte[8192];
			int count = 0;
			int len;
			int lastPct = -1;
			while (!mCancelled && (len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				count += len;
				// Example: 4096 of 8192 bytes gives 50; the 100L keeps count*100 from overflowing
				// int once past about 21 MB.
				int pct = total > 0 ? (int) (count * 100L / total) : 0;
				// Posts only when the percentage changes, so at most 101 progress messages arrive.
				if (pct != lastPct) {
					lastPct = pct;
					mHandler.obtainMessage(PROGRESS, String.valueOf(pct)).sendToTarget();
				}
			}
			out.close();
			out = null;
			if (mCancelled) {
				mFile.delete();
			} else {
				mHandler.obtainMessage(SUCCESS).sendToTarget();
			}
		} catch (Exception e) {
			// Any failure removes the partial file; a failure caused by cancelling is not
			// reported.
			mFile.delete();
			if (!mCancelled) {
				mHandler.obtainMessage(FAILURE, "下载失败：" + e.getMessage()).sendToTarget();
			}
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
