/*
 * Keeps merchant web bundles under the app's private data directory in an "src" folder, one
 * subfolder per merchant, and serves that folder over a local HTTP server. A merchant's folder
 * holds a downloaded "resource.zip" beside its unpacked files. The MD5 of that zip and a saved
 * etag per merchant (in the SOURCE_DATA preferences) let callers tell whether a bundle is current.
 * checkDownloadDialog drives an update: download the zip, check that it opens, delete the old
 * files, unzip, report success, then store the new etag.
 */
package cn.com.privador.android.payment.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;
import android.view.View;

import cn.com.privador.android.payment.Configs;
import cn.com.privador.android.payment.common.dialog.BaseDialog;
import cn.com.privador.android.payment.common.update.UpdateDialogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.nikkii.embedhttp.LocalFileServer;

public class WebResourceUtil {
	private static final String TAG = "WebResourceUtils";
	private static final String DATA_PATH_PREFIX = File.separator + "data" + File.separator + "data" + File.separator;
	// 资源所在目录
	private static final String SOURCE_DIR = "src";
	// sharedPreference 文件名，key为商户号，value为etag
	private static final String SHARED_FILE = "SOURCE_DATA";

	/**
	 * The server starts only when SystemUtil.isWebViewNew() is true, on Configs.getPort(). An
	 * IOException is printed and not rethrown, so callers cannot tell that the server failed.
	 */
	public static void startHttpServer(Context context) {
		if (SystemUtil.isWebViewNew()) {
			try {
				LocalFileServer.setPrintLog(true);
				// only the downloaded bundles are served, not the rest of the app's private data
				LocalFileServer.start(getPackageSourcePath(context), Configs.getPort());

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static String getPackagePath(Context context) {
		return context.getApplicationInfo().dataDir;
	}

	// 设置SourcePath
	public static void setPackageSourcePath(Context context) {
		File file = new File(getPackagePath(context), SOURCE_DIR);
		if (!file.exists()) {
			file.mkdir();
		} else {
			LogUtil.d(TAG, SOURCE_DIR + " allready exists");
		}
	}

	// 获取SourcePath
	private static String getPackageSourcePath(Context context) {
		String path = getPackagePath(context) + File.separator + SOURCE_DIR;
		// 判断路径下是否创建了"/src"目录
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}

		return path;
	}

	// 设置资源目录
	public static void updatePackageSourcePath(Context context, String[] merChantIdArray) {
		// A null or empty array returns without creating anything.
		if (merChantIdArray == null || merChantIdArray.length == 0) {
			return;
		}
		// 遍历创建资源目录
		for (String merChantId : merChantIdArray) {
			// The try sits inside the loop, so one merchant whose folder fails does not stop the
			// rest.
			try {
				File file = new File(getPackageSourcePath(context), merChantId);
				if (!file.exists()) {
					file.mkdir();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	// 用商户号保存etag
	public static void setSourceEtagByMerchantId(Context context, String merChantId, String etag) {
		SharedPreferences sp = context.getSharedPreferences(SHARED_FILE, Activity.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString(merChantId, etag);
		// commit writes synchronously, and its boolean result is not checked.
		editor.commit();
	}

	// 用商户号获取etag
	public static String getSourceEtagByMerchantId(Context context, String merChantId) {
		SharedPreferences sp = context.getSharedPreferences(SHARED_FILE, Activity.MODE_PRIVATE);
		// A merchant with no stored etag yields an empty string, not null.
		String etag = sp.getString(merChantId, "");
		return etag;
	}

	/**
	 * 取出商户对应本地zip包的唯一签名
	 */
	public static String getLocalZipfileSign(Context context, String merChantId) {
		// The folder and an empty zip are created first, so for a merchant with nothing downloaded
		// yet the digest is taken over a zero-length file instead of returning null.
		checkFileExistence(context, merChantId);
		File zipFile = getFileByMerchantId(context, merChantId);
		String sign = getFileMD5(zipFile);

		return sign;
	}

	/**
	 * 检测商户对应文件夹及zip文件是否存在，不存在则创建
	 */
	private static void checkFileExistence(Context context, String merChantId) {
		File file = getDirByMerchantId(context, merChantId);
		if (!file.exists()) {
			file.mkdir();
		}
		File zipFile = getFileByMerchantId(context, merChantId);
		Log.e("zipFile", zipFile == null ? "null" : "" + zipFile.getPath());
		if (!zipFile.exists()) {
			try {
				zipFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 根据商户ID获取相应的文件夹<br>
	 * 存放更新的zip文件或相应的资源文件(在"/data/data/package/src"目录下)
	 */
	private static File getDirByMerchantId(Context context, String merChantId) {
		File tmpDir = new File(getPackageSourcePath(context), merChantId);
		return tmpDir;
	}

	/**
	 * 根据商户ID取相应的存放更新包的zip文件
	 */
	private static File getFileByMerchantId(Context context, String merChantId) {
		File tmpFile = new File(getDirByMerchantId(context, merChantId), "resource.zip");
		return tmpFile;
	}

	/**
	 * 下载
	 * 
	 * @param context
	 * @param merChantId
	 *            商户号
	 * @param url
	 *            下载地址
	 * @param noncestr
	 *            etag头信息
	 * @param statusListener
	 */
	public static void checkDownloadDialog(final Context context, final String merChantId, String url, final String noncestr,
			final UpdateDialogUtils.StateListener statusListener) {
		// The zip must exist before the dialog gets its absolute path as the download target.
		checkFileExistence(context, merChantId);
		final File zipDir = getDirByMerchantId(context, merChantId);
		final File zipFile = getFileByMerchantId(context, merChantId);
		final UpdateDialogUtils updateDiaLogUtils = new UpdateDialogUtils(context);

		updateDiaLogUtils.setMessage("更新商户应用，请稍候...");
		updateDiaLogUtils.setParams(url, zipFile.getAbsolutePath());
		updateDiaLogUtils.setStateListener(new UpdateDialogUtils.StateListener() {

			@Override
			public void onSucess() {
				updateDiaLogUtils.dismiss();
				try {
					// 先确认压缩包可读，再清除旧资源
					new ZipFile(zipFile).close();
					// Old files are removed before unpacking, so files dropped from the new bundle
					// do not linger.
					deleteDirFiles(zipDir, zipFile);// 清除指定目录下新下载的文件之外的所有文件
					WebResourceUtil.unZipFiles(zipFile, zipDir);
					statusListener.onSucess();
					// The etag is stored only after unzip succeeds, so a failed update keeps the
					// old etag and a later check still sees a mismatch.
					WebResourceUtil.setSourceEtagByMerchantId(context, merChantId, noncestr);
				} catch (IOException e1) {
					e1.printStackTrace();
					// 提示错误信息
					statusListener.onFailure("应用解压失败");

				}

			}

			@Override
			public void onFailure(String errorMsg) {
				updateDiaLogUtils.dismiss();
				statusListener.onFailure("应用下载失败");
			}
		});
		updateDiaLogUtils.setCancelable(false);
		// 设置取消按钮
		updateDiaLogUtils.setNegativeButton(ResourceUtil.getStringById(context,"R.string.app_cancel"), new BaseDialog.ButtonClickListener() {
			@Override
			public void onButtonClick(int which, View arg1) {
				// Cancelling reports a failure to the caller, just as a download error does.
				statusListener.onFailure("下载已取消");
			}
		});

		updateDiaLogUtils.show();

	}

	/**
	 * 获取文件的唯一标识
	 */
	private static String getFileMD5(File file) {
		String etag = null;
		if (!file.exists() || !file.isFile()) {
			return null;
		}
		byte[] buffer = new byte[1024];
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("MD5");
			FileInputStream in = new FileInputStream(file);
			int len;
			while ((len = in.read(buffer, 0, 1024)) != -1) {
				digest.update(buffer, 0, len);
			}
			in.close();

			// BigInteger drops leading zeros, so a digest whose first byte is 0x0f gives a string
			// that starts with "f" and is shorter than 32 characters. Any exception leaves the
			// result null.
			etag = new BigInteger(1, digest.digest()).toString(16);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return etag;
	}

	/**
	 * Subfolders are emptied by recursion before their own delete, because File.delete does not
	 * remove a folder that still has files. The zip is spared at any depth.
	 */
	private static void deleteDirFiles(File zipDir, File zipFile) {
		for (File file : zipDir.listFiles()) {
			try {
				if (!zipFile.getAbsolutePath().equals(file.getAbsolutePath())) {
					if (file.isDirectory()) {
						deleteDirFiles(file, zipFile);
					}

					file.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@SuppressWarnings("rawtypes")
	public static void unZipFiles(File zipPathFile, File targetPath) throws IOException {
		String targetPathStr = targetPath.getAbsolutePath() + File.separator;
		ZipFile zip = new ZipFile(zipPathFile);
		// The trailing separator stops a sibling folder from passing the check. For example,
		// ".../src/m12" would otherwise match the prefix ".../src/m1".
		String targetCanonical = new File(targetPathStr).getCanonicalPath() + File.separator;

		for (Enumeration entries = zip.entries(); entries.hasMoreElements();) {
			ZipEntry entry = (ZipEntry) entries.nextElement();
			String zipEntryName = entry.getName();
			InputStream in = zip.getInputStream(entry);

			// 输出文件路径信息
			String outPath = (targetPathStr + zipEntryName).replaceAll("\\*", "/");
			// 跳过解压到目标目录之外的条目
			if (!new File(outPath).getCanonicalPath().startsWith(targetCanonical)) {
				in.close();
				continue;
			}
			// The parent folder is everything before the last '/'. For the entry "css/a.css" this
			// is "<target>/css", which is created if it is missing.
			File file = new File(outPath.substring(0, outPath.lastIndexOf('/')));

			if (!file.exists()) {
				file.mkdirs();
			}

			// A folder entry such as "css/" ends in '/', so the step above already created it and
			// it is skipped here.
			if (new File(outPath).isDirectory()) {
				continue;
			}

			LogUtil.d("输出文件路径信息", outPath);
			// An existing file at the same path is overwritten.
			OutputStream out = new FileOutputStream(outPath);
			byte[] buf1 = new byte[1024];
			int len;
			while ((len = in.read(buf1)) > 0) {
				out.write(buf1, 0, len);
			}

			in.close();
			out.close();

		}
		LogUtil.d(TAG, "******************解压完毕********************");

	}
}
