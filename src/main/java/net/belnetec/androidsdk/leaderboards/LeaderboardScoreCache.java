/*
 * Queues leaderboard scores that still have to be posted to the server and persists the queue in
 * shared preferences as a JSON array under KeyName. placeScore appends and saves, loadQueue
 * replaces the in-memory queue from storage, and the send methods post queued scores in order,
 * stopping at the first failure so the rest can be retried. mQueue is the shared state and also
 * the lock; methods copy it under that lock and do network and storage work on the copy.
 */
package net.belnetec.androidsdk.leaderboards;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.accounts.impl.AccountImpl;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.common.DateHelper;
import net.belnetec.androidsdk.common.HttpHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.RequestExecutor;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardScoreCache {
    private ArrayList<CachedScore> mQueue;

    /**
     * Created lazily by getInstance; the public constructor still allows separate instances, each
     * with its own queue.
     */
    private static LeaderboardScoreCache mInstance;
    private static final String KeyName = "7a4d038e-b74c-4755-b0b7-fd74e1f7c205";

    public static LeaderboardScoreCache getInstance() {
        if (mInstance == null)
            mInstance = new LeaderboardScoreCache();
        return mInstance;
    }

    public LeaderboardScoreCache() {
        mQueue = new ArrayList<CachedScore>();
    }

    public int getQueueSize() {
        synchronized (mQueue) {
            return mQueue.size();
        }
    }

    public void placeScore(float points, Leaderboard[] leaderboards, int period, Date date, UUID accountId) {
        Log.d("Placing score to local cache");
        List<String> leaderboardIds = new ArrayList<String>();
        for (Leaderboard l: leaderboards) {
            if (l != null) {
                leaderboardIds.add(l.getIdentifier());
            }
        }

        // Leaderboards are recorded by identifier only; a call whose array holds only nulls queues
        // nothing and writes nothing.
        if (leaderboardIds.size() != 0) {
            synchronized (mQueue) {
                mQueue.add(new CachedScore(points, leaderboardIds, period, date, accountId));
            }
            saveQueue(CurrentContextStorage.getAppContext());
        }
    }

    public void sendCachedScoreSync(Context context) {
        Log.d("Sending score from cache sync...");
        if (getInstance().getQueueSize() == 0) {
            Log.d("Score cache is empty");
            return;
        }

        ArrayList<CachedScore> queue = null;
        synchronized (mQueue) {
            // Taking and clearing the queue in one locked step keeps a concurrent send on this
            // instance from posting the same scores twice.
            queue = new ArrayList<CachedScore>(mQueue);
            mQueue.clear();
        }

        // Scores are sent oldest first; with three queued and the second failing, the first is
        // removed while the second and third stay.
        while (queue.size() > 0) {
            CachedScore cachedScore = queue.get(0);
            if (!TryToSend(cachedScore)) {
                break;
            }
            queue.remove(0);
        }

        synchronized (mQueue) {
            // Unsent scores are appended after any placed while sending was in progress, so they
            // then sit behind those newer scores.
            for (CachedScore s : queue) {
                mQueue.add(s);
            }
        }
        // The queue is saved even when nothing was sent, keeping storage in step with memory.
        saveQueue(context);
    }

    public void sendCachedScoreAsync() {
        Log.d("Sending score from cache async...");
        if (getInstance().getQueueSize() == 0) {
            Log.d("Score cache is empty");
            return;
        }

        // Sending runs on the RequestExecutor with the application context, so the caller returns
        // before any request is made.
        RequestExecutor.instance().execute(new Runnable() {
            @Override
            public void run() {
                sendCachedScoreSync(CurrentContextStorage.getAppContext());
            }
        });
    }

    public void loadQueue(Context context) {
        Log.d("Loading queue...");
        final SharedPreferences prefs = ClientConfig.getSharedPrefs(context);
        // With nothing stored yet, the default empty array loads an empty queue.
        String json = prefs.getString(KeyName, "[]");

        ArrayList<CachedScore> queue = new ArrayList<CachedScore>();
        JSONArray array;
        try {
            array = new JSONArray(json);
        } catch(JSONException e) {
            Log.e("Can't parse json " + json);
            // Stored text that is not a JSON array leaves the current in-memory queue untouched.
            return;
        }

        for (int i = 0; i < array.length(); i++)
        {
            try {
                JSONObject obj = array.getJSONObject(i);
                CachedScore score = CachedScore.fromJson(obj);
                queue.add(score);
            } catch(JSONException e) {
                // A malformed entry is skipped and logged while the other entries still load, and
                // the next save drops it from storage.
                Log.e("Can't parse score", e);
            } catch(ParseException e) {
                Log.e("Can't parse score", e);
            }
        }

        synchronized (mQueue) {
            mQueue.clear();
            mQueue.addAll(queue);
            Log.d("Queue size: " + mQueue.size());
        }
    }

    private void saveQueue(Context context) {
        Log.d("Saving queue. Queue size: " + mQueue.size());
        final SharedPreferences settings = ClientConfig.getSharedPrefs(context);
        final SharedPreferences.Editor editor = settings.edit();

        ArrayList<CachedScore> queue = null;
        synchronized (mQueue) {
            // The copy is taken under the lock so serialization runs without holding it; apply
            // then writes the preferences to disk in the background.
            queue = new ArrayList<CachedScore>(mQueue);
        }
        editor.putString(KeyName, serializeScore(queue));

        editor.apply();
    }

    private static String serializeScore(ArrayList<CachedScore> queue) {
        JSONArray array = new JSONArray();
        for (CachedScore s : queue) {
            array.put(s.toJson());
        }
        String json = array.toString();
        Log.fw("Cached score:\n%s", json);
        return json;
    }

    // Returns false only when the score should stay in the queue for a later retry
    private boolean TryToSend(CachedScore cachedScore) {
        String dateAsString = DateHelper.stringFromDate(cachedScore.getDate());
        if (dateAsString == null) {
            Log.e("Cached score without date");
            // A score whose date yields no text is dropped from the queue rather than retried.
            return true;
        }

        final AccountImpl account = SdkInternal.getAccount(cachedScore.getAccountId());
        final int period = cachedScore.getPeriod();
        JSONObject postEntity = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            for (String id : cachedScore.getLeaderboardIds()) {
                array.put(id);
            }
            postEntity.put("points", cachedScore.getPoints());
            postEntity.put("leaderboard_ids", array);
            postEntity.put("updated_at", dateAsString);
            // A period of -1 leaves the key out, so 12.5 points on leaderboards a and b sends only
            // points, leaderboard_ids [a, b] and updated_at.
            if (period != -1) {
                postEntity.put("period", period);
            }
        } catch (JSONException e) {
            Log.e(e.toString());
            return true; // do not retry
        }

        try {
            String url = ClientConfig.getPostScoreUrl();
            HttpPost request = HttpHelper.requestPost(url, postEntity);
            HttpHelper.sendRequest(-1, request, account);
            return true;
        } catch (Exception e) {
            Log.e("Exception when trying to send cached score", e);
            return false;
        }
    }
}
