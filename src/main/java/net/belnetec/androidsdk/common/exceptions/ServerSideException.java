package net.belnetec.androidsdk.common.exceptions;

/**
 * A request the server (or the network) failed. The status is the HTTP status or the error's
 * code, -1 when there is none.
 */
public class ServerSideException extends Exception {
    private final int _statusCode;
    private final String _reason;

    public ServerSideException(String message, int statusCode) {
        this(message, statusCode, null, null);
    }

    public ServerSideException(String message, int statusCode, String reason, String source) {
        super(message);
        _statusCode = statusCode;
        _reason = reason != null ? reason : "";
    }

    public ServerSideException(String message, Throwable cause) {
        super(message, cause);
        _statusCode = -1;
        _reason = "";
    }

    public int getStatusCode() {
        return _statusCode;
    }

    /**
     * The server's error reason, "" when it gave none.
     */
    public String getReason() {
        return _reason;
    }

    /**
     * A server error or an unavailable network (5xx) may pass, so the request is worth repeating.
     */
    public boolean isTemporary() {
        return _statusCode >= 500;
    }
}
