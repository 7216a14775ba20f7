/*
 * Fetches the remote content list and keeps the last successful result. refreshContentList starts
 * an asynchronous GET of the remote content URL for the main account, keeping each element of the
 * response array as its raw JSONObject. On success the list is stored first and then passed to the
 * listener, which is wrapped in a proxy that logs the query. A failure leaves the previous list in
 * place.
 */
package net.belnetec.androidsdk.content;

import java.text.ParseException;
import java.util.List;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.common.AsyncRequestArray;
import net.belnetec.androidsdk.common.AsyncTaskWithResultListener;
import net.belnetec.androidsdk.common.AsyncTaskWithResultListenerProxy;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.QueryLogger;
import net.belnetec.androidsdk.common.exceptions.ClientSideException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The remote content list: one JSON object for each resource the server lists.
 */
public class ContentManager
{
    /**
     * volatile, so a list stored by the success callback is seen by other threads calling
     * getContentList.
     */
    private volatile List<JSONObject> mContentList;

    /**
     * Null until a refresh succeeds.
     */
    public List<JSONObject> getContentList()
    {
        return mContentList;
    }

    /**
     * Must be called on a Looper thread; the listener (may be null) is called there.
     */
    public void refreshContentList(AsyncTaskWithResultListener<List<JSONObject>> l)
    {
        final AsyncTaskWithResultListenerProxy<List<JSONObject>> listener =
                new AsyncTaskWithResultListenerProxy<List<JSONObject>>(l, new QueryLogger("Refresh content list"));
        new AsyncRequestArray<JSONObject>(SdkInternal.getMainAccount())
        {
            @Override
            protected JSONObject parseJson(JSONObject obj) throws JSONException, ParseException, ClientSideException
            {
                // No conversion: each array element is kept as the JSONObject the server sent.
                return obj;
            }

            @Override
            protected void onSuccess(List<JSONObject> list)
            {
                // Stored before notifying, so a listener that calls getContentList sees the new
                // list.
                mContentList = list;
                listener.onTaskSucceeded(list);
            }

            @Override
            protected void onFailure(Exception e)
            {
                listener.onTaskFailed(e);
            }
        }.startGet(ClientConfig.getRemoteContentUrl());
    }
}
