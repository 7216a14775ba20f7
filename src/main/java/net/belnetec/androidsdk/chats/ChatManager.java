/*
 * Fetches a chat's info from the server for the main account and wraps it as a Chat that shares
 * the manager's UsersManager. queryChat sends a GET to the chat URL through an AsyncRequest bound
 * to the main account and parses the body into a ChatInfoImpl. It then reports the resulting
 * ChatImpl, or the failure, through a proxy that logs the outcome before handing it to the
 * caller's listener, which may be null.
 */
package net.belnetec.androidsdk.chats;

import java.text.ParseException;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.common.AsyncRequest;
import net.belnetec.androidsdk.common.AsyncTaskWithResultListener;
import net.belnetec.androidsdk.common.AsyncTaskWithResultListenerProxy;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.QueryLogger;
import net.belnetec.androidsdk.common.exceptions.ClientSideException;
import net.belnetec.androidsdk.users.UsersManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatManager {
    private final UsersManager _usersManager;

    public ChatManager(UsersManager usersManager) {
        _usersManager = usersManager;
    }

    /**
     * Gets the chat's info for the main account. Call on a thread with a Looper: the chat is
     * created and delivered there.
     */
    public void queryChat(String chatId, AsyncTaskWithResultListener<Chat> taskListener) {
        final AsyncTaskWithResultListenerProxy<Chat> l = new AsyncTaskWithResultListenerProxy<Chat>(taskListener,
                new QueryLogger("Query chat '%s'", chatId));

        // The account is looked up when the call is made, so a later change of main account does
        // not affect a request already started.
        new AsyncRequest<ChatInfoImpl>(SdkInternal.getMainAccount()) {
            @Override
            protected ChatInfoImpl parseJson(JSONObject json) throws JSONException, ParseException, ClientSideException {
                // A body without "id" makes ChatInfoImpl throw JSONException from this step.
                return new ChatInfoImpl(json);
            }

            @Override
            protected void onSuccess(ChatInfoImpl info) {
                l.onTaskSucceeded(new ChatImpl(info, _usersManager));
            }

            @Override
            protected void onFailure(Exception ex) {
                // The proxy logs the exception itself and gives the listener only its localized
                // message.
                l.onTaskFailed(ex);
            }
        }.startGet(ClientConfig.getChatUrl(chatId));
    }
}
