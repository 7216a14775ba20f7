/*
 * Keeps the main account and a storage of known accounts, and talks to the account server to
 * authenticate, link credentials, update metadata and refresh an account. The constructor restores
 * the main account from the id saved in shared preferences, or builds a placeholder when none is
 * found. Network work runs on RequestExecutor or AsyncRequest, and most results are posted back to
 * the main looper through a Handler, where they are dropped once dispose has been called. Server
 * JSON becomes users through a UserProvider that registers them in the shared UsersCache, and each
 * updated account is written back into storage and saved. Changing the main account stores its id
 * and notifies the registered listeners.
 */
package net.belnetec.androidsdk.accounts.impl;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.accounts.Account;
import net.belnetec.androidsdk.accounts.AccountManager;
import net.belnetec.androidsdk.accounts.LinkAccountTaskResult;
import net.belnetec.androidsdk.accounts.MainAccountChangedListener;
import net.belnetec.androidsdk.common.AsyncRequest;
import net.belnetec.androidsdk.common.AsyncTaskListener;
import net.belnetec.androidsdk.common.AsyncTaskListenerProxy;
import net.belnetec.androidsdk.common.AsyncTaskWithResultListener;
import net.belnetec.androidsdk.common.AsyncTaskWithResultListenerProxy;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.common.EqualsHelper;
import net.belnetec.androidsdk.common.HttpHelper;
import net.belnetec.androidsdk.common.JsonHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.LogLevel;
import net.belnetec.androidsdk.common.QueryLogger;
import net.belnetec.androidsdk.common.RequestExecutor;
import net.belnetec.androidsdk.common.exceptions.ClientSideException;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;
import net.belnetec.androidsdk.users.User;
import net.belnetec.androidsdk.users.UserImpl;
import net.belnetec.androidsdk.users.UserProvider;
import net.belnetec.androidsdk.users.UsersCache;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountManagerImpl implements AccountManager
{
    public AccountManagerImpl(Context context, Credentials currentDeviceCredentials, final UsersCache usersCache)
    {
        _context = context;
        _deviceCredentials = currentDeviceCredentials;
        // Turns server JSON into a User by handing a new UserImpl to the shared cache and using
        // what the cache returns; null JSON gives a null user.
        _userProvider = new UserProvider()
        {
            @Override
            public User getUser(JSONObject json) throws JSONException
            {
                User user = null;
                if(json != null) {
                    user = usersCache.addUser(new UserImpl(json));
                }
                return user;
            }
        };
        _accounts = new AccountStorage(context, _userProvider);
        // The id saved by an earlier onMainAccountChanged selects the main account from storage;
        // when no account is found, the placeholder below takes its place.
        _mainAccount = _accounts.get(loadMainAccountId());
        if(_mainAccount == null){
            // Create temporary main account
            _mainAccount = new AccountImpl(new UserImpl(null, null, new Date(0), null, new Date(0), null));
        }
        // Device credentials are attached whether the account was restored or is the placeholder,
        // so authenticate can sign in with them.
        _mainAccount.setCredentials(currentDeviceCredentials);
        // The full account text is built only at verbose level; otherwise just the id is logged.
        Log.fv("Current account: %s", Log.checkLogLevel(LogLevel.Verbose) ? _mainAccount.toString() : _mainAccount.getId());
    }

    @Override
    public boolean isAuthenticated(){
        // True once the main account carries an id, which obtainAuthTokenCore demands of every
        // token reply.
        return _mainAccount.getId() != null;
    }

    @Override
    public Account getMainAccount(){
        return _mainAccount;
    }

    @Override
    public Account getAccount(UUID accountId) {
        return getAccountInternal(accountId);
    }

    @Override
    public void linkDeviceToAccount(UUID accountId, final AsyncTaskWithResultListener<LinkAccountTaskResult> listener)
    {
        final AccountImpl account = SdkInternal.getAccount(accountId);
        linkToAccount(
                account,
                _deviceCredentials,
                "device",
                new AsyncTaskWithResultListener<LinkAccountTaskResult>() {
                    @Override
                    public void onTaskSucceeded(LinkAccountTaskResult result) {
                        // Runs on the main looper, since linkToAccount posts results there. The
                        // main account switches to the stored account the server returned, which
                        // may differ from the one passed in; it gets the device credentials, its
                        // id is saved and listeners are told before the caller's listener runs.
                        _mainAccount = _accounts.get(result.getAccount().getId());
                        _mainAccount.setCredentials(_deviceCredentials);
                        onMainAccountChanged(_mainAccount);
                        listener.onTaskSucceeded(result);
                    }

                    @Override
                    public void onTaskFailed(String errorMessage) {
                        listener.onTaskFailed(errorMessage);
                    }
                }
        );
    }

    @Override
    public void linkFacebookToAccount(UUID accountId, String userAccessToken, AsyncTaskWithResultListener<LinkAccountTaskResult> listener)
    {
        AccountImpl account = SdkInternal.getAccount(accountId);
        Credentials credentials = new FacebookCredentials(userAccessToken);
        // The caller's listener is passed straight through, so a Facebook link leaves the main
        // account unchanged.
        linkToAccount(account, credentials, "facebook", listener);
    }

    @Override
    public void linkGooglePlayGamesToAccount(UUID accountId, final String accessToken, final String idToken, final AsyncTaskWithResultListener<LinkAccountTaskResult> listener)
    {
        final AccountImpl account = SdkInternal.getAccount(accountId);
        Credentials credentials = new GooglePlusCredentials(accessToken, idToken);
        // Two links are made: Google Plus credentials first and, only on success, Google Play
        // Games credentials with no listener; the caller gets the first result at once, without
        // waiting for the second link.
        linkToAccount(account, credentials, "google plus", new AsyncTaskWithResultListener<LinkAccountTaskResult>() {
            @Override
            public void onTaskSucceeded(LinkAccountTaskResult result) {
                Credentials credentials = new GooglePlayGamesCredentials(accessToken);
                linkToAccount(account, credentials, "google play games", null);
                listener.onTaskSucceeded(result);
            }

            @Override
            public void onTaskFailed(String errorMessage) {
                listener.onTaskFailed(errorMessage);
            }
        });
    }

    @Override
    public void updateAccountMetadata(UUID accountId, String metadata, AsyncTaskWithResultListener<Account> l)
    {
        QueryLogger logger = new QueryLogger("Update metadata for account " + accountId);
        final AsyncTaskWithResultListenerProxy<Account> listener = new AsyncTaskWithResultListenerProxy<Account>(l, logger);

        final AccountImpl account = SdkInternal.getAccount(accountId);
        JSONObject params = new JSONObject();
        // Putting a String under a fixed key is not expected to fail, so a JSONException is
        // treated as a programming error.
        try {
            params.put("metadata", metadata);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }

        new AsyncRequest<Account>(account, logger.getId()) {
            @Override
            protected Account parseJson(JSONObject json) throws JSONException, ParseException, ClientSideException {
                // The account is locked while its fields change, the same lock obtainAuthToken
                // holds, so a token check never sees a half-updated account.
                synchronized (account) {
                    User user = _userProvider.getUser(json);
                    account.update(json, user, false);
                }
                // Storage may return a different instance than the one updated; that returned
                // instance is saved and handed to the listener.
                AccountImpl u = _accounts.update(account);
                u.save();
                return u;
            }

            @Override
            protected void onSuccess(Account result) {
                listener.onTaskSucceeded(result);
            }

            @Override
            protected void onFailure(Exception ex) {
                listener.onTaskFailed(ex);
            }
        }.startPath(ClientConfig.getAccountUrl(), params);
    }

    @Override
    public void refreshAccount(UUID accountId, AsyncTaskWithResultListener<Account> l)
    {
        QueryLogger logger = new QueryLogger("Update account " + accountId);
        final AsyncTaskWithResultListenerProxy<Account> listener = new AsyncTaskWithResultListenerProxy<Account>(l, logger);

        final AccountImpl account = SdkInternal.getAccount(accountId);

        // Same reply handling as updateAccountMetadata, but the account URL is fetched with
        // startGet and no request parameters.
        new AsyncRequest<Account>(account, logger.getId()) {
            @Override
            protected Account parseJson(JSONObject json) throws JSONException, ParseException, ClientSideException {
                synchronized (account) {
                    User user = _userProvider.getUser(json);
                    account.update(json, user, false);
                }
                AccountImpl u = _accounts.update(account);
                u.save();
                return u;
            }

            @Override
            protected void onSuccess(Account result) {
                listener.onTaskSucceeded(result);
            }

            @Override
            protected void onFailure(Exception ex) {
                listener.onTaskFailed(ex);
            }
        }.startGet(ClientConfig.getAccountUrl());
    }

    public void addMainAccountChangedListener(MainAccountChangedListener listener)
    {
        // Null is ignored; duplicates are kept, so a listener added twice is notified twice per
        // change.
        if(listener != null){
            synchronized (_mainAccountChangedListeners) {
                _mainAccountChangedListeners.add(listener);
            }
        }
    }

    public void removeMainAccountChangedListener(MainAccountChangedListener listener)
    {
        if(listener != null){
            synchronized (_mainAccountChangedListeners) {
                // ArrayList.remove drops only the first matching entry, so a listener added twice
                // stays registered once.
                _mainAccountChangedListeners.remove(listener);
            }
        }
    }

    /**
     * Signs in the main account with obtainAuthToken on a worker thread, then reports on the main
     * looper; the callback is skipped if dispose has been called by then.
     */
    public void authenticate(AsyncTaskListener l)
    {
        final QueryLogger logger = new QueryLogger("Authentication");
        final AsyncTaskListenerProxy listener = new AsyncTaskListenerProxy(l, logger);

        // Bound to the main looper, so the listener is called on the UI thread rather than the
        // worker.
        final Handler handler = new Handler(_context.getMainLooper());
        RequestExecutor.instance().execute(new Runnable() {
            @Override
            public void run() {
                try{
                    // obtainAuthToken does blocking network calls, which is why it runs on
                    // RequestExecutor and not on the caller's thread.
                    obtainAuthToken(_mainAccount);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(!_disposed)
                                listener.onTaskSucceeded();
                        }
                    });
                }
                catch (final Exception e)
                {
                    logger.failure(e);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(!_disposed)
                                listener.onTaskFailed(e);
                        }
                    });
                }
            }
        });
    }

    private void linkToAccount(final AccountImpl account, final Credentials credentials, final String credentialsName, AsyncTaskWithResultListener<LinkAccountTaskResult> l)
    {
        // A null account is logged as a null id; linkToAccountSync then reports it to the listener
        // as a failure.
        final QueryLogger logger = new QueryLogger("Link " + credentialsName + " to account %s", account != null ? account.getId() : null);
        final AsyncTaskWithResultListenerProxy<LinkAccountTaskResult> listener = new AsyncTaskWithResultListenerProxy<LinkAccountTaskResult>(l, logger);
        final Handler handler = new Handler(_context.getMainLooper());
        RequestExecutor.instance().execute(new Runnable() {
            @Override
            public void run() {
                // linkToAccountSync calls its listener on the worker thread; each result is posted
                // to the main looper and dropped after dispose.
                linkToAccountSync(logger.getId(), account, credentials, new AsyncTaskWithResultListener<LinkAccountTaskResult>() {
                    @Override
                    public void onTaskSucceeded(final LinkAccountTaskResult result) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!_disposed)
                                    listener.onTaskSucceeded(result);
                            }
                        });
                    }

                    @Override
                    public void onTaskFailed(final String errorMessage) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!_disposed)
                                    listener.onTaskFailed(errorMessage);
                            }
                        });
                    }
                });
            }
        });
    }

    private void linkToAccountSync(int rqId, AccountImpl account, Credentials credentials, AsyncTaskWithResultListener<LinkAccountTaskResult> listener)
    {
        // Thrown, not reported, unlike every failure inside the try block below, which reaches the
        // listener through onTaskFailed.
        if(credentials == null)
            throw new AssertionError("credentials is null");

        try
        {
            if(account == null)
                throw new IllegalArgumentException("Unknown account");

            // Credentials are obtained first, then written into the body of the link request,
            // which is sent on behalf of the given account.
            credentials.obtainCredentials();

            JSONObject params = new JSONObject();
            credentials.setupCredentialsInRequestParams(params);
            HttpUriRequest request = HttpHelper.requestPost(ClientConfig.getAccountLinkUrl(), params);
            HttpHelper.Response httpResponse = HttpHelper.sendRequestExt(rqId, request, account);

            JSONObject json = new JSONObject(httpResponse.Data);

            // current_profile is required: if missing, getJSONObject throws and the link is
            // reported as failed. linked_profile is optional.
            JSONObject newAccountJson = json.getJSONObject("current_profile");
            synchronized (account) {
                account.update(newAccountJson, _userProvider.getUser(newAccountJson), false);
            }
            AccountImpl newAccount = _accounts.update(account);
            newAccount.save();

            AccountImpl oldAccount = null;
            JSONObject oldAccountJson = JsonHelper.optJsonObject(json, "linked_profile", null);
            if(oldAccountJson != null) {
                // The second profile becomes a stored account carrying the credentials just
                // linked; the result holds null for it when the reply has none.
                oldAccount = _accounts.update(new AccountImpl(oldAccountJson, _userProvider.getUser(oldAccountJson)));
                oldAccount.setCredentials(credentials);
                oldAccount.save();
            }

            listener.onTaskSucceeded(new LinkAccountTaskResult(newAccount, oldAccount));
        }
        catch (Exception e)
        {
            // Network, server and JSON errors all end here and reach the listener only as the
            // exception's localized message.
            Log.fe("Link to account failed: %s", e.getLocalizedMessage());
            listener.onTaskFailed(e.getLocalizedMessage());
        }
    }

    public AccountImpl getMainAccountInternal(){
        return _mainAccount;
    }

    public AccountImpl getAccountInternal(UUID accountId)
    {
        AccountImpl result;
        // The main account is matched first, so its live instance is returned even if storage
        // holds another object for the same id.
        if(EqualsHelper.equals(accountId, _mainAccount.getId())){
            result = _mainAccount;
        }else{
            result = _accounts.get(accountId);
            if(result == null){
                // A missing account is only logged; callers receive null.
                Log.fe("Account %s not found", accountId);
            }
        }
        return result;
    }

    /**
     * Return auth token for specified account.
     * This method must be called from non-ui thread.
     */
    public String obtainAuthToken(AccountImpl account) throws ServerSideException, IOException
    {
        // Null is a programming error, thrown outside the declared exception types.
        if(account == null)
            throw new AssertionError("account is null");
        try {
            // Locking the account makes concurrent callers share one token request: a second
            // caller waits, then finds the token already set and skips the request.
            synchronized (account) {
                if(account.getAuthToken() == null) {
                    // Example: stored credentials get HTTP 400, so the core returns false; they
                    // are invalidated and one more attempt runs with firstCall false, where a
                    // second 400 is thrown instead of retried.
                    if (!obtainAuthTokenCore(account, true)) {
                        Log.d("Credentials is corrupt");
                        account.credentials().invalidate();
                        obtainAuthTokenCore(account, false);
                    }
                }
                return account.getAuthToken();
            }
        }
        catch (IOException ex)
        {
            // Errors are logged and rethrown unchanged.
            Log.e("Error while obtaining auth token: ", ex);
            throw ex;
        }
        catch (ServerSideException ex)
        {
            Log.e("Error while obtaining auth token: ", ex);
            throw ex;
        }
    }

    private boolean obtainAuthTokenCore(final AccountImpl account, boolean firstCall) throws ServerSideException, IOException
    {
        // Called on each attempt, so the retry after invalidate obtains credentials again before
        // building its request.
        account.credentials().obtainCredentials();
        Log.fd("Request auth token");
        JSONObject params = new JSONObject();
        account.credentials().setupCredentialsInRequestParams(params);
        try {
            HttpUriRequest request = HttpHelper.requestPost(ClientConfig.getAuthTokenUrl(), params);
            // Sent without account authentication, since this request is what produces the token.
            HttpHelper.Response httpResponse = HttpHelper.sendRequestNoAuth(-1, request);
            JSONObject json = new JSONObject(httpResponse.Data);

            // The storage entry is dropped before updateId changes the id and re-added by
            // _accounts.update below, so it is not left under the old id.
            _accounts.remove(account);
            account.updateId(json);
            account.update(json, _userProvider.getUser(json), true);
            if(account.getId() == null)
                throw new AssertionError("received account.id is null");
            final AccountImpl newAccount = _accounts.update(account);
            newAccount.save();

            // Only for the main account: the reassignment and notice are posted to the main looper
            // because this runs on a worker thread; the reference is already the same object, but
            // onMainAccountChanged still saves the new id and tells listeners.
            if(account == _mainAccount) {
                Handler handler = new Handler(_context.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        _mainAccount = account;
                        onMainAccountChanged(_mainAccount);
                    }
                });
            }
        } catch (ServerSideException ex) {
            // HTTP 400 means rejected credentials; only on the first call does it become false so
            // obtainAuthToken can retry. Other codes, and 400 on the retry, propagate.
            boolean isInvalidCredentials = ex.getStatusCode() == 400;
            if(isInvalidCredentials && firstCall)
            {
                return false;
            }
            else
                throw ex;
        } catch (JSONException ex) {
            // Malformed JSON is turned into the declared server-side exception.
            throw new ServerSideException("Bad json received from server", ex);
        }
        return true;
    }

    public void dispose()
    {
        // Only sets a flag that posted callbacks check before calling their listener; running
        // requests are not stopped.
        _disposed = true;
    }

    private void onMainAccountChanged(AccountImpl account)
    {
        // Saved before listeners run, so the new id is already stored when they are called.
        saveMainAccountId(account.getId());
        // A copy is walked, so a listener may add or remove listeners while it is called.
        List<MainAccountChangedListener> listeners;
        synchronized (_mainAccountChangedListeners) {
            listeners = new ArrayList<MainAccountChangedListener>(_mainAccountChangedListeners);
        }
        for (MainAccountChangedListener listener : listeners) {
            listener.onMainAccountChanged(account);
        }
    }

    private static void saveMainAccountId(UUID accountId)
    {
        // The id must be non-null since toString is called on it; apply writes asynchronously, and
        // the constructor reads the same key back through loadMainAccountId.
        ClientConfig.getSharedPrefs(CurrentContextStorage.getAppContext())
                .edit()
                .putString(CurrentAccountIdKey, accountId.toString())
                .apply();
    }

    private static UUID loadMainAccountId()
    {
        // Returns null when nothing is saved or the text is not a UUID; both cases are logged and
        // the constructor then finds no stored main account.
        UUID result = null;
        String str = ClientConfig.getSharedPrefs(CurrentContextStorage.getAppContext()).getString(CurrentAccountIdKey, null);
        if(str != null){
            try{
                result = UUID.fromString(str);
            }catch(Exception ex){
                Log.fe("Error while parsing current account id '%s': %s", str, ex.getMessage());
            }
        }else{
            Log.d("No current account");
        }
        return result;
    }

    Context _context;
    /**
     * Guarded by its own monitor for add, remove and the snapshot taken before notifying.
     */
    List<MainAccountChangedListener> _mainAccountChangedListeners = new ArrayList<MainAccountChangedListener>();
    AccountStorage _accounts;
    /**
     * Replaced after authentication or device linking, on the main looper; begins as the restored
     * account or the placeholder.
     */
    AccountImpl _mainAccount;
    UserProvider _userProvider;

    Credentials _deviceCredentials;

    /**
     * Set by dispose and read by callbacks posted to the main looper, which skip their listener
     * once it is true.
     */
    boolean _disposed;

    public static final String CurrentAccountIdKey = "net.belnetec.currentaccountid";
    public static final long AuthenticateRetryDelay = 5000L;
}
