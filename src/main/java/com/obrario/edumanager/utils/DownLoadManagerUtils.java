/*
 * Starts a system DownloadManager download of an APK into a public external directory, naming the
 * file after the app's package name plus .apk.
 */
package com.obrario.edumanager.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class DownLoadManagerUtils {

	/**
	 * Id returned by enqueue for the latest download; each call overwrites it along with
	 * downloadManager.
	 */
	public static long id;
	public static DownloadManager downloadManager;

	public static void downLoad(Context context, String url, String name) {
		String fileSubStr = PackageUtils.getPackageInfo(context).packageName + ".apk";
		String fileStr = SDCardUtils.getApkDirStr(context);
		downloadManager = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request requset = new DownloadManager.Request(
				Uri.parse(url));
		requset.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
				| DownloadManager.Request.NETWORK_WIFI);
		requset.setShowRunningNotification(true);
		requset.setVisibleInDownloadsUi(true);
		// 下载通知的标题
		requset.setTitle(name);
		requset.setDestinationInExternalPublicDir(fileStr, fileSubStr);
		// 如果该文件存在先删除
		File file = new File(Environment.getExternalStoragePublicDirectory(fileStr),fileSubStr);
		if (file.exists()) {
			file.delete();
		}
		id = downloadManager.enqueue(requset);
	}


}
