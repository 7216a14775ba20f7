package net.belnetec.androidsdk.chats;

import java.util.UUID;

/**
 * Message id as the server and the unsent store's file names carry it.
 */
public final class ChatMessageId {
    private final String _id;

    public ChatMessageId(String id) {
        _id = id;
    }

    public static ChatMessageId Random() {
        return new ChatMessageId(UUID.randomUUID().toString());
    }

    @Override
    public String toString() {
        return _id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChatMessageId && _id.equals(((ChatMessageId) o)._id);
    }

    @Override
    public int hashCode() {
        return _id.hashCode();
    }
}
