/*
 * Wraps PackageManager lookups and the APK update flow. Version checks compare integer version
 * codes, and a package that can't be found counts as code 0 or as not installed. downloadApk shows
 * an UpdateDialogUtils progress dialog that downloads into a file under external storage; the
 * three-argument form then starts the system installer on that file. getApkFile is the one place
 * both download and install take the path from, so they always agree on it.
 */
package cn.com.privador.android.payment.common.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import cn.com.privador.android.payment.common.dialog.BaseDialog;
import cn.com.privador.android.payment.common.util.ResourceUtil;

import java.io.File;

/**
 * 应用和插件的版本、下载和安装
 */
public class SoftwareUtils {

	public static int getVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context, context.getPackageName());
		return info == null ? 0 : info.versionCode;
	}

	public static String getVersionName(Context context) {
		PackageInfo info = getPackageInfo(context, context.getPackageName());
		return info == null ? "" : info.versionName;
	}

	/**
	 * 服务器的版本号是否比本应用新
	 */
	public static boolean hasNewVersion(Context context, int verCode) {
		// If the own package can't be read the local code is 0, so any positive server code counts
		// as newer; e.g. server 12 against installed 11 gives true.
		return verCode > getVersionCode(context);
	}

	/**
	 * 服务器的版本号是否比已安装的packageName新
	 */
	public static boolean hasNewVersion(Context context, String packageName, int verCode) {
		PackageInfo info = getPackageInfo(context, packageName);
		// A package that isn't installed always counts as having a newer version.
		return info == null || verCode > info.versionCode;
	}

	public static boolean isApplicationInstalled(Context context, String packageName) {
		return getPackageInfo(context, packageName) != null;
	}

	/**
	 * The context is unused; only the storage mount state is checked.
	 */
	public static boolean hasSDCard(Context context) {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 下载完成后安装
	 */
	public static void downloadApk(final Activity activity, String url, final String fileName) {
		// The default listener installs the same file on success and shows the failure text as a
		// toast.
		downloadApk(activity, url, fileName, new UpdateDialogUtils.StateListener() {
			@Override
			public void onSucess() {
				startInstall(activity, fileName);
			}

			@Override
			public void onFailure(String ret) {
				Toast.makeText(activity, ret, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 带进度对话框下载到SD卡上的fileName，结果交给listener
	 */
	public static void downloadApk(Activity activity, String url, String fileName,
			final UpdateDialogUtils.StateListener listener) {
		final UpdateDialogUtils dialog = new UpdateDialogUtils(activity);
		dialog.setMessage(ResourceUtil.getStringById(activity, "R.string.soft_downloading"));
		dialog.setParams(url, getApkFile(fileName).getAbsolutePath());
		// Both outcomes dismiss the dialog before the caller's listener runs.
		dialog.setStateListener(new UpdateDialogUtils.StateListener() {
			@Override
			public void onSucess() {
				dialog.dismiss();
				listener.onSucess();
			}

			@Override
			public void onFailure(String ret) {
				dialog.dismiss();
				listener.onFailure(ret);
			}
		});
		// Back can't close the dialog, so the negative button is the way out while downloading.
		dialog.setCancelable(false);
		dialog.setNegativeButton(ResourceUtil.getStringById(activity, "R.string.app_cancel"),
				new BaseDialog.ButtonClickListener() {
					@Override
					public void onButtonClick(int which, View v) {
						// The cancel button reaches the listener as a failure with a fixed
						// message, so callers handle it like a download error.
						listener.onFailure("下载已取消");
					}
				});
		dialog.show();
	}

	public static void startInstall(Activity activity, String fileName) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(getApkFile(fileName)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}

	private static File getApkFile(String fileName) {
		return new File(Environment.getExternalStorageDirectory(), fileName);
	}

	private static PackageInfo getPackageInfo(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package maps to null, which the callers above read as not installed.
			return null;
		}
	}
}
