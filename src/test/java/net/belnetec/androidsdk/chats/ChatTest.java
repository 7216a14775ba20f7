/*
 * Drives Chat and the chat manager against the backend stub. It covers chat and info queries,
 * paged message queries in both directions with author lookup, sending with a store of unsent
 * messages, and dispose stopping callbacks. chat() authenticates first and keeps the main account
 * id in me, so stub messages can be attributed to the local player. Sent records a send's outcome,
 * including whether a failure was marked temporary.
 */
package net.belnetec.androidsdk.chats;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import net.belnetec.androidsdk.SdkMain;
import net.belnetec.androidsdk.SdkTestBase;

import org.junit.Test;

public class ChatTest extends SdkTestBase
{
    private static final String Posts = "POST /api/v2/chats/c1/messages";

    private static class Sent implements SendMessageListener
    {
        volatile boolean ok;
        volatile String error;
        volatile boolean temporary;

        public void onTaskSucceeded() { ok = true; }

        /**
         * temporary is written before error because done() polls error. With volatile fields, a
         * reader that sees the error also sees the flag written before it.
         */
        public void onTaskFailed(String e, boolean t) { temporary = t; error = e; }

        /**
         * Returns itself so a test can wait and read a field in one expression.
         */
        Sent done() throws Exception { await(() -> ok || error != null); return this; }
    }

    private String me;

    /** Authenticates, adds chat c1 and gets it as a game does. */
    private Chat chat(boolean isPrivate) throws Exception
    {
        Result<Void> auth = new Result<Void>() {};
        SdkMain.getAccountManager().authenticate(auth);
        auth.get();
        me = SdkMain.getAccountManager().getMainAccount().getId().toString();
        // The chat must exist in the stub before queryChat, or the query fails as at the end of
        // the first test.
        stub.addChat("c1", "Lobby", isPrivate);
        Result<Chat> r = new Result<>() {};
        SdkMain.getChatManager().queryChat("c1", r);
        return r.get();
    }

    private static List<ChatMessage> messages(Chat chat, boolean forward, int limit, ChatMessageId since, ChatMessageId till) throws Exception
    {
        Result<Collection<ChatMessage>> r = new Result<>() {};
        chat.queryMessages(forward, limit, since, till, r);
        return new ArrayList<>(r.get());
    }

    private static List<UnsentChatMessage> unsent(Chat chat) throws Exception
    {
        Result<Collection<UnsentChatMessage>> r = new Result<>() {};
        chat.queryUnsent(r);
        return new ArrayList<>(r.get());
    }

    private static String texts(List<ChatMessage> list)
    {
        StringBuilder sb = new StringBuilder();
        for (ChatMessage m : list)
            sb.append(m.getMessage()).append(' ');
        // The trailing space is trimmed, so m0 and m1 give "m0 m1".
        return sb.toString().trim();
    }

    private static List<ChatMessageId> ids(List<UnsentChatMessage> list)
    {
        List<ChatMessageId> ids = new ArrayList<>();
        for (UnsentChatMessage m : list)
            ids.add(m.getId());
        return ids;
    }


    @Test
    public void queryChatAndInfo() throws Exception
    {
        Chat chat = chat(true);
        assertEquals("c1", chat.getId());
        assertEquals("Lobby", chat.getSubject());
        assertTrue(chat.isPrivate());
        assertEquals(1, chat.getOnlineUsersCount());
        Date created = chat.getCreationDate();
        assertEquals(created, chat.getModificationDate());

        // The pause gives the re-added chat a later creation date than the first one, which is
        // asserted below.
        Thread.sleep(5);
        stub.addChat("c1", "Renamed", false);
        stub.addPlayer("p2", "Bob");
        stub.addChatMessage("c1", "p2", "hi");
        Result<ChatInfo> info = new Result<>() {};
        chat.queryInfo(info);
        assertEquals("c1", info.get().getId());
        // queryInfo updates the Chat object itself: subject, privacy, online count and dates
        // change on chat, not only in the ChatInfo.
        assertEquals("Renamed", chat.getSubject());
        assertFalse(chat.isPrivate());
        assertEquals(2, chat.getOnlineUsersCount());
        assertTrue(chat.getCreationDate().after(created));
        assertFalse(chat.getModificationDate().before(chat.getCreationDate()));

        Result<Chat> missing = new Result<>() {};
        SdkMain.getChatManager().queryChat("nope", missing);
        await(missing::done);
        assertEquals("Chat not found", missing.error);
    }

