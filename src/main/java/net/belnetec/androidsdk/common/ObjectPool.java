package net.belnetec.androidsdk.common;

import java.util.ArrayDeque;

/**
 * A thread-safe pool of reusable objects. An object that fails validate on release is dropped.
 */
public abstract class ObjectPool<T> {
    private final ArrayDeque<T> _free = new ArrayDeque<T>();

    protected abstract T create();

    protected abstract boolean validate(T obj);

    public T acquire() {
        synchronized (_free) {
            T obj = _free.poll();
            return obj != null ? obj : create();
        }
    }

    public void release(T obj) {
        if (validate(obj)) {
            synchronized (_free) {
                _free.push(obj);
            }
        }
    }
}
