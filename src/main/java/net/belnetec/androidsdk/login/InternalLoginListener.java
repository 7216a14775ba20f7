package net.belnetec.androidsdk.login;

/**
 * Implemented by LoginWebActivity. Each callback ends the web login flow.
 */
public interface InternalLoginListener
{
    /**
     * Called from LoginWebViewClient when it receives user token
     */
    void onTokenReceived(String token);

    /**
     * Called when an error occurs while connecting to the user ID url
     */
    void onErrorOccured(String errorMessage);

    /**
     * Called when user cancelled login
     */
    void onLoginCancelled();
}