    @Test
    public void queryMessagesPagesBothWaysWithAuthors() throws Exception
    {
        Chat chat = chat(false);
        stub.addPlayer("p2", "Bob");
        stub.addPlayer("p3", "Eve");
        ChatMessageId[] ids = new ChatMessageId[5];
        for (int i = 0; i < 5; i++)
            ids[i] = new ChatMessageId(stub.addChatMessage("c1", i == 1 ? "p2" : i == 3 ? "p3" : me, "m" + i));
        // Pages of 2 force the forward query to page: five messages take three GETs (2 + 2 + 1).
        stub.pageSize = 2;
        String get = "GET /api/v2/chats/c1/messages";

        List<ChatMessage> all = messages(chat, true, 10, null, null);
        assertEquals("m0 m1 m2 m3 m4", texts(all));
        assertEquals(3, count(get));
        assertEquals(ids[4], all.get(4).getId());
        assertEquals(ChatMessageKind.Message, all.get(0).getKind());
        assertNotNull(all.get(0).getTimestamp());
        assertEquals(SdkMain.getAccountManager().getMainAccount().getUser().getNick(), all.get(0).getPlayer().getNick());
        assertEquals("p2", all.get(1).getPlayer().getId());
        // Authors not yet cached come back with only their id. One search request for them follows
        // afterwards, as the wait confirms, while the local player's nick is already known.
        assertNull(all.get(1).getPlayer().getNick());
        await(() -> count("GET /api/v2/players/search") == 1);

        // since and till are exclusive. Forward from m1 with limit 2 gives m2 m3, and backward
        // until m3 gives m0 m1 m2, still in ascending order.
        assertEquals("m2 m3", texts(messages(chat, true, 2, ids[1], null)));
        assertEquals("m0 m1 m2", texts(messages(chat, false, 10, null, ids[3])));
        stub.addPlayer("p4", "Dan");
        stub.addChatMessage("c1", "p4", "m5");
        // A backward query with limit 3 returns the newest three, oldest first. Eve is now cached
        // from the earlier search, while the single new author p4 is fetched with a one-player
        // GET.
        List<ChatMessage> last = messages(chat, false, 3, null, null);
        assertEquals("m3 m4 m5", texts(last));
        assertEquals("Eve", last.get(0).getPlayer().getNick());
        assertEquals("p4", last.get(2).getPlayer().getId());
        await(() -> count("GET /api/v2/players/p4") == 1);
        // Pages per query: 3 for the first, 1 for since m1 limit 2, 2 for till m3 (three
        // messages), and 2 for the last three.
        assertEquals(3 + 1 + 2 + 2, count(get));
    }

    @Test
    public void queryMessagesRules() throws Exception
    {
        Chat chat = chat(false);
        Result<Collection<ChatMessage>> none = new Result<>() {};
        // A limit of 0 is rejected through the listener's error.
        chat.queryMessages(true, 0, null, null, none);
        assertNotNull(none.error);

        stub.addChatMessage("c1", me, "m0");
        // A message with an unknown kind and one without player_id are left out of the result.
        // Paging still goes on past them, so m2 is reached.
        stub.addRawChatMessage("c1", "{\"id\":\"bad-kind\",\"kind\":7,\"player_id\":\"" + me + "\"}");
        stub.addChatMessage("c1", me, "m1");
        stub.addRawChatMessage("c1", "{\"id\":\"no-player\",\"message\":\"x\"}");
        stub.addChatMessage("c1", me, "m2");
        stub.pageSize = 2;
        assertEquals("m0 m1 m2", texts(messages(chat, true, 10, null, null)));

        // A message the server got while its answer was lost leaves the unsent store once listed.
        stub.failNext(Posts, 503, "Busy", "busy");
        // The failed send keeps its client-side id in the unsent store. When the server later
        // lists a message with that id, the query removes the unsent copy.
        ChatMessageId id = chat.send("lost", new Sent());
        assertEquals(id, unsent(chat).get(0).getId());
        stub.addRawChatMessage("c1", "{\"id\":\"" + id + "\",\"message\":\"lost\",\"player_id\":\"" + me + "\"}");
        assertEquals("m2 lost", texts(messages(chat, false, 2, null, null)));
        assertEquals(0, unsent(chat).size());
    }

