/*
 * Static helpers for network state, blank strings, the device language, free internal storage and
 * file handling.
 */
package net.belnetec.androidsdk.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

public class SdkUtils {
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and that counts as
        // unavailable.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean stringIsBlank(String str) {
        // Null, empty and whitespace-only strings all count as blank; for example "  " trims to
        // length 0.
        return str == null || str.trim().length() == 0;
    }

    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Free bytes on the internal data partition.
     */
    public static long getAvailableInternalMemory() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Free bytes are the available block count times the block size, both as long so large
        // partitions don't overflow int.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    public static void ensureDirForFileExists(File file) {
        // Creates every missing ancestor folder; nothing changes when the folder already exists.
        file.getParentFile().mkdirs();
    }

    public static void copyFile(File src, File dst) throws IOException {
        // An existing dst is overwritten.
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
