/*
 * Maps the server's integer message-kind codes to enum values. byCode scans every value and
 * returns Unknown for a code that matches none; for example, byCode(5) gives Unknown.
 */
package net.belnetec.androidsdk.chats;

public enum ChatMessageKind {
    Unknown(-1),
    Message(0);

    private final int _code;

    ChatMessageKind(int code) {
        _code = code;
    }

    public int code() {
        return _code;
    }

    public static ChatMessageKind byCode(int code) {
        for (ChatMessageKind kind : values()) {
            if (kind._code == code)
                return kind;
        }
        return Unknown;
    }
}
