/*
 * Runs onTask on AsyncTask's shared thread pool and delivers the outcome on the main thread: a
 * returned value goes to onSuccess and a thrown exception goes to onFailure.
 */
package io.ixlefen.sdk.api;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.view.View;

public abstract class AsyncTaskWrapper<T> {

	public abstract T onTask() throws Exception;

	public abstract void onSuccess(T result);

	public abstract void onFailure(Exception ex);

	public void execute() {
		// With THREAD_POOL_EXECUTOR, tasks may run in parallel instead of one after another.
		new AsyncRunner().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@SuppressLint("StaticFieldLeak")
	class AsyncRunner extends AsyncTask<Void, View, Object> {

		// returns either the task result or the thrown exception
		protected Object runTask(Void... params) {
			// The exception is returned rather than thrown so it reaches onPostExecute. As a
			// result, a task that returns an Exception value is also routed to onFailure.
			try {
				return onTask();
			} catch (Exception ex) {
				return ex;
			}
		}

		protected void onPostExecute(Object result) {
			if (result instanceof Exception) {
				onFailure((Exception)result);
			} else {
				onSuccess((T)result);
			}
		}

		@Override
		protected Object doInBackground(Void... params) {
			return runTask(params);
		}
	}
}
