package net.belnetec.androidsdk.common;

import java.util.concurrent.ThreadFactory;

/**
 * Daemon threads of the lowest priority, so background work never competes with the game.
 */
public class LowPriorityThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r);
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    }
}
