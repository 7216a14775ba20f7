/*
 * Public contract of one chat: property getters, asynchronous queries for chat info, message pages
 * and locally kept unsent messages, two forms of send and removal of an unsent message. The first
 * send creates the message id; the second resends under an id the caller already holds.
 */
package net.belnetec.androidsdk.chats;

import java.util.Collection;
import java.util.Date;

import net.belnetec.androidsdk.common.AsyncTaskWithResultListener;

public interface Chat {
    String getId();
    String getSubject();
    Date getCreationDate();
    Date getModificationDate();
    int getOnlineUsersCount();
    boolean isPrivate();

    void queryInfo(AsyncTaskWithResultListener<ChatInfo> listener);
    void queryMessages(boolean forward, int limit, ChatMessageId since, ChatMessageId till, AsyncTaskWithResultListener<Collection<ChatMessage>> listener);
    void queryUnsent(AsyncTaskWithResultListener<Collection<UnsentChatMessage>> listener);

    /**
     * Returns the id the message is sent under, which can later be passed to the resend overload
     * or to deleteUnsent.
     */
    ChatMessageId send(String text, SendMessageListener listener);
    void send(String text, ChatMessageId msgId, SendMessageListener listener);
    void deleteUnsent(ChatMessageId msgId);
    /**
     * Releases the chat: queries and sends still running deliver no callback.
     */
    void dispose();
}
