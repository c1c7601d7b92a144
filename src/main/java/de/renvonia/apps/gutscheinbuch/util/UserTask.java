/*
 * Runs each task's doInBackground on one shared, unbounded thread pool and passes progress and the
 * result back through a single main-looper Handler. The volatile mCancelled flag is read on the
 * main thread just before each callback, and that check is what keeps callbacks from running after
 * cancel; the worker itself stops only if the Future's cancel interrupts it.
 */
package de.renvonia.apps.gutscheinbuch.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A background task in the manner of AsyncTask: doInBackground runs on a worker thread,
 * onProgressUpdate and onPostExecute on the main thread. Several tasks may run at once. A
 * cancelled task does not reach onPostExecute.
 */
public abstract class UserTask<Params, Progress, Result> {

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private volatile boolean mCancelled;
	private Future<?> mFuture;

	public abstract Result doInBackground(Params... params);

	public void onProgressUpdate(Progress... values) {
	}

	public void onPostExecute(Result result) {
	}

	/**
	 * Returns at once. If doInBackground throws, the Future keeps the exception and nothing is
	 * posted, so onPostExecute never runs.
	 */
	public final UserTask<Params, Progress, Result> execute(final Params... params) {
		mFuture = EXECUTOR.submit(new Runnable() {
			public void run() {
				final Result result = doInBackground(params);
				MAIN.post(new Runnable() {
					public void run() {
						if (!mCancelled) {
							onPostExecute(result);
						}
					}
				});
			}
		});
		return this;
	}

	protected final void publishProgress(final Progress... values) {
		MAIN.post(new Runnable() {
			public void run() {
				if (!mCancelled) {
					onProgressUpdate(values);
				}
			}
		});
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		// The flag is set before the Future is touched, so callbacks already queued on the main
		// thread are dropped even when cancel fails; before execute, mFuture is null and the
		// result is false, yet the flag still silences the later run.
		mCancelled = true;
		return mFuture != null && mFuture.cancel(mayInterruptIfRunning);
	}
}
