/*
 * Exercises HttpHelper and the async request classes against the stub backend from SdkTestBase.
 * Each test makes real calls as the main account and then checks the answer, the requests the stub
 * recorded, or the ServerSideException built from an error answer. Error answers are queued with
 * stub.failNext before the call they should hit. error() folds an exception's message, status code
 * and reason into one string, so each case is a single assertEquals. Async tests poll with await
 * and record callbacks in Got, which also notes whether every callback ran on the main looper.
 */
package net.belnetec.androidsdk.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.SdkTestBase;
import net.belnetec.androidsdk.accounts.impl.AccountImpl;
import net.belnetec.androidsdk.common.exceptions.ApiKeyNotFoundException;
import net.belnetec.androidsdk.common.exceptions.ClientSideException;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.apache.http.client.methods.HttpPatch;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class HttpHelperTest extends SdkTestBase
{
    /**
     * Looked up on each call, so it is whatever account SdkInternal holds as main at that moment.
     */
    private AccountImpl account() { return SdkInternal.getMainAccount(); }

    /**
     * Writes text into a file under the activity's cache directory and returns it; the download
     * checks rely on the target already existing with known content.
     */
    private File file(String name, String text) throws Exception
    {
        File f = new File(activity.getCacheDir(), name);
        IOHelper.writeAllText(f, text);
        return f;
    }

    /**
     * Fails the test unless call throws a ServerSideException; the result is message, status code
     * and reason joined by spaces, as in "Busy 409 busy".
     */
    private static String error(ThrowingRunnable call)
    {
        ServerSideException e = assertThrows(ServerSideException.class, call);
        return e.getMessage() + " " + e.getStatusCode() + " " + e.getReason();
    }

    @Test
    public void savesGoUpAndDownAndAreDeleted() throws Exception
    {
        // The GET of the account URL must return the main account's own id, which shows the
        // request was made as that account.
        JSONObject profile = new JSONObject(HttpHelper.getEntity(-1, ClientConfig.getAccountUrl(), account()));
        assertEquals(account().getId().toString(), profile.getString("id"));
        JSONObject item = new JSONObject(HttpHelper.uploadFile(-1, file("slot.sav", "level=3"), new URL(ClientConfig.getStorageUploadUrl()), account()));
        assertEquals("slot.sav", item.getString("filename"));
        File copy = file("copy.sav", "old");
        // copy.sav already holds "old", so the check below shows that the download overwrites an
        // existing file.
        HttpHelper.downloadContentToFileAuthorized(-1, ClientConfig.getStorageDownloadUrl("slot.sav"), copy, account(), null);
        assertEquals("level=3", IOHelper.readAllText(copy));
        URL delete = new URL(ClientConfig.getStorageDeleteUrl("slot.sav"));
        // Deleting returns the deleted item's JSON, the same as the upload returned; a second
        // delete of that name gets a 404 with reason not_found.
        assertEquals(item.toString(), new JSONObject(HttpHelper.sendDelete(-1, delete, account())).toString());
        assertEquals("Save not found 404 not_found", error(() -> HttpHelper.sendDelete(-1, delete, account())));
        // sendRequestExt reports an error answer the same way as the other helpers.
        stub.failNext("GET /api/v2/profile", 409, "Busy", "busy");
        assertEquals("Busy 409 busy", error(() -> HttpHelper.sendRequestExt(-1, HttpHelper.requestGet(ClientConfig.getAccountUrl()), account())));
    }

    @Test
    public void errorAnswersOnConnectionsCarryTheServersError() throws Exception
    {
        stub.failNext("GET /api/v2/profile", 409, "Busy", "busy");
        assertEquals("Busy 409 busy", error(() -> HttpHelper.getEntity(-1, ClientConfig.getAccountUrl(), account())));
        URL upload = new URL(ClientConfig.getStorageUploadUrl());
        stub.failNext("POST /api/v2/game_saves", 507, "Full", "quota");
        // Checked inline rather than with error() because the exception itself is needed for
        // isTemporary; a 507 is expected to count as temporary.
        ServerSideException full = assertThrows(ServerSideException.class, () -> HttpHelper.uploadFile(-1, file("s.sav", "x"), upload, account()));
        assertEquals("Full 507 quota", full.getMessage() + " " + full.getStatusCode() + " " + full.getReason());
        assertTrue(full.isTemporary());
        stub.failNext("DELETE /api/v2/game_saves/s.sav", 423, "Locked", "locked");
        assertEquals("Locked 423 locked", error(() -> HttpHelper.sendDelete(-1, new URL(ClientConfig.getStorageDeleteUrl("s.sav")), account())));
    }

    @Test
    public void downloadGoesThroughATempFile() throws Exception
    {
        // The temp file is tmp_ plus the target's name, in the same directory as the target.
        File page = file("page.html", "old"), tmp = new File(page.getParent(), "tmp_page.html");
        String login = ClientConfig.getLoginUrl();
        DownloadController stop = new DownloadController() {
            // Called during the transfer, so the assertion shows the bytes land in the temp file
            // first; returning true from isInterrupted makes the download stop.
            public void onBytesDownloaded(long total) { assertTrue(tmp.exists()); }
            public boolean isInterrupted() { return true; }
        };
        // Both an interrupted download and an error answer leave the target's old content in
        // place.
        assertThrows(ClientSideException.class, () -> HttpHelper.downloadContentToFile(-1, login, page, stop));
        assertEquals("old", IOHelper.readAllText(page));
        stub.failNext("/ui/user/login", 404, "Gone", "gone");
        assertThrows(ServerSideException.class, () -> HttpHelper.downloadContentToFile(-1, login, page, null));
        assertEquals("old", IOHelper.readAllText(page));
        // Only a finished download replaces the target, and the temp file is gone afterwards.
        HttpHelper.downloadContentToFile(-1, login, page, null);
        assertTrue(IOHelper.readAllText(page).contains("<form"));
        assertFalse(tmp.exists());
    }

    @Test
    public void bigJsonBodiesGoGzippedAndGzippedAnswersAreRead() throws Exception
    {
        for (int n = 240; n <= 241; n++) {
            // A string of n 'm' characters.
            String metadata = new String(new char[n]).replace('\0', 'm');
            HttpPatch patch = HttpHelper.requestPatch(ClientConfig.getAccountUrl(), new JSONObject().put("metadata", metadata));
            // The body {"metadata":"..."} is n plus 15 characters, so n = 240 and 241 give 255 and
            // 256; Content-Encoding must be set exactly when the body length reaches
            // MinBytesToGZIP, and the echoed metadata below shows the server read both forms.
            assertEquals(n + 15 >= HttpHelper.MinBytesToGZIP, patch.getFirstHeader("Content-Encoding") != null);
            HttpHelper.Response response = HttpHelper.sendRequestExt(-1, patch, account());
            assertEquals(metadata, new JSONObject(response.Data).getString("metadata"));
            // The answer's headers name gzip while response.Data still holds readable JSON, so the
            // helper unpacks compressed answers.
            assertTrue(Arrays.toString(response.Headers).toLowerCase().contains("content-encoding: gzip"));
        }
    }

    @Test
    public void aBlankApiKeySendsNothing() throws Exception
    {
        ClientConfig.setApiKey(" ", activity);
        // A key of only whitespace counts as missing: the call throws before any request reaches
        // the stub.
        assertThrows(ApiKeyNotFoundException.class, () -> HttpHelper.getEntity(-1, ClientConfig.getAccountUrl(), account()));
        assertTrue(stub.requests().isEmpty());
    }

    /**
     * Records one callback's outcome; the fields are volatile because a callback sets them while
     * the test thread polls. done() needs a non-null value or error, so a success without a result
     * records true. onMain stays true only if every set call ran on the main looper.
     */
    private static class Got
    {
        volatile Object value;
        volatile Exception error;
        volatile boolean onMain = true;

        void set(Object v, Exception e) { onMain &= Looper.myLooper() == Looper.getMainLooper(); value = v; error = e; }

        boolean done() { return value != null || error != null; }
    }

    private AsyncRequest<String> request(Got got)
    {
        return new AsyncRequest<String>(account()) {
            // The request's result is the profile's metadata string.
            protected String parseJson(JSONObject o) { return o.optString("metadata"); }
            protected void onSuccess(String r) { got.set(r, null); }
            protected void onFailure(Exception e) { got.set(null, e); }
        };
    }

    private AsyncRequestArray<String> requestArray(Got got)
    {
        return new AsyncRequestArray<String>(account()) {
            // Returning null for an item marked hidden keeps it out of the list passed to
            // onSuccess, as the one-element list below shows.
            protected String parseJson(JSONObject o) { return o.optBoolean("hidden") ? null : o.optString("title"); }
            protected void onSuccess(List<String> r) { got.set(r, null); }
            protected void onFailure(Exception e) { got.set(null, e); }
        };
    }

    private void patch(Got got, JSONObject json)
    {
        // AsyncPost's onSuccess carries no result, so true marks completion for Got.done().
        new AsyncPost(account()) {
            protected void onSuccess() { got.set(true, null); }
            protected void onFailure(Exception e) { got.set(null, e); }
        }.startPatch(ClientConfig.getAccountUrl(), json);
    }

    @Test
    public void asyncResultsAndFailuresReachTheStartingThread() throws Exception
    {
        Got posted = new Got(), failed = new Got(), read = new Got(), list = new Got();
        patch(posted, new JSONObject().put("metadata", "m1"));
        // Waiting for the patch first means the GET below reads the metadata it wrote.
        await(posted::done);
        request(read).startGet(ClientConfig.getAccountUrl());
        // Two remote-content items are queued on the stub; the second is hidden and filtered out
        // by requestArray's parseJson.
        stub.addResource("{\"title\":\"a\"}");
        stub.addResource("{\"title\":\"b\",\"hidden\":true}");
        requestArray(list).startGet(ClientConfig.getRemoteContentUrl());
        // Only the next PATCH fails, so the earlier patch is unaffected and this one gets the 400.
        stub.failNext("PATCH /api/v2/profile", 400, "Bad metadata", "invalid");
        patch(failed, new JSONObject());
        await(() -> read.done() && list.done() && failed.done());
        assertEquals("m1", read.value);
        assertEquals(Collections.singletonList("a"), list.value);
        assertEquals("invalid", ((ServerSideException) failed.error).getReason());
        // Every callback, success or failure, ran on the main looper.
        assertTrue(posted.onMain && read.onMain && list.onMain && failed.onMain);
    }

    @Test
    public void a503IsRetriedAfterTheSetDelayOnly() throws Exception
    {
        // One plain GET first, so the profile request count starts at 1.
        HttpHelper.getEntity(-1, ClientConfig.getAccountUrl(), account());
        Got retried = new Got(), failed = new Got();
        stub.failNext("GET /api/v2/profile", 503, "Busy", "busy");
        // The second argument is the retry delay in seconds: after the 503 a retry is scheduled on
        // the main looper 2000 ms ahead, and it runs only once the looper's clock is advanced.
        request(retried).startGet(ClientConfig.getAccountUrl(), 2f);
        await(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
        assertEquals(2000, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
        // Two requests so far: the plain GET and the failed attempt.
        assertEquals(2, count("GET /api/v2/profile"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(retried::done);
        assertNull(retried.error);
        // The retry ran once and succeeded.
        assertEquals(3, count("GET /api/v2/profile"));
        stub.failNext("GET /api/v2/remote_resources", 503, "Busy", "busy");
        // Started without a delay, the array request does not retry: the 503 reaches onFailure
        // after a single request.
        requestArray(failed).startGet(ClientConfig.getRemoteContentUrl());
        await(failed::done);
        assertEquals(503, ((ServerSideException) failed.error).getStatusCode());
        assertEquals(1, count("GET /api/v2/remote_resources"));
    }
}
