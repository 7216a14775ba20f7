package net.belnetec.androidsdk.storage;

import java.text.ParseException;
import java.util.Date;

import net.belnetec.androidsdk.common.DateHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's record of a save: an entry of the list and the answer to an upload.
 */
public class ServerItem
{
    public final String filename;
    public final Date updatedAt;

    private ServerItem(String filename, Date updatedAt)
    {
        this.filename = filename;
        this.updatedAt = updatedAt;
    }

    public static ServerItem fromJson(JSONObject json) throws JSONException, ParseException
    {
        // A missing key makes this item malformed, which the list parse skips.
        String filename = json.optString("filename", null);
        String updatedAt = json.optString("updated_at", null);
        if (filename == null || updatedAt == null)
            throw new ParseException("No filename or updated_at in " + json, 0);
        return new ServerItem(filename, DateHelper.dateFromStringUnsafe(updatedAt));
    }

    public JSONObject toJson() throws JSONException
    {
        return new JSONObject().put("filename", filename).put("updated_at", DateHelper.stringFromDate(updatedAt));
    }
}
