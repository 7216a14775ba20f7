package net.belnetec.androidsdk.stats.send;

import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.StopWatch;

/**
 * Counts events over one service lifetime. The stopwatch starts at construction.
 */
public class SendStats {
    private StopWatch mStopWatch = new StopWatch();
    private int mSuccessCount = 0;
    private int mFailCount;

    public SendStats() {
        mStopWatch.start();
    }

    public void sendSucceeded() {
        sendSucceeded(1);
    }

    public void sendSucceeded(int count) {
        mSuccessCount += count;
    }

    public void sendFailed() {
        sendFailed(1);
    }

    public void sendFailed(int count) {
        mFailCount += count;
    }

    public void printStats() {
        Log.d("Events successfully sent: " + mSuccessCount);
        Log.d("Events failed: " + mFailCount);
        // The duration is treated as milliseconds. The average is taken per event, whether sent or
        // failed, and only once there is an event.
        float time = mStopWatch.getDuration() / 1000F;
        Log.d("Time spent: " + time + " sec");
        if (mSuccessCount + mFailCount > 0)
            Log.d("Average time: " + time / (mSuccessCount + mFailCount) + " sec");
    }
}
