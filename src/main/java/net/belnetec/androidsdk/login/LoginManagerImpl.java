/*
 * Holds the logged-in user's profile and drives three login routes: auto login at init, web login
 * through LoginWebActivity, and Facebook token exchange. The web route reports back through
 * onLoginSucceded, onLoginFailed and onLoginCancelled. Each route ends in requestUserProfile on a
 * worker thread. That method stores the profile, records the user id and caches the profile JSON
 * in shared preferences, and it falls back to that cache when the server fails. Callbacks are
 * posted to a Handler made on the calling thread, and each success resends cached leaderboard
 * scores. A non-null profile is what counts as logged in.
 */
package net.belnetec.androidsdk.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.IOException;

import net.belnetec.androidsdk.SdkMain;
import net.belnetec.androidsdk.common.AsyncTaskListener;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.common.HttpHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.exceptions.ClientSideException;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;
import net.belnetec.androidsdk.leaderboards.LeaderboardScoreCache;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginManagerImpl implements LoginManager
{
    /**
     * Shared-preferences key for the cached profile JSON. It is also removed on logout and when
     * the cached text cannot be parsed.
     */
    private static final String ProfileKey = "Profile";

    private LoginListener mLoginListener;
    /**
     * Written by requestUserProfile on worker threads and read on the calling thread; isLoggedIn
     * is simply a null check on it.
     */
    private UserProfileImpl mUserProfile;
    private AvatarDownloader mAvatarDownloader;
    /**
     * Set by dispose; the worker threads check it before posting any success callback.
     */
    private boolean mDisposed = false;
    /**
     * Blocks overlapping login and facebookLogin attempts until the route reports success, failure
     * or cancellation. Auto login never sets or clears it.
     */
    private boolean mLoginInProgress = false;

    public LoginManagerImpl()
    {
        // The downloader constructor creates the avatar directory, so CurrentContextStorage must
        // already hold an app context.
        mAvatarDownloader = new AvatarDownloader();
    }

    @Override
    public void init(LoginListener listener)
    {
        if (listener == null)
            throw new IllegalArgumentException("Listener can't be null");

        // The listener is stored before auto login starts because the worker posts its success to
        // it.
        mLoginListener = listener;

        // Try to log user in
        tryAutoLogin();
    }

    public void dispose()
    {
        // Clearing the listener makes callbacks that are already posted skip it. Clearing the
        // profile makes isLoggedIn return false.
        mAvatarDownloader.dispose();

        mLoginListener = null;
        mUserProfile = null;

        mDisposed = true;
    }

    @Override
    public void login()
    {
        if (isLoggedIn())
        {
            Log.w("User already logged in!");
            return;
        }

        if(this.mLoginInProgress)
        {
            Log.w("Login already in progress!");
            return;
        }

        // Set before the activity starts. LoginWebActivity clears it later through
        // onLoginSucceded, onLoginFailed or onLoginCancelled.
        mLoginInProgress = true;

        Intent intent = new Intent(CurrentContextStorage.getActivity(), LoginWebActivity.class);
        CurrentContextStorage.getActivity().startActivity(intent);
    }

    @Override
    public void facebookLogin(String userAccessToken)
    {
        // With a null task listener, only mLoginListener hears the result.
        this.facebookLogin(userAccessToken, null);
    }

    @Override
    public void facebookLogin(final String userAccessToken, final AsyncTaskListener listener)
    {
        // Both early exits report to the task listener at once on the calling thread and leave
        // mLoginListener untouched.
        if (isLoggedIn())
        {
            Log.w("User already logged in!");

            if(listener != null)
            {
                listener.onTaskFailed("User already logged in!");
            }

            return;
        }

        if(this.mLoginInProgress)
        {
            Log.w("Login already in progress!");

            if(listener != null)
            {
                listener.onTaskFailed("Login already in progress!");
            }

            return;
        }

        this.mLoginInProgress = true;

        // Prepare ui notifier
        final Handler handler = new Handler();

        // Start thread
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    // Exchanges the Facebook access token for an SDK token, which parseToken
                    // stores. An error field or a missing token in the reply throws.
                    swapFacebookTokenForToken(userAccessToken);
                }
                catch (final Exception ex)
                {
                    Log.e("Facebook login failed", ex);

                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            if (mLoginListener != null)
                            {
                                mLoginListener.onLoginFailed("Facebook login failed: " + ex.getLocalizedMessage());
                            }
                            // The flag is cleared inside the posted runnable, so a new attempt
                            // stays blocked until the failure has been delivered.
                            LoginManagerImpl.this.mLoginInProgress = false;

                            if(listener != null)
                            {
                                listener.onTaskFailed("Facebook login failed: " + ex.getLocalizedMessage());
                            }
                        }
                    });

                    return;
                }

                try {
                    // This can still succeed from the cached profile even when the server request
                    // fails.
                    requestUserProfile();
                }
                catch (final Exception ex)
                {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            if (mLoginListener != null) {
                                mLoginListener.onLoginFailed("Can't get user profile: " + ex.getLocalizedMessage());
                            }
                            LoginManagerImpl.this.mLoginInProgress = false;
                            if (listener != null) {
                                listener.onTaskFailed("Can't get user profile: " + ex.getLocalizedMessage());
                            }
                        }
                    });

                    return;
                }

                Log.d("Facebook login succeded");

                // The success post happens only while the manager is not disposed.
                if (!mDisposed)
                {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            if (mLoginListener != null)
                            {
                                mLoginListener.onLoginSucceeded(mUserProfile);
                            }

                            // Resend queued score
                            LeaderboardScoreCache.getInstance().sendCachedScoreAsync();

                            // Cleared only after the listeners run, so a login started from
                            // onLoginSucceeded is rejected as already in progress.
                            LoginManagerImpl.this.mLoginInProgress = false;

                            if (listener != null)
                            {
                                listener.onTaskSucceeded();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void logout()
    {
        // Logging out when no one is logged in only logs a warning; onLogout is not called.
        if (!isLoggedIn())
        {
            Log.w("User not logged in!");
            return;
        }

        // Log user out; the cached profile goes too, so no later login can restore it
        mUserProfile = null;
        ClientConfig.getSharedPrefs(CurrentContextStorage.getAppContext()).edit().remove(ProfileKey).commit();

        // Clear web view cookies
        CookieManager cm = CookieManager.getInstance();
        // Removes every WebView cookie, not only the ones from the login pages.
        cm.removeAllCookie();

        // Sync web view cookies
        CookieSyncManager.getInstance().sync();

        // Remove token from shared preferences
        ClientConfig.removeUserKey(CurrentContextStorage.getAppContext());

        // Clear storage cache
		SdkMain.getStorageManager().clearCache();

        // The listener is told only after the token, cookies and storage cache are all cleared.
        if (mLoginListener != null)
            mLoginListener.onLogout();
    }

    @Override
    public UserProfile getUserProfile()
    {
        return mUserProfile;
    }

    @Override
    public boolean isLoggedIn()
    {
        return mUserProfile != null;
    }

    @Override
    public void downloadAvatar(AvatarListener listener)
    {
        // Fails at once on the caller's thread when no one is logged in, so the listener must be
        // non-null here.
        if (!isLoggedIn())
            listener.onDownloadFailed("Please login first!");
        else
            mAvatarDownloader.downloadAvatar(mUserProfile, listener);
    }

    @Override
    public void downloadAvatarThumbnail(AvatarListener listener)
    {
        if (!isLoggedIn())
            listener.onDownloadFailed("Please login first!");
        else
            mAvatarDownloader.downloadAvatarThumbnail(mUserProfile, listener);
    }

    /** Called by LoginWebActivity when user logged in */
    public void onLoginSucceded(String token)
    {
        // Save token to shared preferences
        ClientConfig.setUserKey(token, CurrentContextStorage.getAppContext());

        // Prepare ui notifier
        final Handler handler = new Handler();

        // Start thread
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    // Sends the token saved just above in the user header.
                    requestUserProfile();
                }
                catch (Exception ex)
                {
                    Log.e("Can't get user profile", ex);
                    // On failure, the flag is cleared directly from the worker thread and no
                    // listener callback is made.
                    mLoginInProgress = false;
                    return;
                }

                Log.d("Login succeded");

                if (!mDisposed)
                {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            if (mLoginListener != null) {
                                mLoginListener.onLoginSucceeded(mUserProfile);
                            }

                            // Resend queued score
                            LeaderboardScoreCache.getInstance().sendCachedScoreAsync();

                            // Cleared on the Handler's thread after the success callback and the
                            // score resend.
                            mLoginInProgress = false;
                        }
                    });
                }
            }
        }).start();
    }

    /** Called by LoginWebActivity if login fails */
    public void onLoginFailed(String errorMessage)
    {
        // Forwards the activity's message unchanged.
        if (mLoginListener != null) {
            mLoginListener.onLoginFailed(errorMessage);
        }

        mLoginInProgress = false;
    }

    /** Called by LoginWebActivity when user cancels login */
    public void onLoginCancelled()
    {
        // Cancellation only re-enables login, because LoginListener has no cancel callback.
        mLoginInProgress = false;
    }

    // Checks with web service that player is already logged in and gets user profile
    private void tryAutoLogin()
    {
        // Created on the thread that called init, which is where the success callback is
        // delivered.
        final Handler handler = new Handler();

        new Thread(new Runnable()
        {
            public void run()
            {
                // Read cookies from webview into cookie manager
                CookieSyncManager.createInstance(CurrentContextStorage.getAppContext());
                // CookieSyncManager.getInstance throws until createInstance has run. That includes
                // the calls in logout and LoginWebViewClient.
                CookieSyncManager.getInstance().sync();

                // Load stored token
                ClientConfig.loadUserKey(CurrentContextStorage.getAppContext());

                // A server token query happens only when no token is stored; a stored token goes
                // straight to the profile request.
                if(ClientConfig.getUserKey() == null)
                {
                    // There is no token in local storage. Try to query it from server.
                    try
                    {
                        queryToken();
                    }
                    catch (final Exception ex)
                    {
                        // This failure is only logged, so the listener hears nothing and the user
                        // stays logged out.
                        Log.w("Auto login failed", ex);
                        return;
                    }
                }

                try
                {
                    // A stale stored token can still end in a login here if the server fails and a
                    // cached profile exists.
                    requestUserProfile();
                }
                catch (Exception ex)
                {
                    Log.e("Can't get user profile", ex);
                    return;
                }

                Log.d("Auto login succeded");

                // The listener is checked again inside the runnable because dispose can clear it
                // before the runnable runs.
                if (!mDisposed && mLoginListener != null)
                {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            if (mLoginListener != null) {
                                mLoginListener.onLoginSucceeded(mUserProfile);
                            }

                            // Resend queued score
                            LeaderboardScoreCache.getInstance().sendCachedScoreAsync();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The reply must be a JSON object, and an error key is checked before the token key. For
     * example, a reply with error "x" and a token throws "Auto login failed: x", even on the
     * Facebook route.
     */
    private void parseToken(String result) throws JSONException
    {
        JSONObject json = new JSONObject(result);

        if (json.has("error")) {
            throw new ClientSideException("Auto login failed: " + json.getString("error"));
        }

        if (!json.has("token")) {
            throw new ClientSideException("Token not found! Unexpected result: " + result);
        }

        // Persists the token through ClientConfig, so the next profile request and the next start
        // send it.
        ClientConfig.setUserKey(json.getString("token"), CurrentContextStorage.getAppContext());
    }

    /** Ask Web Service for user token (and store it) */
    private void queryToken() throws ClientProtocolException, IOException, ServerSideException, JSONException
    {
        // The reply goes straight to parseToken, so queryToken succeeds only if a token was
        // stored.
        String result = HttpHelper.httpGet(ClientConfig.getTokenUrl(), true);
        parseToken(result);
    }

    private void requestUserProfile() throws Exception
    {
        HttpGet request = new HttpGet(ClientConfig.getUserProfileUrl());
        // The header is read once, so every retry below sends the same token.
        request.setHeader(ClientConfig.getUserHeader(), ClientConfig.getUserKey());

        // Send request
        JSONObject json = null;

        Exception ex = null;

        // Try to get complete profile
        int retryCount = 30;
        // Retries up to 30 times about a second apart while the state is incomplete, about 30
        // seconds at worst. If all 30 replies are incomplete, the loop ends with the last one,
        // which the code below then uses.
        for (int i = 0; i < retryCount; i++)
        {
            try
            {
                String result = HttpHelper.sendRequest(request, false);
                json = new JSONObject(result);
                String userState = json.optString("state");

                // optString returns an empty string when state is absent, so a reply without it
                // counts as complete.
                if (userState.equals("incomplete"))
                {
                    Log.d("Player profile incomplete. Will try again...");
                    Thread.sleep(1000);
                }
                else
                {
                    break;
                }
            }
            catch (Exception exx)
            {
                // A request, JSON or interrupted-sleep error stops the retries at once and leads
                // to the cache fallback.
                ex = exx;
                break;
            }
        }

        if (ex == null)
        {
            try
            {
                // A failure to build the profile joins the same fallback as a request failure.
                mUserProfile = new UserProfileImpl(json);
                ClientConfig.setUserId(mUserProfile.getUserId());
                saveProfileToCache();
                return;
            }
            catch (Exception exx)
            {
                ex = exx;
            }
        }

        Log.e("Error getting profile from server", ex);

        // Try to get profile from cache
        mUserProfile = getProfileFromCache();

        // A cached profile lets the call succeed despite the server error, so every route still
        // reports a login.
        if(mUserProfile == null)
        {
            Log.w("Can't restore profile from cache");

            // Throw original exception
            throw ex;
        }
        else
        {
            // The user id is set from the cached profile, just as it is on the server path.
            ClientConfig.setUserId(mUserProfile.getUserId());
        }
    }

    private void saveProfileToCache()
    {
        String profileString;
        try
        {
            // If serialisation fails, caching is skipped and the in-memory profile stays set.
            profileString = mUserProfile.toJson();
        }
        catch (JSONException ex)
        {
            Log.e("Can't save profile to cache", ex);
            return;
        }

        SharedPreferences settings = ClientConfig.getSharedPrefs(CurrentContextStorage.getAppContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(ProfileKey, profileString);

        // commit writes synchronously; here it runs on the worker thread that called
        // requestUserProfile.
        editor.commit();
    }

    private UserProfileImpl getProfileFromCache()
    {
        SharedPreferences settings = ClientConfig.getSharedPrefs(CurrentContextStorage.getAppContext());
        // A null result means nothing was cached, for example after logout.
        String profileString = settings.getString(ProfileKey, null);
        if (profileString == null)
            return null;

        UserProfileImpl profile;
        try
        {
            JSONObject profileJson = new JSONObject(profileString);
            profile = new UserProfileImpl(profileJson);
        }
        catch (JSONException ex)
        {
            Log.e("Can't parse profile: " + profileString, ex);

            // Delete incorrect profile from cache to avoid exception on next start
            SharedPreferences.Editor editor = settings.edit();
            editor.remove(ProfileKey);
            editor.commit();

            return null;
        }

        Log.d("Player profile restored from cache: " + profile.toString());

        return profile;
    }

    // Make request for Facebook login
    private void swapFacebookTokenForToken(String userAccessToken) throws ClientProtocolException, IOException, ServerSideException, JSONException
    {
        // The reply is parsed the same way as the queryToken reply, so it must be a JSON object
        // with a token key.
        String result = HttpHelper.httpGet(ClientConfig.getFacebookLoginUrl(userAccessToken), false);
        parseToken(result);
    }
}
