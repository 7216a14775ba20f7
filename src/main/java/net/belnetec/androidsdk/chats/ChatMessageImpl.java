/*
 * Holds one chat message, built either from server JSON or from explicit values, and can write
 * itself back to JSON using the same keys. The author is kept as a player id plus an optional
 * User, which ChatImpl fills in later through setPlayer.
 */
package net.belnetec.androidsdk.chats;

import java.util.Date;

import net.belnetec.androidsdk.common.DateHelper;
import net.belnetec.androidsdk.common.JsonHelper;
import net.belnetec.androidsdk.users.User;

import org.json.JSONException;
import org.json.JSONObject;

final class ChatMessageImpl implements ChatMessage {
    private final static String kId = "id";
    private final static String kMessage = "message";
    private final static String kKind = "kind";
    private final static String kTimestamp = "created_at";
    private final static String kPlayerId = "player_id";

    private final ChatMessageId _id;
    private final String _message;
    private final ChatMessageKind _kind;
    private final Date _timestamp;
    private final String _playerId;
    /**
     * Null after construction from JSON or from a player id until setPlayer is called; hasPlayer
     * reports whether it is set.
     */
    private User _player;

    @Override
    public ChatMessageId getId() {
        return _id;
    }

    @Override
    public String getMessage() {
        return _message;
    }

    @Override
    public ChatMessageKind getKind() {
        return _kind;
    }

    @Override
    public User getPlayer() {
        return _player;
    }

    @Override
    public Date getTimestamp() {
        return _timestamp;
    }

    public boolean hasPlayer() {
        return _player != null;
    }

    public String getPlayerId() {
        return _playerId;
    }

    public void setPlayer(User player) {
        _player = player;
    }

    /**
     * The player id is taken from the user, so a null user gives a null id.
     */
    public ChatMessageImpl(ChatMessageId id, String message, ChatMessageKind kind, Date timestamp,User player) {
        _id = id;
        _message = message;
        _kind = kind;
        _timestamp = timestamp;
        _player = player;
        _playerId = player != null ? player.getId() : null;
    }

    /**
     * Leaves _player unset; it stays null until setPlayer.
     */
    public ChatMessageImpl(ChatMessageId id, String message, ChatMessageKind kind, Date timestamp, String playerId) {
        _id = id;
        _message = message;
        _kind = kind;
        _timestamp = timestamp;
        _playerId = playerId;
    }

    /**
     * id and player_id are read with getString, which throws JSONException if either is missing.
     * message and created_at are read with an empty string and the current time as their defaults.
     */
    public ChatMessageImpl(JSONObject json) throws JSONException {
        this(new ChatMessageId(json.getString(kId)),
                JsonHelper.optString(json, kMessage, ""),
                getMessageKind(json),
                JsonHelper.optDate(json, kTimestamp, new Date()),
                json.getString(kPlayerId));
    }

    /**
     * Writes the same keys the JSON constructor reads, with the kind as its numeric code and the
     * timestamp formatted by DateHelper.
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put(kId, _id)
                .put(kMessage, _message)
                .put(kKind, _kind.code())
                .put(kTimestamp, DateHelper.stringFromDate(_timestamp))
                .put(kPlayerId, _playerId);
    }

    private static ChatMessageKind getMessageKind(JSONObject json) throws JSONException {
        // A missing kind defaults to the Message code. A code that byCode maps to Unknown is
        // rejected, which makes queryMessagesSync skip the message.
        int kindCode = JsonHelper.optInt(json, kKind, ChatMessageKind.Message.code());
        ChatMessageKind kind = ChatMessageKind.byCode(kindCode);
        if (kind == ChatMessageKind.Unknown) {
            throw new JSONException("Unknown chat message kind code '" + kindCode + "'");
        }
        return kind;
    }

    interface PlayerProvider {
        User get(String playerId);
    }
}
