/*
 * Holds one process-wide cached thread pool, reached through instance(). It runs each submitted
 * task on daemon, minimum-priority threads, creating new threads as needed and reusing idle ones.
 */
package net.belnetec.androidsdk.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The process-wide pool the SDK's network requests run on.
 */
public class RequestExecutor {
    private static final RequestExecutor _instance = new RequestExecutor();
    private final ExecutorService _executor = Executors.newCachedThreadPool(new LowPriorityThreadFactory());

    public static RequestExecutor instance() {
        return _instance;
    }

    public void execute(Runnable task) {
        _executor.execute(task);
    }
}
