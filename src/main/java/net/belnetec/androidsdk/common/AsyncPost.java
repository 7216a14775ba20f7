/*
 * Sends a POST or PATCH request on the shared request executor and reports the outcome back on the
 * thread that started it. Subclasses implement onSuccess and onFailure to receive it. The response
 * body is discarded; only whether sending threw an exception matters.
 */
package net.belnetec.androidsdk.common;

import android.os.Handler;

import java.io.IOException;

import net.belnetec.androidsdk.accounts.impl.AccountImpl;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONObject;

public abstract class AsyncPost {

    private AccountImpl mAccount;
    private int mId;

    /**
     * Checked on the worker thread after the request finishes. Returning true drops the callback,
     * but it does not stop a request that was already sent. The default never cancels.
     */
    protected boolean isCancelled() {
        return false;
    }

    public AsyncPost(AccountImpl account) {
        mId = -1;
        mAccount = account;
    }

    public AsyncPost(AccountImpl account, int id) {
        mId = id;
        mAccount = account;
    }

    public void startPost(String url, JSONObject data) {
        startRequest(HttpHelper.requestPost(url, data));
    }

    public void startPatch(String url, JSONObject data) {
        startRequest(HttpHelper.requestPatch(url, data));
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, so this must be called from a
     * thread that has one, such as the main thread. Both callbacks are then delivered there.
     */
    private void startRequest(final HttpRequestBase request) {
        final Handler handler = new Handler();
        RequestExecutor.instance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    executeRequestSync(request);
                    if (!isCancelled()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onSuccess();
                            }
                        });
                    }
                } catch (Exception ex) {
                    if (!isCancelled()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onFailure(ex);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Every exception from sending goes straight to onFailure, with no retry. mId is -1 when the
     * one-argument constructor was used.
     */
    protected void executeRequestSync(HttpRequestBase request) throws IOException, ServerSideException {
        HttpHelper.sendRequest(mId, request, mAccount);
    }

    protected abstract void onSuccess();

    protected abstract void onFailure(Exception ex);
}
