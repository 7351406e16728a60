/*
 * Sends HTTP requests through EncryptHttpClient, a MyHttpClient subclass configured with a
 * class-wide encrypt flag and key, and routes the result to an EncryptHttpHandler. postData is a
 * shortcut for a non-binary POST_DATA request on the AsyncTask thread pool. http() builds,
 * configures and starts the client, then returns it. Completion is reported from the client's
 * onPostExecute as either a success or an error callback.
 */
package com.obrario.edumanager.utils;

import com.obrario.edumanager.utils.HttpUtils.HttpClientHandler;
import com.obrario.edumanager.utils.HttpUtils.HttpClientMethod;
import com.obrario.edumanager.utils.HttpUtils.HttpClientResult;
import com.obrario.edumanager.utils.HttpUtils.MyHttpClient;

import java.util.concurrent.Executor;

public class EncryptHttpUtils {

    private static boolean encrypt = true;
    private static String encryptKey = "YOUR_ENCRYPT_KEY";

    public static interface EncryptHttpHandler extends HttpClientHandler {
        <T> void httpClientEncryptError(T target);

        <T>  void httpClientDecryptError(T target, HttpClientResult result);
    }

    /**
     * 加密提交数据
     *
     * @param target
     * @param handler
     * @param url
     * @param obj
     * @param params
     */
    public static <T> void postData(T target, EncryptHttpHandler handler,
                                    String url, Object obj, Object... params) {
        if (params == null || params.length == 0) {
            // Without extra params only obj is passed. In the other branch obj and the params
            // array are passed as two varargs elements, so params arrives as one nested array.
            EncryptHttpUtils.http(target, handler, url, HttpClientMethod.POST_DATA,
                    AsyncTask.THREAD_POOL_EXECUTOR, false, obj);
        } else {
            EncryptHttpUtils.http(target, handler, url, HttpClientMethod.POST_DATA,
                    AsyncTask.THREAD_POOL_EXECUTOR, false, obj, params);
        }
    }

    /**
     * 请求网络
     *
     * @param target
     * @param httpClientHandler
     * @param url
     * @param method
     * @param exc
     * @param binary
     * @param params
     * @return
     */
    public static <T> EncryptHttpClient http(T target,
                                             EncryptHttpHandler httpClientHandler, String url,
                                             HttpClientMethod method, Executor exc, boolean binary,
                                             Object... params) {
        EncryptHttpClient c = new EncryptHttpClient(target, httpClientHandler, url);
        c.setMethod(method);
        c.setBinary(binary);
        // Every client gets the same static encrypt flag and key, set before execution starts.
        c.setEncrypt(encrypt);
        c.setEncryptKey(encryptKey);
        c.executeOnExecutor(exc, params);
        return c;
    }

    public static class EncryptHttpClient<T> extends MyHttpClient {

        EncryptHttpHandler httpHandler;
        public EncryptHttpClient(T target,
                                 EncryptHttpHandler httpClientHandler, String url) {
            super(target, httpClientHandler, url);
            httpHandler = httpClientHandler;
        }

        @Override
        protected void onPostExecute(HttpClientResult result) {
            // A null result is replaced by one with code -1 and a network-failure message, so
            // httpClientError always receives a non-null result; a null handler just drops the
            // callback.
            if(result!=null&&result.isSuccess()){
                if(httpHandler!=null){
                    httpHandler.httpClientSuccess(target,result);
                }
            }else{
                if(result==null){
                    result = new HttpClientResult();
                    result.setCode(-1);
                    result.setMessage(String.format("网络访问失败(code:%s)",-1));

                }
                if(httpHandler!=null){
                    httpHandler.httpClientError(target,result);
                }
            }
        }
    }

}
