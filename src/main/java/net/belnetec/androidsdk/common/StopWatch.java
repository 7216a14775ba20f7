package net.belnetec.androidsdk.common;

/**
 * Measures milliseconds from start to stop, or to now while running. 0 before the first start.
 */
public class StopWatch {
    private long _startNanos;
    private long _stopNanos;
    private boolean _running;

    public void start() {
        _startNanos = _stopNanos = System.nanoTime();
        _running = true;
    }

    public void stop() {
        if (_running) {
            _stopNanos = System.nanoTime();
            _running = false;
        }
    }

    public boolean isRunning() {
        return _running;
    }

    public long getDuration() {
        return ((_running ? System.nanoTime() : _stopNanos) - _startNanos) / 1000000L;
    }

    @Override
    public String toString() {
        return getDuration() + " ms";
    }
}
