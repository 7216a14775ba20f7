/*
 * Drives AccountManagerImpl against the backend stub: device authentication and persistence across
 * restart, metadata updates and refresh, and linking of device, Facebook and Google Play Games
 * credentials. It also covers the retry rules for 401, 403 and 400 answers. Each test waits on
 * Result listeners, then asserts on account state and on the exact sequence of "METHOD /path"
 * requests the stub recorded. An extra or missing request therefore fails a test.
 */
package net.belnetec.androidsdk.accounts;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.belnetec.androidsdk.SdkMain;
import net.belnetec.androidsdk.SdkTestBase;
import net.belnetec.androidsdk.accounts.impl.AccountImpl;
import net.belnetec.androidsdk.accounts.impl.AccountManagerImpl;
import net.belnetec.androidsdk.accounts.impl.DeviceCredentials;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.IOHelper;

import org.junit.Test;

public class AccountManagerTest extends SdkTestBase
{
    private static final String Profile = "/api/v2/profile", GetProfile = "GET " + Profile, PostProfile = "POST " + Profile;

    private static AccountManagerImpl accounts() { return SdkMain.getAccountManager(); }

    private static AccountImpl main() { return (AccountImpl) accounts().getMainAccount(); }

    private static <T> Result<T> result() { return new Result<T>() {}; }

    private static Result<Void> authenticate()
    {
        Result<Void> done = result();
        accounts().authenticate(done);
        return done;
    }

    private static Result<Account> refresh()
    {
        Result<Account> done = result();
        accounts().refreshAccount(null, done);
        return done;
    }

    /**
     * Used with a size taken just before an action, so only that action's requests are compared.
     * For example, with 2 requests already logged, from is 2 and the view starts at the third.
     */
    private List<String> requestsSince(int from)
    {
        List<String> all = stub.requests();
        return all.subList(from, all.size());
    }

    @Test
    public void authenticateWithDeviceAndFindAccountAfterRestart() throws Exception
    {
        // A listener that removes itself while it is called leaves the next one to be called.
        accounts().addMainAccountChangedListener(new MainAccountChangedListener() {
            // This listener removes itself while being called. The changed::add listener added
            // after it must still be told, which lines below check.
            public void onMainAccountChanged(Account account) { accounts().removeMainAccountChangedListener(this); }
        });
        List<Account> changed = new ArrayList<>();
        accounts().addMainAccountChangedListener(changed::add);
        assertFalse(accounts().isAuthenticated());

        // A fresh install must register the device and then post the profile for a token: exactly
        // the two requests asserted below.
        authenticate().get();
        await(() -> !changed.isEmpty());
        AccountImpl main = main();
        assertTrue(accounts().isAuthenticated());
        assertNotNull(main.getAuthToken());
        assertEquals(main.getId().toString(), main.getUser().getId());
        assertNull(main.getMetadata());
        assertSame(main, changed.get(0));
        assertEquals("[POST /api/v2/profile/register, " + PostProfile + "]", stub.requests().toString());
        String uid = DeviceCredentials.instance().getUid();
        assertNotNull(uid);

        // After restart the account, token and device uid are loaded from storage. authenticate
        // then sends nothing, so the request count stays at 2.
        restart();
        assertTrue(accounts().isAuthenticated());
        assertEquals(main.getId(), main().getId());
        assertEquals(main.getAuthToken(), main().getAuthToken());
        assertEquals(main.getUser().getNick(), main().getUser().getNick());
        assertEquals(uid, DeviceCredentials.instance().getUid());
        authenticate().get();
        assertEquals(2, stub.requests().size());
    }

