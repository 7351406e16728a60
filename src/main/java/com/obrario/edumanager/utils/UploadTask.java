/*
 * Uploads each Media file in turn to one URL as a multipart POST on the AsyncTask background
 * thread, and reports every step to a Listener on the UI thread. doInBackground builds a part list
 * from the file under "fileid" plus any name-value pairs passed to execute. It posts that list and
 * wraps the outcome in a MediaDoInfo, which publishProgress hands to onProgressUpdate, where the
 * flags pick the listener callback. A missing or non-regular file, an empty reply, an unparsable
 * reply or an I/O failure gives an error event for that index, and the loop moves on.
 * onPostExecute calls uploadComplete once, even for an empty or null list.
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

public class UploadTask extends AsyncTask<String, UploadTask.MediaDoInfo, Void> {
	
	private Context context;
	private Listener listener;
	private List<Media> mediaList;
	private String url;
	
	public UploadTask(Context context, Listener listener, List<Media> mediaList, String url) {
		this.context = context;
		this.listener = listener;
		this.mediaList = mediaList;
		this.url = url;
	}
	
	@Override
	protected Void doInBackground(String... params) {
		if (mediaList != null && !mediaList.isEmpty()) {
			for (int i = 0; i < mediaList.size(); i++) {
				Media media = mediaList.get(i);
				MediaDoInfo doInfo = new MediaDoInfo(media, i);
				if (media != null && media.getFile() != null && media.getFile().exists() && !media.getFile().isDirectory()) {
					HttpPost httppost = new HttpPost(url);
					List<Object> args = new ArrayList<Object>();
					args.add("fileid");
					args.add(media.getFile());
					
					// Extra params from execute are read as alternating names and values, so
					// execute("name", "a.jpg") adds a text part "name". With an odd count all of
					// them are dropped, not just the last.
					if (params != null && params.length % 2 == 0) {
						args.addAll(Arrays.asList(params));
					}
					MultipartEntity entity = getMultipartEntity(args.toArray());
					httppost.setEntity(entity);
					// publishProgress delivers on the UI thread later, so a separate object keeps
					// this start event free of the error or complete flags set on doInfo below.
					publishProgress(new MediaDoInfo(media, i));
					// A new client is made for each file, and the ResponseHandler reads the whole
					// reply body as UTF-8 text.
					HttpClient httpClient = new DefaultHttpClient();  
					try {  		
						String res = httpClient.execute(httppost, new ResponseHandler<String>() {
							@Override
							public String handleResponse(HttpResponse response) throws IOException {
								return EntityUtils.toString(response.getEntity(), "UTF-8");
							}
						});
						if (StringUtils.isBlank(res)) {
							doInfo.setIsError(true);
							doInfo.setMsg("服务器无数据返回");
							publishProgress(doInfo);
						} else {
							// Only a reply that parses to a non-null Map completes the item, and
							// that map goes to uploadItemComplete as is.
							Map map = JsonUtils.jsonToObject(res, Map.class);
							if (map == null) {
								doInfo.setIsError(true);
								doInfo.setMsg("服务器返回数据格式错误");
								publishProgress(doInfo);
							} else {
								doInfo.setReturnJson(map);
								doInfo.setIsComplete(true);
								publishProgress(doInfo);
							}
						}
					} catch (IOException e) {
						// A network or read failure becomes an error event for this item, and the
						// loop continues with the next one.
						e.printStackTrace();
						doInfo.setIsError(true);
						doInfo.setMsg("网络不可用或服务器处理异常");
						publishProgress(doInfo);
					}
				} else {
					doInfo.setIsError(true);
					doInfo.setMsg("媒体资源不存在，无法上传");
					publishProgress(doInfo);
				}
			}
		}
		return null;
	}
	
	@Override
	protected void onProgressUpdate(UploadTask.MediaDoInfo... values) {
		if (listener != null) {
			// Only the first value is read, which fits doInBackground publishing one MediaDoInfo
			// per call. The error flag is checked first, so it wins over the complete flag.
			MediaDoInfo doInfo = values[0];
			if (doInfo.isError()) {
				listener.uploadItemError(doInfo.getMedia(), doInfo.getIndex(), doInfo.getMessage());
			} else if (doInfo.isComplete) {
				listener.uploadItemComplete(doInfo.getMedia(), doInfo.getIndex(), doInfo.getReturnJson());
			} else {
				listener.uploadProgress(doInfo.getMedia(), doInfo.getIndex());
			}
		}
	}
	
	@Override
	protected void onPostExecute(Void aVoid) {
		if (listener != null) {
			listener.uploadComplete();
		}
	}
	
	/**
	 * Takes alternating name and value entries, and every name must be a String. A File value
	 * becomes a file part, and any other non-null value must be a String and becomes a UTF-8 text
	 * part. Pairs with a null name or value are skipped, and an odd-length array yields an empty
	 * entity.
	 */
	private MultipartEntity getMultipartEntity(Object[] params) {
		MultipartEntity entity = new MultipartEntity();  
		if (params != null && params.length % 2 == 0) {
			for (int i = 0; i < params.length; i +=2) {
				String name = (String) params[i];
				Object value = params[i + 1];
				if (name != null && value != null) {			
					if (value instanceof File) {
				        entity.addPart(name, new FileBody((File) value));
					} else {
						try {
							entity.addPart(name, new StringBody((String)value, Charset.forName("UTF-8")));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	    return entity;
	}
	
	/**
	 * Carries one item's result from the worker thread to onProgressUpdate; with neither flag set,
	 * it marks the start of that item's upload.
	 */
	public static class MediaDoInfo {
		private boolean isComplete;
		private boolean isError;
		private int index;
		private String msg;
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
			return isComplete;
		}
		public void setIsComplete(boolean isComplete) {
			this.isComplete = isComplete;
		}
		public int getIndex() {
			return index;
		}
		public void setIndex(int index) {
			this.index = index;
		}
		public Map getReturnJson() {
			return returnJson;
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
			return msg;
		}
		public void setMsg(String msg) {
			this.msg = msg;
		}		
	}
	
	/**
	 * All callbacks run on the UI thread through onProgressUpdate and onPostExecute, and index is
	 * the item's position in the list given to the constructor.
	 */
	public interface Listener {
		
		public void uploadProgress(Media media, int index);
		
		//return 返回服务器数据
		public void uploadItemComplete(Media media, int index, Map returnJson);
		
		public void uploadItemError(Media media, int index, String msg);
		
		public void uploadComplete();
	}
	
	/**
	 * The upload reads only file; id and desc stay in the Media handed back to the listener.
	 */
	public static class Media {
		private String id;
		private File file;
		private String desc;
		
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public File getFile() {
			return file;
		}
		public void setFile(File file) {
			this.file = file;
		}
		public String getDesc() {
			return desc;
		}
		public void setDesc(String desc) {
			this.desc = desc;
		}		
	}	
}
