/*
 * Sits between a task and its caller's listener. Each outcome is first logged through the
 * QueryLogger and then forwarded only if a listener was given.
 */
package net.belnetec.androidsdk.common;

/**
 * Logs the outcome and passes it on to the listener, which may be null.
 */
public class AsyncTaskListenerProxy implements AsyncTaskListener {
    private final AsyncTaskListener _listener;
    private final QueryLogger _logger;

    public AsyncTaskListenerProxy(AsyncTaskListener listener, QueryLogger logger) {
        _listener = listener;
        _logger = logger;
    }

    @Override
    public void onTaskSucceeded() {
        _logger.success();
        if (_listener != null)
            _listener.onTaskSucceeded();
    }

    @Override
    public void onTaskFailed(String error) {
        _logger.failure(error);
        if (_listener != null)
            _listener.onTaskFailed(error);
    }

    /**
     * Lets a task report an exception. The logger receives the exception itself, while the
     * listener gets only its localized message, which may be null.
     */
    public void onTaskFailed(Exception ex) {
        _logger.failure(ex);
        if (_listener != null)
            _listener.onTaskFailed(ex.getLocalizedMessage());
    }
}
