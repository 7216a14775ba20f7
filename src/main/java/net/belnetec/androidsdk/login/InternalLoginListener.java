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
     * Called when error during connecting to user ID url is occured
     */
    void onErrorOccured(String errorMessage);

    /**
     * Called when user cancelled login
     */
    void onLoginCancelled();
}
