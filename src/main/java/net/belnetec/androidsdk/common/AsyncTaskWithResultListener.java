/*
 * Callback for a task that delivers a typed result on success, or an error message.
 */
package net.belnetec.androidsdk.common;

public interface AsyncTaskWithResultListener<T> {
    void onTaskSucceeded(T result);

    void onTaskFailed(String error);
}
