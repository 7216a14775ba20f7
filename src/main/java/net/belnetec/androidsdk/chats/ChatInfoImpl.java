/*
 * Fills a ChatInfo from the server's chat JSON, and refreshes the same object when Update is
 * called again with newer JSON.
 */
package net.belnetec.androidsdk.chats;

import java.util.Date;

import net.belnetec.androidsdk.common.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat info from the server's chat JSON; Update refreshes it in place.
 */
final class ChatInfoImpl implements ChatInfo {
    private String _id;
    private String _subject;
    private Date _creationDate;
    private Date _modificationDate;
    private int _onlineUsersCount;
    private boolean _private;

    public ChatInfoImpl(JSONObject json) throws JSONException {
        Update(json);
    }

    /**
     * "id" is required and throws if absent.
     */
    public void Update(JSONObject json) throws JSONException {
        // "id" is read first, so JSON without it throws before any field changes, and a refresh
        // then leaves the old values whole.
        _id = json.getString("id");
        // The optional fields fall back to the defaults passed here: an empty subject, null dates,
        // zero online users and not private.
        _subject = JsonHelper.optString(json, "subject", "");
        _creationDate = JsonHelper.optDate(json, "created_at", null);
        _modificationDate = JsonHelper.optDate(json, "updated_at", null);
        _onlineUsersCount = JsonHelper.optInt(json, "online_users_count", 0);
        _private = JsonHelper.optBoolean(json, "private", false);
    }

    @Override
    public String getId() { return _id; }

    @Override
    public String getSubject() { return _subject; }

    @Override
    public Date getCreationDate() { return _creationDate; }

    @Override
    public Date getModificationDate() { return _modificationDate; }

    @Override
    public int getOnlineUsersCount() { return _onlineUsersCount; }

    @Override
    public boolean isPrivate() { return _private; }
}
