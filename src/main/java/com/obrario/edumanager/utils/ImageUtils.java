/*
 * One instance, built from the application context, serves every caller. loadImg first checks an
 * LRU memory cache sized in bytes and keyed by URL plus requested size. On a miss it hands the
 * work to a three-thread pool, where load downloads into the file cache only if the file is
 * missing, then decodes with a power-of-two sample size. The result is stored in memory and
 * delivered through a main-looper Handler. Cache file names are the MD5 of the URL, so every size
 * of one URL shares a single downloaded file.
 */
package com.obrario.edumanager.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from URLs off the main thread, with a memory cache and a file cache in the image
 * directory (SDCardUtils.getImageDir, or the app cache directory when that is not usable). The
 * handler is called on the main thread with the caller's target.
 */
public class ImageUtils {

	public interface ImageLoadHandler<T> {
		void imageLoaded(T target, Bitmap bitmap);

		void imageLoadError(T target);
	}

	private static ImageUtils imageUtils;

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	/**
	 * The budget is an eighth of the maximum heap in bytes, matching sizeOf's byte counts; with a
	 * 256 MB limit, bitmaps past 32 MB evict the least recently used.
	 */
	private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};

	private ImageUtils(Context context) {
		this.context = context;
	}

	/**
	 * synchronized so two first callers cannot create two instances; only the application context
	 * is stored, so the singleton never holds an Activity.
	 */
	public static synchronized ImageUtils getInstance(Context context) {
		if (imageUtils == null) {
			imageUtils = new ImageUtils(context.getApplicationContext());
		}
		return imageUtils;
	}

	/**
	 * Whether the file cache holds this URL; false for a blank URL.
	 */
	public boolean existImage(String url) {
		return !TextUtils.isEmpty(url) && cacheFile(url).exists();
	}

	public <T> void loadImg(T target, ImageLoadHandler<T> handler, String url) {
		loadImg(target, handler, url, 0, 0);
	}

	/**
	 * Decodes down to about width x height; 0 keeps the natural size. A memory hit counts only
	 * while the cached file still exists, so clearing the image directory forces a new download.
	 */
	public <T> void loadImg(final T target, final ImageLoadHandler<T> handler, final String url,
			final int width, final int height) {
		// The size is part of the key, so a 100x100 decode and a natural-size decode of one URL
		// are cached apart, as "u#100x100" and "u#0x0".
		final String key = url + "#" + width + "x" + height;
		Bitmap cached = memoryCache.get(key);
		// A memory hit calls the handler synchronously on the caller's thread, unlike a miss,
		// whose callback is posted later.
		if (cached != null && cacheFile(url).exists()) {
			handler.imageLoaded(target, cached);
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Runs on a pool thread, so download, file access and decoding stay off the main
				// thread.
				final Bitmap bitmap = load(url, width, height);
				if (bitmap != null) {
					memoryCache.put(key, bitmap);
				}
				// Both outcomes are posted to the main thread, so handlers can touch views.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (bitmap == null) {
							handler.imageLoadError(target);
						} else {
							handler.imageLoaded(target, bitmap);
						}
					}
				});
			}
		});
	}

	private Bitmap load(String url, int width, int height) {
		try {
			File file = cacheFile(url);
			if (!file.exists()) {
				download(url, file);
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), options);
			int sampleSize = 1;
			// Sampling is skipped when either requested side is 0; otherwise it doubles while half
			// again still covers the request, so 1000x800 asked at 200x200 stops at 4, giving
			// 250x200.
			while (width > 0 && height > 0 && options.outWidth / (sampleSize * 2) >= width
					&& options.outHeight / (sampleSize * 2) >= height) {
				sampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			return BitmapFactory.decodeFile(file.getPath(), options);
		} catch (Exception e) {
			return null;
		}
	}

	// 先写临时文件，完成后再改名，避免留下不完整的缓存
	private void download(String url, File file) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		// The temp file is created beside the target, so renameTo stays within one directory.
		File tmp = File.createTempFile("img", ".tmp", file.getParentFile());
		InputStream in = null;
		OutputStream out = null;
		try {
			// A non-200 reply throws before anything is written, so no cache file appears.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + conn.getResponseCode());
			}
			in = conn.getInputStream();
			out = new FileOutputStream(tmp);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// Closing before the rename flushes every byte; out is set to null so finally does not
			// close it again.
			out.close();
			out = null;
			if (!tmp.renameTo(file)) {
				throw new Exception("rename failed");
			}
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			// After a successful rename tmp no longer exists, so this delete removes only
			// leftovers of a failed download.
			tmp.delete();
			conn.disconnect();
		}
	}

	/**
	 * Falls back to cache/image whenever the image directory is null or not a directory; mkdirs
	 * does nothing once the directory exists.
	 */
	private File cacheFile(String url) {
		File dir = SDCardUtils.getImageDir(context);
		if (dir == null || !dir.isDirectory()) {
			dir = new File(context.getCacheDir(), "image");
			dir.mkdirs();
		}
		return new File(dir, md5(url));
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			// %032x pads to 32 hex digits because BigInteger drops leading zeros; signum 1 keeps
			// the digest positive.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			// Turns the checked exceptions of MessageDigest and getBytes into an unchecked one.
			throw new IllegalArgumentException(e);
		}
	}
}
