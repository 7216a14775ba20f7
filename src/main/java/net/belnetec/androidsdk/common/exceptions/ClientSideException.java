package net.belnetec.androidsdk.common.exceptions;

/**
 * A failure on the device's side, unchecked.
 */
public class ClientSideException extends RuntimeException {
    public ClientSideException(String message) {
        super(message);
    }
}
