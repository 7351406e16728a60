/*
 * Finds and creates the app's folders on external storage. Each folder (photo, image, movie, icon,
 * apk, material) sits under the folder named by the appDir string resource, inside the external
 * storage root. getPhotoDir, getImageDir, getMovieDir and getIconDir return null when storage is
 * not mounted. getApkDir, getMaterialDir and getApkDirStr skip that check. getDirSize adds up the
 * sizes of a folder's direct children.
 */
package com.obrario.edumanager.utils;

import android.content.Context;
import android.os.Environment;

import com.obrario.edumanager.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
* @ClassName: SDCardUtils
* @Description: SD卡相关方法
 */
public class SDCardUtils {

	/**
	* @Title: getSDCardPath
	* @Description: 取得SD卡路径
	* @return File
	 */
	public static File getSDCardPath() {
		return Environment.getExternalStorageDirectory();
	}

	/**
	* @Title: hasSDCard
	* @Description: 判断SD卡是否存在
	* @return boolean
	 */
	public static boolean hasSDCard() {
		// Only the exact MEDIA_MOUNTED state counts, so storage mounted read-only reports false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	* @Title: getPhotoDir
	* @Description: 取得照片输出路径
	* @return File
	 */
	public static File getPhotoDir(Context context) {
		File dir;
		// Callers must handle null here, since no directory is built when storage is unavailable.
		if (!hasSDCard()) {
			dir = null;
		} else {
			File sdpath = getSDCardPath();
			String path = context.getResources().getString(R.string.appDir);
			// With appDir set to "x", this is <storage root>/x/photo.
			dir = new File(sdpath, path + "/photo");
			if (!dir.exists()) {
				// mkdirs also creates missing parents. Its result is not checked, so the returned
				// File may still not exist.
				dir.mkdirs();
			}
		}
		return dir;
	}

	/**
	* @Title: getImageDir
	* @Description: 获得下载的图片存放路径
	* @return File
	 */
	public static File getImageDir(Context context) {
		File dir;
		if (!hasSDCard()) {
			dir = null;
		} else {
			File sdpath = getSDCardPath();
			String path = context.getResources().getString(R.string.appDir);
			dir = new File(sdpath, path + "/image");
			if (!dir.exists()) {
				dir.mkdirs();
			}
		}
		return dir;
	}

	/**
	* @Title: getMovieDir
	* @Description: 获得下载的音视频存放路径
	* @return File
	 */
	public static File getMovieDir(Context context) {
		File dir;
		if (!hasSDCard()) {
			dir = null;
		} else {
			File sdpath = getSDCardPath();
			String path = context.getResources().getString(R.string.appDir);
			dir = new File(sdpath, path + "/movie");
			if (!dir.exists()) {
				dir.mkdirs();
			}
		}
		return dir;
	}

	/**
	* @Title: getIconDir
	* @Description: 获得图标存放路径
	* @return File
	 */
	public static File getIconDir(Context context) {
		File dir;
		if (!hasSDCard()) {
			dir = null;
		} else {
			File sdpath = getSDCardPath();
			String path = context.getResources().getString(R.string.appDir);
			dir = new File(sdpath, path + "/icon");
			if (!dir.exists()) {
				dir.mkdirs();
			}
		}
		return dir;
	}

	/**
	 * Only direct children are counted. Opening a subdirectory throws FileNotFoundException, so
	 * subfolders and unreadable files add 0.
	 */
	public static long getDirSize(File dir) {
		long cache = 0;
		if (dir.exists()) {
			File[] fileArray = dir.listFiles();
			for (File tmp : fileArray) {// 遍历
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(tmp);
					// For a newly opened file stream, available() equals the file's length in
					// bytes.
					cache += fis.available();
				} catch ( IOException e ) {
					// 无法读取的文件不计入大小
				} finally {
					try {
						if(fis!=null) {
							fis.close();
						}
					} catch ( IOException e ) {
						// 忽略关闭异常
					}
				}
			}
		}
		return cache;
	}

	/**
	 * No mount check here, so this returns a File and attempts mkdirs even when storage is
	 * unavailable.
	 */
	public static File getApkDir(Context context) {
		File sdpath = getSDCardPath();
		String path = context.getResources().getString(R.string.appDir);
		File dir = new File(sdpath, path + "/apk");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	public static File getMaterialDir(Context context){
		File sdpath = getSDCardPath();
		String path = context.getResources().getString(R.string.appDir);
		File dir = new File(sdpath, path + "/material");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	public static String getApkDirStr(Context context) {
		File sdpath = getSDCardPath();
		String path = context.getResources().getString(R.string.appDir);
		File dir = new File(sdpath, path + "/apk");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// Returns only the relative part, e.g. "x/apk" for appDir "x", without the storage root,
		// even though the folder is created under that root.
		return path + "/apk";
	}

}
