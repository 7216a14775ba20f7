/*
 * Callback for a task that ends either in success without a result or in an error message.
 */
package net.belnetec.androidsdk.common;

public interface AsyncTaskListener {
    void onTaskSucceeded();

    void onTaskFailed(String error);
}