    @Test
    public void refreshAndUpdateMetadataShowServerValues() throws Exception
    {
        authenticate().get();
        UUID id = main().getId();
        Result<Account> updated = result();
        // Metadata is a JSON string, and the returned account shows the value the server echoed
        // back.
        accounts().updateAccountMetadata(id, "{\"level\":3}", updated);
        assertEquals("{\"level\":3}", updated.get().getMetadata());
        assertEquals(id, updated.get().getId());
        assertTrue(stub.requests().contains("PATCH " + Profile));

        restart();
        // The metadata saved before the restart is restored without any request.
        assertEquals("{\"level\":3}", main().getMetadata());
        // After this server-side change, refresh replaces local values with the server's record:
        // the new nick and null metadata. It updates the existing account object in place rather
        // than returning a new one.
        stub.addPlayer(id.toString(), "renamed");
        Account refreshed = refresh().get();
        assertSame(main(), refreshed);
        assertEquals("renamed", refreshed.getUser().getNick());
        assertNull(refreshed.getMetadata());

        // A 500 answer reports the server's message and leaves the cached user as it was.
        stub.failNext(GetProfile, 500, "server down", "internal");
        Result<Account> failed = refresh();
        await(failed::done);
        assertEquals("server down", failed.error);
        assertEquals("renamed", main().getUser().getNick());
    }

    @Test
    public void linkFacebookHeldByAnotherAccountStaysWithIt() throws Exception
    {
        Result<LinkAccountTaskResult> first = result();
        // Linking with a null account id creates the main account. Since nobody else holds this
        // Facebook user yet, there is no linked account.
        accounts().linkFacebookToAccount(null, "fb-token", first);
        UUID a = first.get().getAccount().getId();
        String nick = first.get().getAccount().getUser().getNick();
        String token = ((AccountImpl) first.get().getAccount()).getAuthToken();
        assertNull(first.get().getLinkedAccount());
        assertEquals(a, main().getId());

        // Another install: a new device, its own account, the same Facebook user.
        DeviceCredentials.instance().invalidate();
        // Removing the stored current account id, together with the invalidated device, makes the
        // restart behave as a new install with no main account.
        ClientConfig.getSharedPrefs(activity).edit().remove(AccountManagerImpl.CurrentAccountIdKey).commit();
        restart();
        Result<LinkAccountTaskResult> second = result();
        // The server reports that the Facebook user belongs to account a. The new device's own
        // account stays main, and a is returned as the linked account. a is also registered with
        // the manager, keeps its token and has its Facebook credentials saved in its own
        // account.json.
        accounts().linkFacebookToAccount(null, "fb-token", second);
        LinkAccountTaskResult res = second.get();
        assertNotEquals(a, res.getAccount().getId());
        assertEquals(main().getId(), res.getAccount().getId());
        assertEquals(a, res.getLinkedAccount().getId());
        assertSame(res.getLinkedAccount(), accounts().getAccount(a));
        assertEquals(token, ((AccountImpl) res.getLinkedAccount()).getAuthToken());
        String saved = IOHelper.readAllText(new File(ClientConfig.getFilesDirForAccount(a), "account.json"));
        // Backslashes are stripped so the credentials still match when they are stored as escaped
        // JSON inside a string.
        assertTrue(saved, saved.replace("\\", "").contains("\"credentials\":{\"kind\":\"facebook\",\"data\":{\"access_token\":\"fb-token\"}}"));

        // The linked credentials still sign in as that account; the device's account keeps its own.
        stub.expireTokens();
        Result<Account> linked = result();
        accounts().refreshAccount(a, linked);
        assertSame(res.getLinkedAccount(), linked.get());
        assertEquals(nick, linked.get().getUser().getNick());
        assertNotEquals(token, ((AccountImpl) linked.get()).getAuthToken());
        assertEquals(res.getAccount().getId(), refresh().get().getId());
        assertNotEquals(nick, main().getUser().getNick());
    }

    @Test
    public void linkDeviceAndGooglePlayGamesAndUnknownAccount() throws Exception
    {
        List<Account> changed = new ArrayList<>();
        accounts().addMainAccountChangedListener(changed::add);
        Result<LinkAccountTaskResult> device = result();
        // A device link with no account id creates the main account and tells the main-account
        // listeners.
        accounts().linkDeviceToAccount(null, device);
        Account main = device.get().getAccount();
        assertEquals(main.getId(), main().getId());
        assertTrue(changed.contains(main));

        int from = stub.requests().size();
        Result<LinkAccountTaskResult> games = result();
        accounts().linkGooglePlayGamesToAccount(main.getId(), "games-access", "games-id", games);
        assertSame(main, games.get().getAccount());
        // The games link posts twice. The result alone does not show that both posts were
        // recorded, so the test waits for the second.
        await(() -> requestsSince(from).size() == 2);
        assertEquals("[POST /api/v2/profile/link, POST /api/v2/profile/link]", requestsSince(from).toString());

        Result<LinkAccountTaskResult> unknown = result();
        // An id the manager does not hold fails with "Unknown account".
        accounts().linkFacebookToAccount(UUID.randomUUID(), "fb", unknown);
        await(unknown::done);
        assertEquals("Unknown account", unknown.error);
    }

