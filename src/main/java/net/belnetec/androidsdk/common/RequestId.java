package net.belnetec.androidsdk.common;

import java.util.concurrent.atomic.AtomicInteger;

public class RequestId {
    private static final AtomicInteger _next = new AtomicInteger(1);

    /**
     * A caller's id (0 or more) is kept; a negative one is replaced by the next process-wide id.
     */
    public static int obtainId(int id) {
        return id >= 0 ? id : _next.getAndIncrement();
    }
}
