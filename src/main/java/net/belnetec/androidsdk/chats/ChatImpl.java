/*
 * Implements a chat on top of a ChatInfoImpl snapshot, a UsersManager and a ChatUnsent file store
 * for this chat's id. Info queries and sends go through AsyncRequest and AsyncPost. Message
 * queries page through the server with blocking calls on the RequestExecutor, then go back to a
 * Handler made on the calling thread to attach users and call the listener. Sends from an account
 * with an id are first written to the unsent store; the file is removed when the send succeeds or
 * when a fetched message carries the same id. The _disposed flag set by dispose is checked before
 * callbacks and is reported as isCancelled to AsyncRequest and AsyncPost.
 */
package net.belnetec.androidsdk.chats;

import android.os.Handler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.accounts.impl.AccountImpl;
import net.belnetec.androidsdk.common.AsyncPost;
import net.belnetec.androidsdk.common.AsyncRequest;
import net.belnetec.androidsdk.common.AsyncTaskWithResultListener;
import net.belnetec.androidsdk.common.AsyncTaskWithResultListenerProxy;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.common.HttpHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.QueryLogger;
import net.belnetec.androidsdk.common.RequestExecutor;
import net.belnetec.androidsdk.common.SdkUtils;
import net.belnetec.androidsdk.common.exceptions.ClientSideException;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;
import net.belnetec.androidsdk.users.UsersManager;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ChatImpl implements Chat {
    private final static int PageSize = 100;

    /**
     * The getters read this cached info. queryInfo updates it in place from the server response
     * and hands the same object to the listener.
     */
    private ChatInfoImpl _chatInfo;
    private final UsersManager _usersManager;
    /**
     * One file store per chat, keyed by this chat's id; dispose shuts it down.
     */
    private final ChatUnsent _unsent;
    /**
     * Set once by dispose and read on the callback paths, so results that arrive late are dropped.
     */
    private boolean _disposed;

    /**
     * Requires a non-null chatInfo. usersManager is stored as given and used later to resolve
     * message authors.
     */
    public ChatImpl(ChatInfoImpl chatInfo, UsersManager usersManager) {
        if (chatInfo == null)
            throw new IllegalArgumentException("chatInfo is null!");

        _chatInfo = chatInfo;
        _usersManager = usersManager;
        _unsent = new ChatUnsent(_chatInfo.getId());
    }

    @Override
    public String getId() {
        return _chatInfo.getId();
    }

    @Override
    public String getSubject() {
        return _chatInfo.getSubject();
    }

    @Override
    public Date getCreationDate() {
        return _chatInfo.getCreationDate();
    }

    @Override
    public Date getModificationDate() {
        return _chatInfo.getModificationDate();
    }

    @Override
    public int getOnlineUsersCount() {
        return _chatInfo.getOnlineUsersCount();
    }

    @Override
    public boolean isPrivate() { return _chatInfo.isPrivate(); }

    @Override
    public void queryInfo(AsyncTaskWithResultListener<ChatInfo> taskListener) {
        QueryLogger logger = new QueryLogger("Query chat info '%s'",
                _chatInfo.getId());
        AsyncTaskWithResultListenerProxy<ChatInfo> l = new AsyncTaskWithResultListenerProxy<ChatInfo>(taskListener, logger);

        // The response JSON is passed through unchanged. Parsing into _chatInfo happens in
        // onSuccess, so a JSONException there becomes a task failure and is not thrown.
        new AsyncRequest<JSONObject>(SdkInternal.getMainAccount()) {
            @Override
            protected JSONObject parseJson(JSONObject json) throws JSONException, ParseException, ClientSideException {
                return json;
            }

            @Override
            protected void onSuccess(JSONObject json) {
                try {
                    // Updates the existing object rather than replacing it, so every holder of
                    // this ChatInfo sees the new values.
                    _chatInfo.Update(json);
                    l.onTaskSucceeded(_chatInfo);
                } catch (JSONException e) {
                    l.onTaskFailed(e);
                }
            }

            @Override
            protected void onFailure(Exception ex) {
                l.onTaskFailed(ex);
            }

            @Override
            protected boolean isCancelled() {
                return _disposed;
            }
        }.startGet(ClientConfig.getChatUrl(_chatInfo.getId()));
    }

    /**
     * Query messages of the chat
     * @param forward Query from start to the end
     * @param limit Maximum number of messages
     */
    @Override
    public void queryMessages(final boolean forward, final int limit, ChatMessageId fromMessage, ChatMessageId tillMessage, AsyncTaskWithResultListener<Collection<ChatMessage>> taskListener) {
        final QueryLogger logger = new QueryLogger("Pull chat messages from '%s' %s",
                _chatInfo.getId(),
                forward ? "forward" : "backward");

        final AsyncTaskWithResultListenerProxy<Collection<ChatMessage>> listener =
                new AsyncTaskWithResultListenerProxy<Collection<ChatMessage>>(taskListener, logger);
        // new Handler() binds to the calling thread's Looper, so results are delivered on that
        // thread and the caller must be on a thread that has a Looper.
        final Handler handler = new Handler();
        // The main account is captured once, so every page request and the later user lookup use
        // the same account.
        final AccountImpl account = SdkInternal.getMainAccount();

        // The check comes after the proxy is built, so the rejection goes through the same logging
        // listener. A zero or negative limit makes no request at all.
        if (limit <= 0) {
            listener.onTaskFailed("Value of 'limit' must be a great than 0");
            return;
        }

        final ChatMessageId from = fromMessage;
        final ChatMessageId till = tillMessage;

        // The paged HTTP calls block, so they run on the RequestExecutor; only the delivery of
        // results goes back to the handler thread.
        RequestExecutor.instance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<ChatMessageImpl> messages;
                    if (forward)
                        messages = queryMessagesForward(limit, from, till, logger, account);
                    else
                        messages = queryMessagesBackward(limit, from, till, logger, account);

                    // Checked here to skip deleting unsent files after disposal, and checked again
                    // on the handler thread because dispose may run while the post is still
                    // queued.
                    if (!_disposed) {
                        // A fetched message whose id matches a locally stored unsent message is
                        // confirmed as delivered, so its file is removed.
                        cleanupUnsent(messages);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!_disposed) {
                                    // Unknown authors get whatever getUserOrStub returns now. They
                                    // are requested with no listener, so the listener below is
                                    // called without waiting for that lookup.
                                    final Collection<String> unknownUsers = populateMessagesByUsers(messages, _usersManager);
                                    requestUnknownUsers(unknownUsers, _usersManager, account);
                                    // Copied into a new list typed as ChatMessage for the
                                    // listener.
                                    listener.onTaskSucceeded(new ArrayList<ChatMessage>(messages));
                                }
                            }
                        });
                    }
                } catch (final Exception e) {
                    // Any exception, including the no-network ServerSideException from
                    // queryMessagesSync, is delivered on the handler thread unless the chat has
                    // been disposed.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!_disposed)
                                listener.onTaskFailed(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Get pending chat messages which waits while device send them
     */
    @Override
    public void queryUnsent(AsyncTaskWithResultListener<Collection<UnsentChatMessage>> taskListener) {
        final QueryLogger logger = new QueryLogger("Request unsent chat messages");
        final AsyncTaskWithResultListenerProxy<Collection<UnsentChatMessage>> listener =
                new AsyncTaskWithResultListenerProxy<Collection<UnsentChatMessage>>(taskListener, logger);

        // The scan runs on the store's executor thread, and accept is called there. With no ids
        // the listener is called on that thread directly; otherwise each read result arrives
        // through the store's handler.
        _unsent.scanMessages(new ChatUnsent.MessagesListConsumer() {
            @Override
            public void accept(final ChatMessageId[] msgIds) {
                final ArrayList<UnsentChatMessage> unsentMessages = new ArrayList<UnsentChatMessage>(msgIds.length);
                queryUnsentImpl(msgIds, 0, unsentMessages, listener);
            }
        });
    }

    /**
     * Send new chat message
     * @param text Chat message
     * @param listener Method which would be called after chat message send
     * @return chat message identifier
     */
    @Override
    public ChatMessageId send(String text, SendMessageListener listener) {
        // Only an account with an id keeps a local copy of the unsent message
        ChatMessageId msgId;
        if (SdkInternal.getMainAccount().getId() != null) {
            // The id comes back at once while the file write is only queued on the store's
            // executor, so it can be returned before the text is on disk.
            msgId = _unsent.add(text);
        } else {
            // Without an account id no file is kept; only a random id is made for the request.
            msgId = ChatMessageId.Random();
        }
        sendImpl(text, msgId, SdkInternal.getMainAccount(), listener);
        return msgId;
    }

    /**
     * Send existed chat message which was not sent last time
     * @param text Chat message
     * @param msgId Chat message Id
     * @param listener Method which would be called after chat message send
     */
    @Override
    public void send(String text, ChatMessageId msgId, SendMessageListener listener) {
        // Resends under the caller's id without writing a new file. On success the file for that
        // id is removed.
        sendImpl(text, msgId, SdkInternal.getMainAccount(), listener);
    }

    /**
     * Drop unsent message
     */
    @Override
    public void deleteUnsent(ChatMessageId msgId) {
        _unsent.remove(msgId);
    }

    /**
     * A second call does nothing. After the executor shuts down, ExecutorService rejects new tasks
     * with RejectedExecutionException, so no method that submits to the store may be called after
     * dispose.
     */
    public void dispose() {
        if (!_disposed) {
            _unsent.dispose();
            _disposed = true;
        }
    }

    // *** private

    private static class QueryResult {
        /**
         * One page of parsed messages, in the order the server returned them.
         */
        public List<ChatMessageImpl> Messages;
        /**
         * True when the response carried an X-PARTIAL-CONTENT header; the paging loops use it as
         * the signal to request another page.
         */
        public boolean PartialContent;
    }


    /**
     * Pulls pages forward until the server stops flagging partial content, the limit is used up,
     * or a page parses to no messages. Each request asks for the remaining limit. For example, a
     * limit of 250 with pages of 100, 100 and 50 makes three requests, with limits of 250, 150 and
     * 50.
     */
    private List<ChatMessageImpl> queryMessagesForward(int limit, ChatMessageId fromMessage, ChatMessageId tillMessage,
                                             QueryLogger logger, AccountImpl account)
            throws JSONException, ServerSideException, IOException
    {
        final ArrayList<ChatMessageImpl> messages = new ArrayList<ChatMessageImpl>(limit);
        QueryResult result;

        do {
            result = queryMessagesSync(logger, _chatInfo.getId(), true, fromMessage, tillMessage, limit, account);
            if (result.Messages.size() > 0) {
                messages.addAll(result.Messages);
                limit -= result.Messages.size();
                // The next page starts after this id, which is sent as 'since'.
                fromMessage = result.Messages.get(result.Messages.size() - 1).getId();
            }
        } while(result.PartialContent && limit > 0 && result.Messages.size() > 0);

        return messages;
    }

    /**
     * The same loop in the other direction: the last message id of each page becomes the 'before'
     * bound of the next request. Pages are appended as received and reversed once at the end.
     */
    private List<ChatMessageImpl> queryMessagesBackward(int limit, ChatMessageId fromMessage, ChatMessageId tillMessage,
                                              QueryLogger logger, AccountImpl account)
            throws JSONException, ServerSideException, IOException
    {
        final List<ChatMessageImpl> messages = new ArrayList<ChatMessageImpl>(limit);
        QueryResult result;

        do {
            result = queryMessagesSync(logger, _chatInfo.getId(), false, fromMessage, tillMessage, limit, account);
            if (result.Messages.size() > 0) {
                messages.addAll(result.Messages);
                limit -= result.Messages.size();
                tillMessage = result.Messages.get(result.Messages.size() - 1).getId();
            }
        } while(result.PartialContent && limit > 0 && result.Messages.size() > 0);

        // Reversal makes the result run opposite to the server's backward listing, so both
        // directions return lists in the same order.
        Collections.reverse(messages);
        return messages;
    }

    /**
     * One blocking GET for a single page. It fails at once with a ServerSideException coded 503
     * when the device reports no network.
     */
    private static QueryResult queryMessagesSync(QueryLogger logger, String chatId,
                                                               boolean forward, ChatMessageId from, ChatMessageId till,
                                                               int limit, AccountImpl account)
            throws JSONException, ServerSideException, IOException
    {
        if (!SdkUtils.isNetworkAvailable(CurrentContextStorage.getAppContext())) {
            throw new ServerSideException("Network is unavailable", HttpURLConnection.HTTP_UNAVAILABLE);
        }

        List<NameValuePair> params = new LinkedList<NameValuePair>();
        // Backward requests send no 'forward' parameter at all.
        if (forward) {
            params.add(new BasicNameValuePair("forward", "true"));
        }

        if (from != null) {
            params.add(new BasicNameValuePair("since", from.toString()));
        }

        // Each bound is sent only when it is given.
        if (till != null) {
            params.add(new BasicNameValuePair("before", till.toString()));
        }
        params.add(new BasicNameValuePair("limit", Integer.toString(limit)));

        HttpGet request = HttpHelper.requestGet(ClientConfig.getChatMessagesUrl(chatId), params);
        HttpHelper.Response response = HttpHelper.sendRequestExt(logger.getId(), request, account);

        JSONArray array = new JSONArray(response.Data);
        QueryResult result = new QueryResult();
        // Only the presence of the header matters, not its value.
        result.PartialContent = response.GetHeader("X-PARTIAL-CONTENT") != null;
        result.Messages = new ArrayList<ChatMessageImpl>(array.length());

        // Entries that fail to parse, such as an unknown kind code or a missing id, are logged and
        // skipped. If every entry of a partial page is skipped, the parsed count is 0 and paging
        // stops.
        for (int i = 0; i < array.length(); ++i) {
            // A non-object element throws here, outside the inner try, and fails the whole query.
            JSONObject json = array.getJSONObject(i);
            try {
                ChatMessageImpl msg = new ChatMessageImpl(json);
                result.Messages.add(msg);
            } catch (JSONException e) {
                Log.fw("%s: %s", e.getLocalizedMessage(), json.toString());
            }
        }

        return result;
    }

    private void sendImpl(final String message, final ChatMessageId msgId, final AccountImpl account, final SendMessageListener listener) {
        // The logger is created before the null check, so even a rejected send gets a logger
        // labeled with its id.
        final QueryLogger logger = new QueryLogger("Send chat message " + msgId + " to '" + _chatInfo.getId() + "'");

        // A null text fails at once as a permanent failure and leaves the unsent store untouched.
        if (message == null) {
            listener.onTaskFailed("Chat message is empty", false);
        } else {
            try {
                logger.verbose(message);
                JSONObject params = new JSONObject();
                params.put("uid", msgId.toString());
                params.put("message", message);

                new AsyncPost(account, logger.getId()) {
                    @Override
                    protected void onSuccess() {
                        _unsent.remove(msgId);
                        logger.success();
                        listener.onTaskSucceeded();
                    }

                    @Override
                    protected void onFailure(Exception e) {
                        logger.failure(e);

                        boolean temporary = false;
                        // An exact class match, so subclasses of ServerSideException skip
                        // collision handling and are reported as permanent.
                        if (e.getClass() == ServerSideException.class) {
                            ServerSideException sse = (ServerSideException)e;
                            // On a 'collision' reason the old file is dropped, the text is stored
                            // under a fresh random id, and the send is retried recursively with
                            // the same listener. The id first returned to the caller is then no
                            // longer used.
                            if (sse.getReason().equals("collision")) {
                                _unsent.remove(msgId);
                                logger.debug("UID collision detected: retry sending with another uid");
                                ChatMessageId newMsgId = _unsent.add(message);
                                sendImpl(message, newMsgId, account, listener);
                                return;
                            }
                            // Other server errors pass on their own temporary flag; any other
                            // exception type counts as permanent.
                            temporary = sse.isTemporary();
                        }

                        listener.onTaskFailed(e.getMessage(), temporary);
                    }

                    @Override
                    protected boolean isCancelled() {
                        return _disposed;
                    }
                }.startPost(ClientConfig.getChatMessagesUrl(_chatInfo.getId()), params);
            } catch (JSONException je) {
                logger.failure(je);
                listener.onTaskFailed(je.getLocalizedMessage(), false);
            }
        }
    }

    /**
     * Reads the unsent texts one at a time in scan order, recursing from each read's callback with
     * the next index, and calls the listener once idIdx passes the end. If get skips an id whose
     * file is missing or unreadable, its consumer never runs and the listener receives no result.
     */
    private void queryUnsentImpl(final ChatMessageId[] ids, final int idIdx,
                                 final ArrayList<UnsentChatMessage> unsentMessages,
                                 final AsyncTaskWithResultListener<Collection<UnsentChatMessage>> listener)
    {
        // Disposal ends the chain without calling the listener.
        if (!_disposed) {
            if (idIdx >= ids.length) {
                listener.onTaskSucceeded(unsentMessages);
            } else {
                _unsent.get(ids[idIdx], new ChatUnsent.MessageConsumer() {
                    @Override
                    public void accept(ChatMessageId msgId, String message) {
                        unsentMessages.add(new UnsentChatMessageImpl(msgId, message));
                        queryUnsentImpl(ids, idIdx + 1, unsentMessages, listener);
                    }
                });
            }
        }
    }

    /**
     * Runs on the RequestExecutor thread. check reads the file system directly, while each remove
     * is queued on the store's executor.
     */
    private void cleanupUnsent(Collection<ChatMessageImpl> messages) {
        for (ChatMessage m : messages) {
            if (_unsent.check(m.getId())) {
                _unsent.remove(m.getId());
            }
        }
    }

    /**
     * Attaches a user or a stub to every message and returns the distinct author ids that were not
     * yet known. Duplicates collapse in the set, so each is requested only once.
     */
    private static Collection<String> populateMessagesByUsers(Collection<ChatMessageImpl> messages, UsersManager userManager) {
        final HashSet<String> unknownUsers = new HashSet<String>(messages.size());
        for (ChatMessageImpl message : messages) {
            if (userManager.getUser(message.getPlayerId()) == null) {
                unknownUsers.add(message.getPlayerId());
            }
            message.setPlayer(userManager.getUserOrStub(message.getPlayerId()));
        }

        return unknownUsers;
    }

    private static void requestUnknownUsers(final Collection<String> unknownUsers,
                                       final UsersManager usersManager, final AccountImpl account)
    {
        // Skipped when every author is known, so no empty request is sent.
        if (unknownUsers.size() > 0) {
            Log.fv("Request %d unknown chat users", unknownUsers.size());
            usersManager.queryUsers(unknownUsers.toArray(new String[0]), account.getId(), null);
        }
    }
}
