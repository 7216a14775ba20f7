/*
 * Runs in the background to upload data left on the device: first cached leaderboard scores, then
 * event backup files. Each intent is handled on the IntentService worker thread. There, backups
 * are taken oldest first, each file is sent as one JSON array and deleted after the send. The
 * first failure stops the run and leaves the current file for a later intent. SendStats counts
 * sent and failed events and logs them when the service is destroyed.
 */
package net.belnetec.androidsdk.stats.send;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;

import net.belnetec.androidsdk.SdkMain;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.SdkUtils;
import net.belnetec.androidsdk.common.exceptions.ClientSideException;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;
import net.belnetec.androidsdk.device.DeviceInfo;
import net.belnetec.androidsdk.leaderboards.LeaderboardScoreCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendEventService extends IntentService {

    private SendStats mStats;

    public SendEventService() {
        super("SendEventService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // When the SDK is not initialised, the keys, main URL, device info and app version are
        // loaded from the context here, before any send.
        if (!SdkMain.inited()) {
            CurrentContextStorage.setAppContext(getApplicationContext());
            ClientConfig.loadApiKey(getBaseContext());
            ClientConfig.loadUserKey(getBaseContext());
            ClientConfig.loadMainUrl(getBaseContext());
            ClientConfig.setDeviceInfo(new DeviceInfo(getBaseContext()));
            ClientConfig.setAppVersion(getBaseContext());
        }

        Log.d("SendEventService created. URL: " + ClientConfig.getMainUrl());
        mStats = new SendStats();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Asks Android to restart the service with the same intent if the process is killed before
        // handling finishes.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        mStats.printStats();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (ClientConfig.getApiKey() == null) {
            Log.e("ApiKey not found!");
            return;
        }

        // send cached score
        sendCachedScore();

        // send events
        Log.d("Getting events from backup file...");
        // Each pass reads the directory listing again, so files saved in the meantime are picked
        // up, and the run ends only when none remain.
        BackupFile backupFile = getOldestBackupFile();
        while (backupFile != null) {
            try {
                List<String> events = backupFile.getContent();
                // A file whose content could not be read is deleted without being sent.
                if (events != null) {
                    sendEvents(events);
                }
                // Deletion happens only after sendEvents returns, so a failed send keeps the file
                // on disk for the next run.
                backupFile.delete();
                Log.d("Getting events from backup file...");
                backupFile = getOldestBackupFile();
            } catch (IOException ex) {
                Log.w("Exception when sending events", ex);
                return;
            } catch (ServerSideException ex) {
                Log.w("Exception when sending events", ex);
                return;
            } catch (ClientSideException e) {
                Log.w("Exception when sending events", e);
                return;
            }
        }
    }

    private void sendCachedScore() {
        try {
            // If the score cache fails to load, sending it is skipped.
            LeaderboardScoreCache.getInstance().loadQueue(getApplication());
        } catch (Exception ex) {
            Log.e("Can't load cached score", ex);
            return;
        }

        try {
            LeaderboardScoreCache.getInstance().sendCachedScoreSync(getApplication());
        } catch (Exception ex) {
            Log.e("Can't send cached score", ex);
        }
    }

    /**
     * Sends events to the server and clears the list on success.
     */
    private void sendEvents(List<String> events) throws MalformedURLException, ServerSideException, IOException {
        if (!SdkUtils.isNetworkAvailable(getBaseContext())) {
            throw new ClientSideException("Network in not available");
        }
        JSONArray jarray = new JSONArray();
        for (String eventString : events) {
            JSONObject json;
            try {
                json = new JSONObject(eventString);
            } catch (JSONException ex) {
                // A malformed line is dropped and not counted, so the stats reflect only parsed
                // events.
                Log.e("Can't parse event from \"" + eventString + "\". Event will be skipped");
                continue;
            }
            jarray.put(json);
        }

        ConnectionEventSender sender = new ConnectionEventSender();
        try {
            sender.sendJsonArray(jarray);
        } catch (IOException ex) {
            mStats.sendFailed(jarray.length());
            throw ex;
        } catch (ServerSideException ex) {
            mStats.sendFailed(jarray.length());
            throw ex;
        }
        mStats.sendSucceeded(jarray.length());
        // Clears the same list that the backup file returned from getContent.
        events.clear();
    }

    private BackupFile getOldestBackupFile() {
        return BackupFileManager.getOldestBackupFile(getApplication());
    }
}
