/*
 * Adapts android.os.AsyncTask so the caller supplies the work as an AsyncTaskHandler plus a target
 * object. Each lifecycle callback is forwarded to the handler together with that target, and run()
 * starts the task on the shared thread pool.
 */
package com.obrario.edumanager.utils;

public class AsyncTask<T,Params,Progress,Result> extends android.os.AsyncTask<Params,Progress,Result> {
	// T 为异步任务关联的目标对象，其余泛型参数与 android.os.AsyncTask 含义一致
	
	public static interface AsyncTaskHandler<T,Params,Progress,Result> {

		public void onProgressUpdate(T target,Progress... values);
		public void onPostExecute(T target,Result result);
		public Result doInBackground(T target,AsyncTask task,Params... params); 
	}

	AsyncTaskHandler handler;
	// 异步加载的目标对象 如 Button View 等等
	T target;
	
	public AsyncTask(T target,AsyncTaskHandler handler) {
		this.handler = handler;
		this.target = target;
	}
	
	@Override
	protected Result doInBackground(Params... params) {
		return (Result) handler.doInBackground(target, this, params);
	}
	@Override
	protected void onPostExecute(Result result) {
		handler.onPostExecute(target, result);
	}
	@Override
	protected void onProgressUpdate(Progress... values) {
		handler.onProgressUpdate(target, values);
	}
	public void run(Params... params) {
		// Runs on THREAD_POOL_EXECUTOR so several tasks can proceed in parallel, instead of
		// queuing on the serial default used by execute().
		executeOnExecutor(THREAD_POOL_EXECUTOR, params);
	}
	
}
