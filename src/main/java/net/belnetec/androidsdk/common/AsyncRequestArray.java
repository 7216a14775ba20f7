/*
 * Expects a JSON array from the server, turns each element into a T through parseJson, and
 * delivers the resulting list to onSuccess. startRequest runs the request on the shared executor
 * and posts the callbacks to the starting thread. startRequestSync does everything on the calling
 * thread. A 503 from the server is retried after mRetryDelay seconds when that delay is zero or
 * more; any other error goes to onFailure.
 */
package net.belnetec.androidsdk.common;

import android.os.Handler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import net.belnetec.androidsdk.accounts.impl.AccountImpl;
import net.belnetec.androidsdk.common.exceptions.ClientSideException;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AsyncRequestArray<T> {

    private final AccountImpl mAccount;
    private final int mId;
    /**
     * Package-private, unlike the other fields. A negative value disables 503 retries. The
     * startGet overloads without a delay reset it to -1, while startPost and a direct startRequest
     * keep the last value.
     */
    float mRetryDelay = -1.0f;

    public AsyncRequestArray(AccountImpl account) {
        mId = -1;
        mAccount = account;
    }

    public AsyncRequestArray(AccountImpl account, int queryId) {
        mId = queryId;
        mAccount = account;
    }

    /**
     * Consulted after each attempt returns, never before sending. Returning true suppresses both
     * callbacks and any retry.
     */
    protected boolean isCancelled() {
        return false;
    }

    public void startGet(String url) {
        startGet(url, -1.0f);
    }

    public void startGet(String url, float retryDelay) {
        mRetryDelay = retryDelay;
        startRequest(HttpHelper.requestGet(url));
    }

    public void startGet(String url, List<? extends NameValuePair> params) {
        startGet(url, params, -1.0f);
    }

    public void startGet(String url, List<? extends NameValuePair> params, float retryDelay) {
        mRetryDelay = retryDelay;
        startRequest(HttpHelper.requestGet(url, params));
    }

    public void startPost(String url, JSONObject data) {
        startRequest(HttpHelper.requestPost(url, data));
    }

    /**
     * The no-argument Handler ties delivery to the calling thread's Looper, so this needs a Looper
     * thread. A scheduled retry calls this method again on that same thread.
     */
    public void startRequest(final HttpRequestBase request) {
        final Handler handler = new Handler();
        RequestExecutor.instance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<T> result = executeRequestSync(request);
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
                        // Exact class match: subclasses of ServerSideException are reported, not
                        // retried. For example, a delay of 0.25 gives (int)(0.25 * 1000) = 250 ms
                        // before the request is resent.
                        if (e.getClass() == ServerSideException.class &&
                                ((ServerSideException) e).getStatusCode() == HttpURLConnection.HTTP_UNAVAILABLE &&
                                mRetryDelay >= 0f) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startRequest(request);
                                }
                            }, (int) (mRetryDelay * 1000));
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
     * Blocks the calling thread and invokes the callbacks on it directly. On a retryable 503 it
     * sleeps for the delay and recurses, so each further 503 adds another stack frame. An
     * interrupt during the sleep escapes as InterruptedException.
     */
    public void startRequestSync(final HttpRequestBase request) throws InterruptedException {
        try {
            final List<T> result = executeRequestSync(request);
            if (!isCancelled()) {
                onSuccess(result);
            }
        } catch (final Exception e) {
            if (!isCancelled()) {
                if (e.getClass() == ServerSideException.class &&
                        ((ServerSideException) e).getStatusCode() == HttpURLConnection.HTTP_UNAVAILABLE &&
                        mRetryDelay >= 0f) {
                    Thread.sleep((int) (mRetryDelay * 1000));
                    startRequestSync(request);
                } else {
                    onFailure(e);
                }
            }
        }
    }

    /**
     * Elements that parseJson maps to null are left out, so the list can be shorter than the
     * array; an empty array yields an empty list. A non-object element makes getJSONObject throw
     * JSONException, which fails the whole request.
     */
    protected List<T> executeRequestSync(HttpRequestBase request) throws IOException, ServerSideException, JSONException, ParseException, ClientSideException {
        String text = HttpHelper.sendRequest(mId, request, mAccount);
        List<T> result = new ArrayList<T>();
        JSONArray array = new JSONArray(text);
        for (int i = 0; i < array.length(); ++i) {
            T obj = parseJson(array.getJSONObject(i));
            if (obj != null) result.add(obj);
        }
        return result;
    }

    protected abstract T parseJson(JSONObject obj) throws JSONException, ParseException, ClientSideException;

    protected abstract void onSuccess(List<T> list);

    protected abstract void onFailure(Exception e);

}