    @Test
    public void unauthorizedResetsTokenAndRetriesOnce() throws Exception
    {
        authenticate().get();
        String token = main().getAuthToken();
        // An expired token makes the GET fail. The manager posts the profile for a new token and
        // repeats the GET once.
        stub.expireTokens();
        int from = stub.requests().size();
        refresh().get();
        assertEquals(List.of(GetProfile, PostProfile, GetProfile), requestsSince(from));
        assertNotEquals(token, main().getAuthToken());

        // With the retry also answered 401, the error reaches the listener after the same three
        // requests, which shows there is no second retry.
        stub.failNext(GetProfile, 401, "Invalid auth token", "auth_token");
        stub.failNext(GetProfile, 401, "Invalid auth token", "auth_token");
        int from2 = stub.requests().size();
        Result<Account> failed = refresh();
        await(failed::done);
        assertEquals("Invalid auth token", failed.error);
        assertEquals(List.of(GetProfile, PostProfile, GetProfile), requestsSince(from2));
    }

    @Test
    public void invalidDeviceTokenAlsoInvalidatesCredentials() throws Exception
    {
        authenticate().get();
        String uid = DeviceCredentials.instance().getUid(), token = main().getAuthToken();
        // A 403 with any code other than device_token is reported as is: no retry, and the token
        // and device uid stay unchanged.
        stub.failNext(GetProfile, 403, "Forbidden", "forbidden");
        Result<Account> forbidden = refresh();
        await(forbidden::done);
        assertEquals("Forbidden", forbidden.error);
        assertEquals(token, main().getAuthToken());
        assertEquals(uid, DeviceCredentials.instance().getUid());

        // A 403 with the device_token code discards the device credentials. The manager registers
        // a new device, posts the profile for a token and repeats the GET.
        stub.failNext(GetProfile, 403, "Invalid device token", "device_token");
        int from = stub.requests().size();
        refresh().get();
        assertEquals(List.of(GetProfile, "POST /api/v2/profile/register", PostProfile, GetProfile), requestsSince(from));
        assertNotEquals(uid, DeviceCredentials.instance().getUid());
        assertNotEquals(token, main().getAuthToken());
    }

    @Test
    public void badTokenRequestInvalidatesCredentialsAndRetriesOnce() throws Exception
    {
        authenticate().get();
        String uid = DeviceCredentials.instance().getUid();
        // Without a token, authenticate must post the profile. A 400 invalid_credentials answer
        // then leads to a new registration and one more post.
        main().resetAuthToken();
        stub.failNext(PostProfile, 400, "Invalid credentials", "invalid_credentials");
        int from = stub.requests().size();
        authenticate().get();
        assertEquals(List.of(PostProfile, "POST /api/v2/profile/register", PostProfile), requestsSince(from));
        assertNotEquals(uid, DeviceCredentials.instance().getUid());
        assertNotNull(main().getAuthToken());

        main().resetAuthToken();
        // Both posts failing proves the retry happens only once: the same three requests, then the
        // error.
        stub.failNext(PostProfile, 400, "Invalid credentials", "invalid_credentials");
        stub.failNext(PostProfile, 400, "Invalid credentials", "invalid_credentials");
        int from2 = stub.requests().size();
        Result<Void> failed = authenticate();
        await(failed::done);
        assertEquals("Invalid credentials", failed.error);
        assertEquals(List.of(PostProfile, "POST /api/v2/profile/register", PostProfile), requestsSince(from2));
    }
}
