package net.belnetec.androidsdk.login;

import net.belnetec.androidsdk.common.AsyncTaskListener;

/**
 * Interface for managing user login
 */
public interface LoginManager
{
    /**
     * Initializes LoginManager
     *
     * @param listener
     */
    public void init(LoginListener listener);

    /**
     * Starts login attempt
     */
    public void login();

    /**
     * Starts login attempt by Facebook.
     *
     * @param userAccessToken User Facebook access token
     */
    public void facebookLogin(String userAccessToken);

    /**
     * Same as the single-argument form, but also reports success or failure to the given task
     * listener, which may be null.
     */
    public void facebookLogin(String userAccessToken, AsyncTaskListener listener);

    /**
     * When no user is logged in this only logs a warning.
     */
    public void logout();

    /**
     * @return Is user logged in
     */
    public boolean isLoggedIn();

    /**
     * @return User profile
     */
    public UserProfile getUserProfile();

    /**
     * Start asynchronous avatar downloading
     */
    public void downloadAvatar(AvatarListener listener);

    /**
     * Starts asynchronous avatar thumbnail downloading
     */
    public void downloadAvatarThumbnail(AvatarListener listener);
}
