/*
 * Pairs a message id with its stored text in final fields; ChatImpl builds one for each file read
 * from the unsent store.
 */
package net.belnetec.androidsdk.chats;

public class UnsentChatMessageImpl implements UnsentChatMessage {
    private final ChatMessageId _id;
    private final String _message;

    @Override
    public ChatMessageId getId() {
        return _id;
    }

    @Override
    public String getMessage() {
        return _message;
    }

    public UnsentChatMessageImpl(ChatMessageId id, String message) {
        _id = id;
        _message = message;
    }
}
