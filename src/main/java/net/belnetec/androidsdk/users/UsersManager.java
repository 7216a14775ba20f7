/*
 * Reads users from a shared UsersCache and fetches them from the server, passing each parsed user
 * through the cache so that callers get the one cached instance for its id. queryUsers chooses
 * between a single-player GET and a search GET for several ids. Both requests report to the
 * caller's listener through a proxy that carries a QueryLogger. getUser and getUserOrStub only
 * read the cache and never make a request.
 */
package net.belnetec.androidsdk.users;

import android.text.TextUtils;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.accounts.impl.AccountImpl;
import net.belnetec.androidsdk.common.AsyncRequest;
import net.belnetec.androidsdk.common.AsyncRequestArray;
import net.belnetec.androidsdk.common.AsyncTaskWithResultListener;
import net.belnetec.androidsdk.common.AsyncTaskWithResultListenerProxy;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.QueryLogger;
import net.belnetec.androidsdk.common.exceptions.ClientSideException;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersManager
{
    /**
     * The cache is held by reference, so users added through this manager are seen by every other
     * holder of the same UsersCache.
     */
    public UsersManager(UsersCache cache)
    {
        _cache = cache;
    }

    /**
     * Null when the user is not cached.
     */
    public User getUser(String id)
    {
        return _cache.getUser(id);
    }

    /**
     * The cached user, or a stub holding only the id (not cached).
     */
    public User getUserOrStub(String id)
    {
        User user = _cache.getUser(id);
        // The stub has epoch dates and null text fields and is built anew on each call. It is
        // never put in the cache, so a later fetch of that id updates the cached instance but not
        // stubs handed out earlier.
        return user != null ? user : new UserImpl(id, null, new Date(0), null, new Date(0), null);
    }

    /**
     * Fetches the users on behalf of the account and caches them. One id is asked from the player
     * URL, several from the search URL with "ids" as a comma-separated query parameter. Runs on the
     * calling thread's Looper.
     */
    public void queryUsers(String[] ids, UUID accountId, AsyncTaskWithResultListener<List<User>> l)
    {
        // The logger's id is passed to the request as well, so the request and the listener proxy
        // share one query identity.
        QueryLogger logger = new QueryLogger("Query users %s", Arrays.toString(ids));
        final AsyncTaskWithResultListenerProxy<List<User>> listener = new AsyncTaskWithResultListenerProxy<List<User>>(l, logger);
        AccountImpl account = SdkInternal.getAccount(accountId);

        // Exactly one id uses the per-player URL. Any other length, including zero, takes the
        // search branch.
        if(ids.length == 1) {
            new AsyncRequest<User>(account, logger.getId()) {
                @Override
                protected User parseJson(JSONObject json) throws JSONException, ParseException, ClientSideException {
                    // addUser returns the already cached instance when the id is known, with its
                    // fields overwritten from this response. Earlier holders of that instance
                    // therefore see the new nick and avatar.
                    return _cache.addUser(new UserImpl(json));
                }

                @Override
                protected void onSuccess(User user) {
                    // Wrapping the single user in a one-element list lets both branches deliver
                    // the same List<User> type to the listener.
                    listener.onTaskSucceeded(Collections.singletonList(user));
                }

                @Override
                protected void onFailure(Exception ex) {
                    listener.onTaskFailed(ex);
                }
            }.startGet(ClientConfig.getQueryUserUrl(ids[0]));
        } else {
            new AsyncRequestArray<User>(account, logger.getId()) {
                @Override
                protected User parseJson(JSONObject json) throws JSONException, ParseException, ClientSideException {
                    // As in the single-id branch, a parsed user is swapped for its cached
                    // instance.
                    return _cache.addUser(new UserImpl(json));
                }

                @Override
                protected void onSuccess(List<User> users) {
                    listener.onTaskSucceeded(users);
                }

                @Override
                protected void onFailure(Exception ex) {
                    listener.onTaskFailed(ex);
                }
            }.startGet(ClientConfig.getQueryUsersUrl(), Collections.singletonList(new BasicNameValuePair("ids", TextUtils.join(",", ids))));
        }
    }

    private final UsersCache _cache;
}
