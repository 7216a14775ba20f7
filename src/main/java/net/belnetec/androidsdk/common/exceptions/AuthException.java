package net.belnetec.androidsdk.common.exceptions;

/**
 * The server refused the request's auth token or device credentials.
 */
public class AuthException extends ServerSideException {
    public AuthException(String message, int statusCode, String reason, String source) {
        super(message, statusCode, reason, source);
    }
}
