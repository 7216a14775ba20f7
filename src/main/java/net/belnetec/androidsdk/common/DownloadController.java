package net.belnetec.androidsdk.common;

/**
 * Told of a download's progress; a download stops once isInterrupted returns true.
 */
public interface DownloadController {
    void onBytesDownloaded(long totalBytes);

    boolean isInterrupted();
}
