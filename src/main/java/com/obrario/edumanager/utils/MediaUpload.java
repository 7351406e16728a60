/*
 * Uploads a list of files one after another on a background thread, each as a multipart POST to
 * the same URL, and reports each step to a Listener on the UI thread. For a usable file,
 * doInBackground sends a part list made of "fileid" and the file, then any key/value strings
 * passed to execute(). It publishes a MediaDoInfo when the item starts and again when the item
 * fails or completes. onProgressUpdate picks the listener callback from that object's flags, and
 * onPostExecute calls uploadComplete after the loop. A failed item does not stop the items after
 * it.
 */
package com.obrario.edumanager.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 算法：asynctask 批量上传媒体文件
 *
 */
public class MediaUpload extends AsyncTask<String, MediaUpload.MediaDoInfo, Void> {

	private Context context;

	/**
	 * May be null, in which case every callback is skipped and the upload still runs.
	 */
	private Listener listener;

	/**
	 * If this is null or empty, no request is sent and only uploadComplete fires.
	 */
	private List<Media> mediaList;

	private String url;

	public MediaUpload(Context context, Listener listener, List<Media> mediaList, String url) {
		this.context = context;
		this.listener = listener;
		this.mediaList = mediaList;
		this.url = url;
	}

	@Override
	protected Void doInBackground(String... params) {
		// Even when this skips the loop, onPostExecute still runs.
		if (mediaList != null && !mediaList.isEmpty()) {
			for (int i = 0; i < mediaList.size(); i++) {
				Media media = mediaList.get(i);
				// The index is the position in mediaList, so listeners can match results to
				// entries, including null or unusable ones.
				MediaDoInfo doInfo = new MediaDoInfo(media, i);

				// Only a non-null Media whose file exists and is not a directory is sent. Anything
				// else goes to the else branch as an error, and the loop moves on.
				if (media != null
						&& media.getFile() != null
						&& media.getFile().exists()
						&& !media.getFile().isDirectory()) {
					HttpPost httppost = new HttpPost(url);
					List list = new ArrayList();
					list.add("fileid");
					list.add(media.getFile());
					// params are read as alternating name, value strings. An odd count drops them
					// all, so ("a","1","b") adds nothing and only fileid is sent.
					if (params != null && params.length % 2 == 0) {
						list.addAll(Arrays.asList(params));
					}

					// The list order matters: even positions become part names and odd positions
					// become their values.
					MultipartEntity entity = this.getMultipartEntity(list.toArray());

					httppost.setEntity(entity);
					// First report for this item, on its own object: doInfo's flags may be set
					// before the UI thread reads it, so the listener treats this one as started.
					this.publishProgress(new MediaDoInfo(media, i));

					// 发送数据
					HttpClient httpClient = new DefaultHttpClient();
					// An IOException from the request or from reading the body becomes an error
					// for this item and does not end the loop.
					try {

						String res = httpClient.execute(httppost, new ResponseHandler<String>() {
							@Override
							public String handleResponse(HttpResponse httpResponse) throws IOException {
								// The status code is not inspected here; only the body text is
								// returned, decoded as UTF-8.
								return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
							}
						});

						// A null, empty or whitespace-only body counts as "no data returned".
						if (StringUtils.isBlank(res)) {
							doInfo.setIsError(true);
							doInfo.setMsg("服务器无数据返回");
							this.publishProgress(doInfo);
						} else {
							// 解析数据
							Map resultMap = JsonUtils.jsonToObject(res, Map.class);
							// A null result from the JSON conversion is reported as a format
							// error.
							if(resultMap == null){
								doInfo.setIsError(true);
								doInfo.setMsg("服务器返回数据格式错误");
								this.publishProgress(doInfo);
							} else {
								// isComplete is set only on this path. onProgressUpdate tests
								// isError first, so each published object triggers exactly one
								// callback.
								doInfo.setReturnJson(resultMap);
								doInfo.setIsComplete(true);
								this.publishProgress(doInfo);
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
						doInfo.setIsError(true);
						doInfo.setMsg("网络不可用或服务器处理异常");
						this.publishProgress(doInfo);
					}

				} else {
					// This covers a null Media, a null or missing file, and a directory.
					doInfo.setIsError(true);
					doInfo.setMsg("媒体资源不存在，无法上传");
					this.publishProgress(doInfo);
				}

			}
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(MediaDoInfo... progresses) {
		if (listener != null) {
			// Every publishProgress call passes one object, so only the first element is read.
			MediaDoInfo progress = progresses[0];
			// The order of checks decides the callback: error, then complete, and otherwise the
			// start notice, where both flags are false.
			if (progress.isError()) {
				this.listener.uploadItemError(progress.getMedia(), progress.getIndex(), progress.getMessage());
			} else if (progress.isComplete) {
				this.listener.uploadItemComplete(progress.getMedia(), progress.getIndex(), progress.getReturnJson());
			} else {
				this.listener.uploadProgress(progress.getMedia(), progress.getIndex());
			}
		}
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		if (listener != null) {
			// This runs once after every item has been tried, whatever their outcomes.
			listener.uploadComplete();
		}
	}

	/**
	 * objs must alternate String name and value. An odd length gives an empty entity, and a pair
	 * with a null name or value is skipped. A File value becomes a file part; any other value is
	 * cast to String.
	 */
	private MultipartEntity getMultipartEntity(Object[] objs) {
		MultipartEntity entity = new MultipartEntity();
		if (objs !=null && objs.length % 2 == 0) {
			for (int i = 0; i < objs.length; i+=2) {
				String key = (String)objs[i];
				Object value = objs[i+1];
				if (key != null && value != null) {
					if (value instanceof File) {
						entity.addPart(key, new FileBody((File)value));
					} else {
						try {
							// Text parts are encoded as UTF-8, so non-ASCII values keep their
							// characters.
							entity.addPart(key, new StringBody((String)value, Charset.forName("UTF-8")));
						} catch ( UnsupportedEncodingException e ) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return entity;
	}

	/**
	 * The upload reads only the file. id and desc return to the listener unchanged, inside the
	 * same Media object.
	 */
	public static class Media {

		private String id;

		private File file;

		private String desc;

		public String getId() {
			return this.id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public File getFile() {
			return this.file;
		}

		public void setFile(File file) {
			this.file = file;
		}

		public String getDesc() {
			return this.desc;
		}

		public void setDesc(String desc) {
			this.desc = desc;
		}

	}

	/**
	 * Holds the state of one item as it is passed to the UI thread. A new object with both flags
	 * false marks the start, and a second object for the same index carries either the error
	 * message or the parsed reply.
	 */
	public static class MediaDoInfo {

		private boolean isComplete;

		private boolean isError;

		private String msg;

		private int index;

		private Media media;

		private Map returnJson;

		public MediaDoInfo(Media media, int index) {
			this.media = media;
			this.index = index;
		}

		public Media getMedia() {
			return media;
		}

		public void setMedia(Media media) {
			this.media = media;
		}

		public boolean isComplete() {
			return this.isComplete;
		}

		public void setIsComplete(boolean isComplete) {
			this.isComplete = isComplete;
		}

		public int getIndex() {
			return this.index;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public Map getReturnJson() {
			return this.returnJson;
		}

		public void setReturnJson(Map returnJson) {
			this.returnJson = returnJson;
		}

		public boolean isError() {
			return isError;
		}

		public void setIsError(boolean isError) {
			this.isError = isError;
		}

		public String getMessage() {
			return this.msg;
		}

		public void setMsg(String msg) {
			this.msg = msg;
		}
	}

	/**
	 * Every callback runs on the UI thread, because it is called from onProgressUpdate or
	 * onPostExecute.
	 */
	public static interface Listener {

		public void uploadItemError(Media media, int index, String msg);

		public void uploadItemComplete(Media media, int index, Map returnJson);

		public void uploadProgress(Media media, int index);

		public void uploadComplete();

	}

}
