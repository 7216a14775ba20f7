/*
 * Holds a player's profile and converts it to and from the server's JSON. The JSON constructor
 * requires "id", maps missing or null strings to null through optString, and reads dates through
 * JsonHelper.optDate. toJson writes the same keys back. The fields are package-private and, except
 * the id, not final, so code in this package can update a profile in place.
 */
package net.belnetec.androidsdk.users;

import java.util.Date;

import net.belnetec.androidsdk.common.DateHelper;
import net.belnetec.androidsdk.common.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Player JSON: "id" (required), "nick", "created_at", "avatar", "avatar_updated_at",
 * "avatar_thumb". Unknown dates are new Date(0).
 */
public class UserImpl implements User
{
    public UserImpl(String id, String nick, Date createdAt, String avatarUrl, Date avatarUpdatedAt, String avatarThumbUrl)
    {
        _id = id;
        _nick = nick;
        _createdAt = createdAt;
        _avatarUrl = avatarUrl;
        _avatarUpdatedAt = avatarUpdatedAt;
        _avatarThumbUrl = avatarThumbUrl;
    }

    public UserImpl(JSONObject json) throws JSONException
    {
        // getString throws JSONException when "id" is missing, so a user without an id can't be
        // built.
        this(json.getString("id"),
                optString(json, "nick"),
                JsonHelper.optDate(json, "created_at", new Date(0)),
                optString(json, "avatar"),
                JsonHelper.optDate(json, "avatar_updated_at", new Date(0)),
                optString(json, "avatar_thumb"));
    }

    /**
     * Null for a missing or JSON null value (org.json would give the text "null").
     */
    private static String optString(JSONObject json, String key)
    {
        // For example {"nick": null} gives null, while {"nick": 5} gives "5".
        return json.isNull(key) ? null : json.optString(key);
    }

    public JSONObject toJson() throws JSONException
    {
        // A null nick or avatar removes its key, so toJson omits it and the JSON constructor reads
        // it back as null.
        return new JSONObject()
                .put("id", _id)
                .put("nick", _nick)
                .put("created_at", DateHelper.stringFromDate(_createdAt))
                .put("avatar", _avatarUrl)
                .put("avatar_updated_at", DateHelper.stringFromDate(_avatarUpdatedAt))
                .put("avatar_thumb", _avatarThumbUrl);
    }

    @Override
    public String getId() {
        return _id;
    }

    @Override
    public String getNick() {
        return _nick;
    }

    @Override
    public Date getCreatedAt() {
        return _createdAt;
    }

    @Override
    public String getAvatarUrl() {
        return _avatarUrl;
    }

    @Override
    public Date getAvatarUpdatedAt() {
        return _avatarUpdatedAt;
    }

    @Override
    public String getAvatarThumbUrl() {
        return _avatarThumbUrl;
    }

    final String _id;
    String _nick;
    Date _createdAt;
    String _avatarUrl;
    Date _avatarUpdatedAt;
    String _avatarThumbUrl;
}
