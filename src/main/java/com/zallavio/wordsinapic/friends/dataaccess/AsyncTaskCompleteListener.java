package com.zallavio.wordsinapic.friends.dataaccess;

/**
 * Generic listener which you can use with any AsyncTask class.
 *
 * @param <T> generic parameter which specifies the result type of the task for
 *            which this listener is to be used.
 */
public interface AsyncTaskCompleteListener<T> {
    /**
     * Invoked when the AsyncTask has completed its execution.
     *
     * @param result The resulting object from the AsyncTask.
     */
    void onTaskComplete(T result, String url);
}
