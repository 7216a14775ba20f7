package net.belnetec.androidsdk.common.exceptions;

/**
 * A request was prepared before an API key was set.
 */
public class ApiKeyNotFoundException extends RuntimeException {
    public ApiKeyNotFoundException() {
        super("API key not set");
    }
}
