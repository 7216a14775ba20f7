/*
 * Runs a request off the calling thread and parses the response body, as one JSON object, into a T
 * through the subclass's parseJson. The result or the error is then delivered to onSuccess or
 * onFailure on the starting thread. GET requests can be given a retry delay in seconds: a 503
 * answer then schedules the same request again after that delay instead of reporting failure.
 * Subclasses supply the parsing and both callbacks, and may override isCancelled to suppress
 * delivery.
 */
package net.belnetec.androidsdk.common;

import android.os.Handler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.List;

import net.belnetec.androidsdk.accounts.impl.AccountImpl;
import net.belnetec.androidsdk.common.exceptions.ClientSideException;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AsyncRequest<T> {
    private AccountImpl mAccount;
    private int mId;
    /**
     * Seconds to wait before retrying after a 503; any negative value turns retrying off. The GET
     * starters that take a delay, and startGet with params, overwrite it. startGet(url), startPost
     * and startPath leave the last value as it is.
     */
    private float mRetryDelay = -1.0f;

    public AsyncRequest(AccountImpl account) {
        mId = -1;
        mAccount = account;
    }

    public AsyncRequest(AccountImpl account, int id) {
        mId = id;
        mAccount = account;
    }

    protected boolean isCancelled() {
        return false;
    }

    public void startGet(String url) {
        startRequest(HttpHelper.requestGet(url));
    }

    public void startGet(String url, float retry_delay) {
        mRetryDelay = retry_delay;
        startRequest(HttpHelper.requestGet(url));
    }

    public void startGet(String url, List<? extends NameValuePair> params) {
        startGet(url, params, -1.0f);
    }

    public void startGet(String url, List<? extends NameValuePair> params, float retry_delay) {
        mRetryDelay = retry_delay;
        startRequest(HttpHelper.requestGet(url, params));
    }

    public void startPost(String url, JSONObject data) {
        startRequest(HttpHelper.requestPost(url, data));
    }

    public void startPath(String url, JSONObject data) {
        startRequest(HttpHelper.requestPatch(url, data));
    }

    /**
     * Creates its Handler on the calling thread, which needs a Looper; callbacks and retries all
     * run on that thread.
     */
    public void startRequest(final HttpRequestBase request) {
        final Handler handler = new Handler();
        RequestExecutor.instance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final T result = executeRequestSync(request);
                    if (!isCancelled()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onSuccess(result);
                            }
                        });
                    }
                } catch (final Exception e) {
                    if (!isCancelled()) {
                        // Retries only when the exception's class is exactly ServerSideException
                        // (a subclass does not match), its status is 503 and the delay is zero or
                        // more. With a delay of 1.5, the same request object is resent after
                        // (int)(1.5 * 1000) = 1500 ms, and each further 503 schedules another
                        // attempt.
                        if (e.getClass() == ServerSideException.class &&
                                ((ServerSideException) e).getStatusCode() == HttpURLConnection.HTTP_UNAVAILABLE &&
                                mRetryDelay >= 0) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startRequest(request);
                                }
                            }, (int)(mRetryDelay * 1000));
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onFailure(e);
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * The body must be a JSON object. An array or any other text makes the JSONObject constructor
     * throw JSONException, which reaches onFailure.
     */
    protected T executeRequestSync(HttpRequestBase request) throws IOException, ServerSideException, JSONException, ParseException, ClientSideException {
        String text = HttpHelper.sendRequest(mId, request, mAccount);
        JSONObject object = new JSONObject(text);
        return parseJson(object);
    }

    protected abstract T parseJson(JSONObject obj) throws JSONException, ParseException, ClientSideException;

    protected abstract void onFailure(Exception e);

    protected abstract void onSuccess(T result);

}
