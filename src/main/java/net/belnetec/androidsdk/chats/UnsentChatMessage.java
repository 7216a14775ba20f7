package net.belnetec.androidsdk.chats;

/**
 * Waiting for send to server chat message
 */
public interface UnsentChatMessage {
    /**
     * Pass this id to Chat.send or deleteUnsent for the same message.
     */
    ChatMessageId getId();
    String getMessage();
}
