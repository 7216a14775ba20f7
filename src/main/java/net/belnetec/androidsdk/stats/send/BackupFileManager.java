/*
 * Stores failed event batches as files in the app's private files directory and finds them again
 * for upload. Saving first prunes old backups down to the configured total size. It then skips
 * writing when free internal memory is below the stop criterion, and otherwise writes one event
 * JSON per line to a new time-stamped file. Listing filters by the shared prefix and orders files
 * by modification time, oldest first, and getOldestBackupFile relies on that order to hand
 * SendEventService the next file.
 */
package net.belnetec.androidsdk.stats.send;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.SdkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupFileManager {

    /**
     * The listing filter matches on this prefix alone, so any file in the directory that starts
     * with it counts as a backup.
     */
    private static final String BackupFilePrefix = "belnetec_47721326-8bcc-4a59-acd9-4278f413cf03_";
    /**
     * The fields are year, month, day, hour, minute, second and millisecond, each without zero
     * padding.
     */
    private static final String BackupFileNameFormat = BackupFilePrefix + "%d_%d_%d-%d_%d_%d_%d.evnt";

    public static String[] getBackupFiles(Context context) {
        final File dir = context.getFilesDir();
        String[] files = dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith(BackupFilePrefix);
            }
        });
        // Oldest first: the names' unpadded date fields don't sort by time.
        Arrays.sort(files, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return Long.compare(new File(dir, a).lastModified(), new File(dir, b).lastModified());
            }
        });
        return files;
    }

    public static void saveEventsToFile(JSONArray events, Context context) {
        List<String> strings = new ArrayList<>();
        // Entries that are not JSON objects are logged and skipped, so the file can hold fewer
        // lines than the array has entries.
        for (int i = 0; i < events.length(); i++) {
            JSONObject jobj;
            try {
                jobj = events.getJSONObject(i);
                strings.add(jobj.toString());
            } catch (JSONException ex) {
                Log.e("Can't convert event to String", ex);
            }

        }
        saveEventsToFile(strings, context);
    }

    public static void saveEventsToFile(List<String> events, Context context) {
        // Pruning runs before the new file is written, so the limit covers only the files already
        // there, and the total can exceed it by one batch.
        deleteOldBackups(context);

        long minAvailableSize = ClientConfig.getStopBackupCriteria();
        // When free memory is below the criterion, the batch is dropped: nothing is written and
        // the list keeps its events.
        if (SdkUtils.getAvailableInternalMemory() < minAvailableSize) {
            Log.w("Internal memory low: " + SdkUtils.getAvailableInternalMemory());
            Log.i("Stop creating backups");
            return;
        }

        String filename = generateFilename();
        Log.d("Saving events to file " + context.getFilesDir().getAbsolutePath() + "/" + filename);

        FileOutputStream outputStream = null;
        try {
            outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            OutputStreamWriter streamWriter = new OutputStreamWriter(outputStream);
            BufferedWriter writer = new BufferedWriter(streamWriter);
            for (String event : events) {
                writer.write(event);
                writer.newLine();
            }
            // Clearing the caller's list marks that every event reached the writer. If an earlier
            // write throws, the list keeps its events.
            events.clear();
            writer.flush();
            writer.close();
            streamWriter.close();
            outputStream.close();
        } catch (IOException ex) {
            Log.e("Can't write events to file " + filename, ex);
        } finally {
            // Closes the stream again when an exception skipped the closes above; closing a
            // FileOutputStream that is already closed has no effect.
            try {
                if (outputStream != null)
                    outputStream.close();
            } catch (IOException ex) {
                Log.e("Can't close file " + filename, ex);
            }
        }

        Log.d("Availabale internal memory size after: " + SdkUtils.getAvailableInternalMemory());
    }

    /**
     * Takes the least recently modified backup; null when there are no backups.
     */
    public static BackupFile getOldestBackupFile(Context context) {
        String[] files = getBackupFiles(context);
        return files.length > 0 ? new BackupFile(files[0], context) : null;
    }

    private static String generateFilename() {
        Calendar time = Calendar.getInstance();
        // Calendar months count from zero, so one is added to write January as 1.
        String filename = String.format(Locale.getDefault(),
                BackupFileNameFormat,
                time.get(Calendar.YEAR),
                time.get(Calendar.MONTH) + 1,
                time.get(Calendar.DAY_OF_MONTH),
                time.get(Calendar.HOUR_OF_DAY),
                time.get(Calendar.MINUTE),
                time.get(Calendar.SECOND),
                time.get(Calendar.MILLISECOND)
        );
        return filename;
    }

    private static void deleteOldBackups(Context context) {
        String[] fileNames = getBackupFiles(context);
        File dir = context.getFilesDir();

        File[] files = new File[fileNames.length];
        // Sums the sizes of all backup files so the loop below can subtract each deleted file,
        // oldest first.
        long totalSize = 0L;
        for (int i = 0; i < fileNames.length; i++) {
            File file = new File(dir, fileNames[i]);
            totalSize += file.length();
            files[i] = file;
        }

        int fileIndex = 0;
        // Deletes files oldest first until the total is within the configured maximum. A file that
        // fails to delete still counts as visited, and the loop ends after the last file.
        while (totalSize > ClientConfig.getMaxBackupSize() && fileIndex < files.length) {
            long fileSize = files[fileIndex].length();
            if (files[fileIndex].delete()) {
                totalSize -= fileSize;
            }
            fileIndex++;
        }
    }
}
