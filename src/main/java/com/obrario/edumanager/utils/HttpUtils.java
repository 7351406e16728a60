/*
 * Runs HTTP requests off the main thread with Apache HttpClient inside an AsyncTask and reports
 * back through the HttpClientHandler callbacks. The static helpers each build a new MyHttpClient,
 * set its method, binary flag and, for downloads, its save file, then start it on the parallel
 * thread pool or the serial executor. In the background the client picks one of four request
 * builders, each of which runs a response handler that yields an HttpClientResult holding the
 * status code and body; for every method except DOWNLOAD, a 200 response with a non-blank body is
 * also parsed into a JsonResult. On the main thread, a 200 code goes to the success callback and
 * anything else, including a missing result turned into code -1, goes to the error callback.
 */
package com.obrario.edumanager.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.obrario.edumanager.bean.JsonResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpUtils
{

	/**
	 * GET and DOWNLOAD put key/value params in the query string, POST sends them as a form or
	 * multipart body, and POST_DATA sends one body object plus query params.
	 */
	public enum HttpClientMethod
	{
		GET, POST, DOWNLOAD, POST_DATA
	}

	/**
	 * get请求
	 */
	public static <T> void get(T target, HttpClientHandler handler, String url,
			Object... params)
	{
		// THREAD_POOL_EXECUTOR lets several requests run at once, so callbacks from separate calls
		// can arrive in any order.
		http(target, handler, url, HttpClientMethod.GET,
				AsyncTask.THREAD_POOL_EXECUTOR, false, params);
	}

	/**
	 * post请求
	 * 
	 * @param handler
	 *            回调
	 */
	public static <T> void post(T target, HttpClientHandler handler, String url,
			Object... params)
	{
		http(target, handler, url, HttpClientMethod.POST,
				AsyncTask.THREAD_POOL_EXECUTOR, false, params);
	}

	/**
	 * post请求
	 * 
	 * @param target
	 * @param handler
	 * @param url
	 * @param bodyData
	 * @param params
	 *            该参数为偶数个，前为KEY，后为VALUE
	 */
	public static <T> void postData(T target, HttpClientHandler handler,
			String url, Object bodyData, Object... params)
	{
		// Java wraps bodyData and params into a new two-element array, so the client receives
		// params[0] as the body and params[1] as the key/value array; postData("k","v") with body
		// obj sends the url plus "?k=v" and obj as JSON.
		http(target, handler, url, HttpClientMethod.POST_DATA,
				AsyncTask.THREAD_POOL_EXECUTOR, false, bodyData, params);
	}

	/**
	 * 延时执行get请求
	 * 
	 * @param target
	 * @param handler
	 * @param url
	 * @param delayMillis
	 * @param params
	 */
	public static <T> void getDelay(final T target,
			final HttpClientHandler handler, final String url,
			final long delayMillis, final Object... params)
	{
		// Each call makes its own Timer, whose background thread starts the normal get once
		// delayMillis has passed.
		Timer timer = new Timer();
		timer.schedule(new TimerTask()
		{

			@Override
			public void run()
			{
				get(target, handler, url, params);
			}
		}, delayMillis);
	}

	/**
	 * http下载文件
	 * 
	 * @param target
	 * @param handler
	 * @param url
	 * @param saveFile
	 * @param params
	 *            该参数为偶数个，前为KEY，后为VALUE
	 */
	public static <T> MyHttpClient httpDownload(T target,
			HttpClientHandler handler, String url, File saveFile,
			Object... params)
	{
		// The save file must be set before execution because the download response handler writes
		// to it; the returned client lets the caller call downLoadCancel later.
		MyHttpClient httpClient = new MyHttpClient<T>(target, handler, url);
		httpClient.setMethod(HttpClientMethod.DOWNLOAD);
		httpClient.setBinary(false);
		httpClient.setSaveFile(saveFile);
		httpClient.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		return httpClient;
	}

	/**
	 * 串行中的get请求
	 * 
	 * @param target
	 * @param handler
	 * @param url
	 * @param params
	 */
	public static <T> void httpGetSerial(T target, HttpClientHandler handler,
			String url, Object... params)
	{
		// SERIAL_EXECUTOR runs tasks one at a time in submission order, so a slow request delays
		// every later serial request.
		http(target, handler, url, HttpClientMethod.GET,
				AsyncTask.SERIAL_EXECUTOR, false, params);
	}

	/**
	 * 串行中的post请求
	 * 
	 * @param target
	 * @param handler
	 * @param url
	 * @param params
	 */
	public static <T> void httpPostSerial(T target, HttpClientHandler handler,
			String url, Object... params)
	{
		http(target, handler, url, HttpClientMethod.POST,
				AsyncTask.SERIAL_EXECUTOR, false, params);
	}

	/**
	 * 串行中的二进制的post请求
	 * 
	 * @param target
	 * @param handler
	 * @param url
	 * @param params
	 * @return 请求客户端
	 */
	public static <T> MyHttpClient httpPostBinarySerial(T target,
			HttpClientHandler handler, String url, Object... params)
	{
		// binary=true makes doPost build a multipart body, in which File values become file parts.
		return http(target, handler, url, HttpClientMethod.POST,
				AsyncTask.SERIAL_EXECUTOR, true, params);
	}

	/**
	 * An AsyncTask can be executed only once, so every request gets a fresh MyHttpClient; the
	 * returned instance is already running.
	 */
	public static <T> MyHttpClient http(T target, HttpClientHandler handler,
			String url, HttpClientMethod method, Executor exc, boolean binary,
			Object... params)
	{
		MyHttpClient httpClient = new MyHttpClient<T>(target, handler, url);
		httpClient.setMethod(method);
		httpClient.setBinary(binary);
		httpClient.executeOnExecutor(exc, params);
		return httpClient;
	}

	/**
	 * 异步http请求客户端
	 * 
	 * @param <T>
	 * 
	 */
	public static class MyHttpClient<T> extends
			AsyncTask<Object, Long, HttpClientResult>
	{

		/**
		 * May be null; every callback checks it before use.
		 */
		private HttpClientHandler handler;

		/**
		 * Passed back unchanged to each callback so the caller can tell which request answered.
		 */
		protected Object target;
		private String url;

		private HttpClientMethod method;
		/**
		 * Read only by doPost, to choose multipart over url-encoded form.
		 */
		private boolean binary;
		// 保存文件
		private File saveFile;
		// 是否加密
		private boolean encrypt;
		// 加密秘钥
		private String encryptKey;

		public MyHttpClient(T target, HttpClientHandler handler, String url)
		{
			this.target = target;
			this.handler = handler;
			this.url = url;
		}

		@Override
		protected void onProgressUpdate(Long... values)
		{
			// values[0] is the byte count written so far and values[1] is the entity's content
			// length, which Apache reports as negative when the server gives no length.
			if (handler != null)
			{
				handler.httpDownLoadProgressUpdate(target, values[0],
						values[1]);
			}
		}

		@Override
		protected HttpClientResult doInBackground(Object... params)
		{
			// A new client per request; the 5000 ms limit covers only making the connection.
			HttpClient httpClient = new DefaultHttpClient();
			// 设置httpclient的超时
			httpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT,
					new Integer(5 * 1000));
			HttpClientResult result = null;
			try
			{
				// If no method was set, switching on null throws NullPointerException, which the
				// catch below logs, leaving result null.
				switch (method)
				{
				case GET:
					result = doGet(httpClient, params);
					break;
				case POST:
					result = doPost(httpClient, params);
					break;
				case POST_DATA:
					result = postData(httpClient, params);
					break;
				case DOWNLOAD:
					// 下载结果不做JSON解析
					result = downLoad(httpClient, params);
					// Returns early so the download result skips the JSON step; a null result here
					// becomes a code -1 error in onPostExecute.
					return result;
				default:
					break;
				}
				// If the JSON cannot be parsed, jsonToObject returns null and the result still
				// counts as success with json left null.
				if (result.isSuccess()
						&& StringUtils.isNotBlank(result.getBody()))
				{
					JsonResult json = JsonUtils.jsonToObject(result.getBody(),
							JsonResult.class);
					result.setJson(json);
				}
			} catch (Exception e)
			{
				// Timeouts, IO errors and runtime exceptions all end here, leaving result null,
				// which onPostExecute reports as code -1.
				Log.e(getClass().getName(), String.valueOf(e.getMessage()));
			}
			return result;
		}

		@Override
		protected void onPostExecute(HttpClientResult result)
		{
			// Runs on the main thread, so handlers may touch the UI.
			if (result != null && result.isSuccess())
			{
				if (handler != null)
				{
					handler.httpClientSuccess(target, result);
				}
			} else
			{
				if (result == null)
				{
					// Builds the message "网络访问失败(code:-1)" so the error callback always receives a
					// non-null result.
					result = new HttpClientResult();
					result.setCode(-1);
					result.setMessage(String.format("网络访问失败(code:%s)", -1));
				}
				if (handler != null)
				{
					handler.httpClientError(target, result);
				}
			}
		}

		/**
		 * 取消下载
		 */
		public void downLoadCancel()
		{
			// saveFile is set only by httpDownload, so calling this on another client throws
			// NullPointerException. cancel(true) interrupts the worker, and AsyncTask then calls
			// onCancelled instead of onPostExecute, so neither handler callback fires.
			saveFile.delete();
			this.cancel(true);
		}

		public void setMethod(HttpClientMethod method)
		{
			this.method = method;
		}

		public void setBinary(boolean binary)
		{
			this.binary = binary;
		}

		public void setSaveFile(File saveFile)
		{
			this.saveFile = saveFile;
		}

		public boolean isEncrypt()
		{
			return encrypt;
		}

		public void setEncrypt(boolean encrypt)
		{
			this.encrypt = encrypt;
		}

		public String getEncryptKey()
		{
			return encryptKey;
		}

		public void setEncryptKey(String encryptKey)
		{
			this.encryptKey = encryptKey;
		}

		/**
		 * 该方法必须包含偶数个参数 前者为key，后者为value
		 * 
		 * @param params
		 * @return 参数列表
		 */
		private List<NameValuePair> parseNameValuePair(Object[] params)
		{
			// An odd-length array yields an empty list, dropping every pair; a null key or value
			// skips only that pair. For example ("id", 5, "name", null) gives [id=5].
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			if (params != null && params.length % 2 == 0)
			{
				for (int i = 0; i < params.length; i += 2)
				{
					if (params[i] == null || params[i + 1] == null)
					{
						continue;
					}
					list.add(new BasicNameValuePair(params[i].toString(),
							params[i + 1].toString()));
				}
			}
			return list;
		}

		/**
		 * 该方法必须包含偶数个参数 前者为key，后者为value
		 * 
		 * @param params
		 * @return multipart实体
		 * @throws UnsupportedEncodingException
		 */
		private MultipartEntity getMultipartEntity(Object... params)
				throws UnsupportedEncodingException
		{
			// Keys, and values that are not Files, are cast to String, so passing an Integer
			// throws ClassCastException, which doInBackground catches as a failure; an odd-length
			// array gives an empty body.
			MultipartEntity entity = new MultipartEntity();
			if (params != null && params.length % 2 == 0)
			{
				for (int i = 0; i < params.length; i += 2)
				{
					String name = (String) params[i];
					Object value = params[i + 1];
					if (name == null || value == null)
					{
						continue;
					}
					// 文件参数
					if (value instanceof File)
					{
						ContentBody cbi = new FileBody((File) value);
						entity.addPart(name, cbi);
					} else
					// 字符串参数
					{
						ContentBody cbs = new StringBody((String) value,
								Charset.forName("UTF-8"));
						entity.addPart(name, cbs);
					}
				}
			}
			return entity;
		}

		/**
		 * get请求
		 * 
		 * @param httpClient
		 * @param params
		 *            请求参数
		 * @return 请求结果
		 * @throws IOException
		 */
		private HttpClientResult doGet(HttpClient httpClient, Object... params)
				throws IOException
		{
			// With no params args is empty and the address ends in a bare "?".
			String args = URLEncodedUtils.format(parseNameValuePair(params),
					HTTP.UTF_8);
			HttpGet httpget = null;
			// 判断原有链接是否有?符号
			if (url.indexOf("?") > 0)
			{
				httpget = new HttpGet(String.format("%s&%s", url, args));
			} else
			{
				httpget = new HttpGet(String.format("%s?%s", url, args));
			}
			ResponseHandler<HttpClientResult> sph = new HttpResultResponseHandler();
			return httpClient.execute(
					httpget, sph);
		}

		private HttpClientResult postData(HttpClient httpClient,
				Object... params) throws IOException
		{
			HttpPost httppost = null;
			// Through HttpUtils.postData the array always has two elements, so this branch runs
			// and the url gets the encoded params from params[1]; an empty key/value array leaves
			// a bare "?".
			if (params != null && params.length > 1)
			{
				if (params[1] != null && params[1].getClass().isArray())
				{
					String args = URLEncodedUtils.format(
							parseNameValuePair((Object[]) params[1]),
							HTTP.UTF_8);
					// 判断原有链接是否有?符号
					if (url.indexOf("?") > 0)
					{
						httppost = new HttpPost(String.format("%s&%s", url,
								args));
					} else
					{
						httppost = new HttpPost(String.format("%s?%s", url,
								args));
					}
				}
			} else
			{
				httppost = new HttpPost(url);
			}

			if (params != null && params.length > 0 && params[0] != null)
			{
				// A File is sent raw as application/octet-stream; other bodies are sent as UTF-8
				// text, with non-String objects first turned into JSON.
				if (params[0] instanceof File)
				{
					httppost.setEntity(new FileEntity((File) params[0],
							HTTP.OCTET_STREAM_TYPE));
				} else
				{
					String data;
					if (params[0] instanceof String)
					{
						data = (String) params[0];
					} else
					{
						data = JsonUtils.toJson(params[0]);
					}
					// 加密
					if (encrypt)
					{
						// The encrypted text is wrapped as a JSON object with one "data" field; if
						// encryption throws, the request is not sent and a code -1 result is
						// returned instead.
						try
						{
							data = EncryptUtils.encryption(encryptKey, data);
							Map map = new HashMap();
							map.put("data", data);
							data = JsonUtils.toJson(map);
						} catch (Exception e)
						{
							e.printStackTrace();
							HttpClientResult result = new HttpClientResult();
							result.setCode(-1);
							result.setMessage("加密数据失败");
							return result;
						}
					}
					httppost.setEntity(new StringEntity(data, HTTP.UTF_8));
				}
			}

			ResponseHandler<HttpClientResult> sph = new HttpResultResponseHandler();
			return httpClient.execute(
					httppost, sph);
		}

		/**
		 * post请求
		 * 
		 * @param httpClient
		 * @param params
		 *            请求参数
		 * @return 请求结果
		 * @throws IOException
		 */
		private HttpClientResult doPost(HttpClient httpClient, Object... params)
				throws IOException
		{
			HttpPost httppost = new HttpPost(url);
			// binary selects multipart, which allows File parts; otherwise the pairs are sent as a
			// UTF-8 url-encoded form.
			if (binary)
			{
				MultipartEntity entity = getMultipartEntity(params);
				httppost.setEntity(entity);
			} else
			{
				List<NameValuePair> list = parseNameValuePair(params);
				httppost.setEntity(new UrlEncodedFormEntity(list, HTTP.UTF_8));
			}
			ResponseHandler<HttpClientResult> sph = new HttpResultResponseHandler();
			return httpClient.execute(
					httppost, sph);
		}

		/**
		 * 文件下载
		 * 
		 * @param httpClient
		 * @param params
		 * @return 下载结果
		 * @throws IOException
		 */
		private HttpClientResult downLoad(HttpClient httpClient,
				Object... params) throws IOException
		{
			// Builds the query exactly like doGet.
			String args = URLEncodedUtils.format(parseNameValuePair(params),
					HTTP.UTF_8);
			HttpGet httpget = null;
			// 判断原有链接是否有?符号
			if (url.indexOf("?") > 0)
			{
				httpget = new HttpGet(String.format("%s&%s", url, args));
			} else
			{
				httpget = new HttpGet(String.format("%s?%s", url, args));
			}

			// The body is written whatever the status; the status code stored at the end then
			// decides success or error.
			ResponseHandler<HttpClientResult> sph = new ResponseHandler<HttpClientResult>()
			{

				@Override
				public HttpClientResult handleResponse(HttpResponse response)
						throws IOException
				{
					HttpClientResult result = new HttpClientResult();
					HttpEntity entity = response.getEntity();
					long total = entity.getContentLength();
					InputStream is = entity.getContent();
					if (is == null)
					{
						// A null stream gives a null result, which onPostExecute reports as code
						// -1.
						result = null;
					} else
					{
						try
						{
							File file = saveFile;
							File path = file.getParentFile();
							if (!path.exists())
							{
								path.mkdirs();
							}

							// Deletes any existing file so the download starts from an empty file
							// instead of writing over old bytes.
							if (file.exists())
							{
								file.delete();
							}
							file.createNewFile();

							FileOutputStream out = new FileOutputStream(file);
							byte[] buf = new byte[1024];
							int ch = -1;
							long count = 0;
							// Reads up to 1024 bytes at a time and publishes the running total
							// before each write; a 2500-byte body might report 1024, 2048 and
							// 2500.
							while ((ch = is.read(buf)) != -1)
							{
								count += ch;
								publishProgress(count, total);
								out.write(buf, 0, ch);
							}
							is.close();
							out.close();
						} catch (Exception e)
						{
							// Any failure while creating or writing the file, including a save
							// file with no parent directory, returns code -1 with no HTTP status
							// kept.
							result.setCode(-1);
							result.setMessage("保存文件失败");
							return result;
						}
						result.setCode(response.getStatusLine()
								.getStatusCode());
					}

					return result;
				}
			};
			return httpClient.execute(
					httpget, sph);
		}
	}

	/**
	 * 返回数据的结果封装类
	 * 
	 */
	public static class HttpClientResult
	{

		private String body;

		/**
		 * The HTTP status, or -1 when the failure happened locally.
		 */
		private int code;

		private String message;

		/**
		 * Set only when the status is 200 and the body is not blank.
		 */
		private JsonResult json;

		public String getBody()
		{
			return body;
		}

		public void setBody(String body)
		{
			this.body = body;
		}

		public int getCode()
		{
			return code;
		}

		public void setCode(int code)
		{
			this.code = code;
		}

		public String getMessage()
		{
			return message;
		}

		public void setMessage(String message)
		{
			this.message = message;
		}

		public boolean isSuccess()
		{
			// Only exactly 200 counts, so 201 or 204 responses go to the error callback.
			return this.code == HttpStatus.SC_OK;
		}

		public JsonResult getJson()
		{
			return json;
		}

		public void setJson(JsonResult json)
		{
			this.json = json;
		}

	}

	/**
	 * Reads the whole entity as UTF-8 text for any status, so error responses keep their body for
	 * the error callback.
	 */
	static class HttpResultResponseHandler implements
			ResponseHandler<HttpClientResult>
	{
		@Override
		public HttpClientResult handleResponse(HttpResponse response)
				throws IOException
		{
			HttpClientResult httprs = new HttpClientResult();
			String res = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
			httprs.setCode(response.getStatusLine().getStatusCode());
			httprs.setBody(res);
			return httprs;
		}
	}

	/**
	 * Success and error callbacks come from onPostExecute and progress from onProgressUpdate, so
	 * all three run on the main thread.
	 */
	public interface HttpClientHandler
	{
		/**
		 * get http body data
		 * 
		 * @param result
		 *            response data
		 * @param target
		 *            target result
		 */
		<T> void httpClientSuccess(T target, HttpClientResult result);

		/**
		 * get errored message
		 * 
		 * @param result
		 *            response data
		 * @param target
		 *            target result
		 */
		<T> void httpClientError(T target, HttpClientResult result);

		/**
		 * 附件下载时更新进度
		 * 
		 * @param target
		 * @param current
		 * @param length
		 */
		<T> void httpDownLoadProgressUpdate(T target, long current, long length);
	}
}
