/*
 * Stand-in for the Seafile Android client library's ConcurrentAsyncTask (com.seafile.seadroid2),
 * which no registry serves: runs an AsyncTask on the shared thread pool, so tasks run side by side.
 */
package com.seafile.seadroid2;

import android.os.AsyncTask;

public class ConcurrentAsyncTask {
    @SafeVarargs
    public static <T> void execute(AsyncTask<T, ?, ?> task, T... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
