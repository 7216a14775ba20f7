/*
 * Holds one score submission for one or more leaderboards, with its period, date and account, and
 * turns it to and from JSON while it waits. toJson writes the keys fromJson reads back: "points",
 * "leaderboard_ids", "period", "date" and "account_id".
 */
package net.belnetec.androidsdk.leaderboards;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.belnetec.androidsdk.common.DateHelper;
import net.belnetec.androidsdk.common.JsonHelper;
import net.belnetec.androidsdk.common.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A score waiting in LeaderboardScoreCache. A null account id means the main account.
 */
public class CachedScore {
    private final float mPoints;
    private final List<String> mLeaderboardIds;
    private final int mPeriod;
    /**
     * May be null; fromJson gives null when the stored date is missing or empty.
     */
    private final Date mDate;
    private final UUID mAccountId;

    public CachedScore(float points, List<String> leaderboardIds, int period, Date date, UUID accountId) {
        mPoints = points;
        mLeaderboardIds = leaderboardIds;
        mPeriod = period;
        mDate = date;
        mAccountId = accountId;
    }

    public float getPoints() { return mPoints; }

    public List<String> getLeaderboardIds() { return mLeaderboardIds; }

    public int getPeriod() { return mPeriod; }

    public Date getDate() { return mDate; }

    public UUID getAccountId() { return mAccountId; }

    /**
     * Throws JSONException when "leaderboard_ids", "points" or "period" is missing, and
     * ParseException when the date can't be parsed, so one bad field fails the whole entry.
     */
    public static CachedScore fromJson(JSONObject json) throws JSONException, ParseException {
        JSONArray array = json.getJSONArray("leaderboard_ids");
        List<String> ids = new ArrayList<String>(array.length());
        for (int i = 0; i < array.length(); i++) {
            ids.add(array.getString(i));
        }
        // optString gives "" for a missing key, and "" is read as no date rather than parsed.
        String date = json.optString("date");
        // Points come back as a double and are narrowed to float, the type they were stored from.
        return new CachedScore((float) json.getDouble("points"), ids, json.getInt("period"),
                date.length() > 0 ? DateHelper.dateFromStringUnsafe(date) : null,
                JsonHelper.optUuid(json, "account_id", null));
    }

    /**
     * A null date or account id is left out.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // For a null account id the put receives null, and org.json removes the key instead of
            // storing it.
            json.put("points", mPoints)
                .put("leaderboard_ids", new JSONArray(mLeaderboardIds))
                .put("period", mPeriod)
                .put("date", DateHelper.stringFromDate(mDate))
                .put("account_id", mAccountId != null ? mAccountId.toString() : null);
        } catch (JSONException e) {
            // On failure the object is still returned, holding only the keys put before the error.
            Log.e("Can't convert score to json", e);
        }
        return json;
    }
}
