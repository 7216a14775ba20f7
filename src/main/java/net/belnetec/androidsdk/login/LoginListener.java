package net.belnetec.androidsdk.login;

/**
 * Information about login result events
 */
public interface LoginListener
{
    /** Called when user is successfully logged in */
    public void onLoginSucceeded(UserProfile userProfile);

    /** Called when user login failed (because error or cancelled by user) */
    public void onLoginFailed(String errorMessage);

    /** Called when user logged out */
    public void onLogout();
}
