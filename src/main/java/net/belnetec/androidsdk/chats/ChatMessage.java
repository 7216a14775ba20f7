/*
 * Read-only view of one chat message: its id, text, kind, author and timestamp.
 */
package net.belnetec.androidsdk.chats;

import java.util.Date;

import net.belnetec.androidsdk.users.User;

/**
 * Chat message in {@link Chat}.
 */
public interface ChatMessage {
    ChatMessageId getId();
    String getMessage();
    ChatMessageKind getKind();
    User getPlayer();
    Date getTimestamp();
}
