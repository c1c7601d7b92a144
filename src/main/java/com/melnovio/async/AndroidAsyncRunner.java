/*
 * Runs an AsyncRunnable on an Android AsyncTask: the background half on a worker thread, then the
 * UI half on the main thread once it has finished.
 */
package com.melnovio.async;

import android.os.AsyncTask;

public final class AndroidAsyncRunner implements AsyncRunner {

    @Override
    public final void execute(final AsyncRunnable aRunnable) {
        
        AsyncTask<Object , Object, Object> task = new AsyncTask<Object , Object, Object>()  {

            @Override
            protected final Object doInBackground(final Object[] aObjects) {
                aRunnable.executeInBackground();
                return null;
            }

            @Override
            protected final void onPostExecute(final Object aObject) {
                aRunnable.postExecuteOnUiThread();
            }
            
        };
        
        // Each call builds a new task, because an AsyncTask can run only once.
        task.execute();
    }

}