    @Test
    public void sendKeepsUnsentCopyUntilDelivered() throws Exception
    {
        Chat chat = chat(false);
        stub.failNext(Posts, 503, "Busy", "busy");
        Sent first = new Sent();
        ChatMessageId id = chat.send("hello", first);
        assertNotNull(id);
        assertTrue(first.done().temporary);
        List<UnsentChatMessage> waiting = unsent(chat);
        assertEquals(1, waiting.size());
        assertEquals(id, waiting.get(0).getId());
        assertEquals("hello", waiting.get(0).getMessage());

        Sent again = new Sent();
        // Resending with the same id delivers the message under that id and clears its unsent
        // copy.
        chat.send("hello", id, again);
        assertTrue(again.done().ok);
        List<ChatMessage> sent = messages(chat, true, 10, null, null);
        assertEquals(id, sent.get(0).getId());
        assertEquals(0, unsent(chat).size());
    }

    @Test
    public void sendRules() throws Exception
    {
        Chat chat = chat(false);
        // After a 409 id collision the message is posted again under a new id. That makes two
        // posts, and the delivered id differs from the one returned.
        stub.failNext(Posts, 409, "Message uid already used", "collision");
        Sent s = new Sent();
        ChatMessageId id = chat.send("again", s);
        assertTrue(s.done().ok);
        List<ChatMessage> sent = messages(chat, true, 10, null, null);
        assertEquals("again", texts(sent));
        assertNotEquals(id, sent.get(0).getId());
        assertEquals(2, count(Posts));
        assertEquals(0, unsent(chat).size());

        // A 400 answer is a failure that is not temporary, yet the message is still kept as
        // unsent, as the list below shows.
        stub.failNext(Posts, 400, "Bad", "invalid");
        Sent bad = new Sent();
        ChatMessageId a = chat.send("a", bad);
        assertEquals("Bad", bad.done().error);
        assertFalse(bad.temporary);
        // The pause separates the two unsent entries in time. They are listed in the order they
        // were sent.
        Thread.sleep(10);
        stub.failNext(Posts, 503, "Busy", "busy");
        Sent busy = new Sent();
        ChatMessageId b = chat.send("b", busy);
        assertTrue(busy.done().temporary);
        Sent empty = new Sent();
        // A null message fails without being temporary and is not added to the unsent store.
        chat.send(null, empty);
        assertNotNull(empty.error);
        assertFalse(empty.temporary);
        assertEquals(Arrays.asList(a, b), ids(unsent(chat)));
        // deleteUnsent removes only the given id.
        chat.deleteUnsent(a);
        assertEquals(Arrays.asList(b), ids(unsent(chat)));
    }

    @Test
    public void disposeStopsCallbacks() throws Exception
    {
        Chat chat = chat(false);
        Result<ChatInfo> info = new Result<>() {};
        Result<Collection<ChatMessage>> msgs = new Result<>() {};
        Sent sent = new Sent();
        // The delay makes the answers arrive after dispose. The first wait shows the requests were
        // still sent. The 300 ms wait keeps turning the looper until the delayed answers are in,
        // and no listener may have been told.
        stub.delay = 200;
        chat.queryInfo(info);
        chat.queryMessages(true, 5, null, null, msgs);
        chat.send("hi", sent);
        chat.dispose();
        await(() -> count("GET /api/v2/chats/c1/messages") + count(Posts) == 2);
        long end = System.currentTimeMillis() + 300;
        await(() -> System.currentTimeMillis() > end);
        assertFalse(info.done());
        assertFalse(msgs.done());
        assertFalse(sent.ok || sent.error != null);
    }
}
