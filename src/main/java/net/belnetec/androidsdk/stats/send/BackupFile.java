/*
 * Wraps one events backup file in the app's private files directory. The constructor reads all its
 * lines at once, one event JSON per line as BackupFileManager writes them, and keeps them for
 * getContent. delete then removes the file.
 */
package net.belnetec.androidsdk.stats.send;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import net.belnetec.androidsdk.common.Log;

/**
 * Class for accessing files with events backup data
 */

public class BackupFile {

    private String mFileName;
    private String mFilePath;

    private ArrayList<String> mContent;

    /**
     * fileName is a bare name inside the app files dir. openFileInput needs the bare name and
     * delete needs the absolute path.
     */
    public BackupFile(String fileName, Context context) {
        mFileName = fileName;
        mFilePath = new File(context.getFilesDir(), mFileName).getAbsolutePath();
        mContent = readContent(context);
    }

    /**
     * Returns the list itself, so a caller that clears it changes this object's content. It is
     * null if the file could not be opened or read.
     */
    public ArrayList<String> getContent() {
        return mContent;
    }

    private ArrayList<String> readContent(Context context) {
        ArrayList<String> content = null;
        Log.d("Reading events from file " + mFilePath);
        try {
            FileInputStream inputStream = context.openFileInput(mFileName);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            content = new ArrayList<>();
            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    content.add(line);
                }
            } finally {
                reader.close();
            }
        } catch (FileNotFoundException e) {
            Log.e("Can't open file " + mFileName, e);
        } catch (IOException e) {
            Log.e("Can't read data from file " + mFilePath, e);
            content = null;
        }

        return content;
    }

    public void delete() {
        File file = new File(mFilePath);
        Log.d("Deleting file " + file.getAbsolutePath());
        // The result of delete is ignored, so a file that stays on disk is found again by the next
        // listing.
        file.delete();
    }
}
