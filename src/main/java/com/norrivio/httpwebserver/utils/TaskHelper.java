package com.norrivio.httpwebserver.utils;

import android.os.AsyncTask;

public class TaskHelper {

    // On the thread pool the probes run side by side, not one after another as AsyncTask.execute would.
    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
