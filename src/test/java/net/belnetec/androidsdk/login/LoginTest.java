/*
 * Drives LoginManager against the stub backend: the web login screen in LoginWebActivity,
 * automatic login at init from a stored key or a session cookie, Facebook login, logout and avatar
 * downloads. Events records what the LoginListener and AvatarListener are told, and Result
 * collects a single task's outcome, so tests check both paths. The WebView never really loads;
 * load and error call its WebViewClient directly with the callbacks a page load or failure would
 * raise. ClientConfig is read back to see which key and user id were stored.
 */
package net.belnetec.androidsdk.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import net.belnetec.androidsdk.SdkMain;
import net.belnetec.androidsdk.SdkTestBase;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.storage.CloudSave;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends SdkTestBase
{
    /**
     * Implements both listener interfaces so one object can go to init and to the avatar calls;
     * the fields are volatile because callbacks set them while the test thread polls. Both failure
     * callbacks write the same failed field.
     */
    static class Events implements LoginListener, AvatarListener
    {
        volatile UserProfile profile;
        volatile String failed;
        volatile int logouts;
        volatile File file;

        public void onLoginSucceeded(UserProfile p) { profile = p; }
        public void onLoginFailed(String e) { failed = e; }
        public void onLogout() { logouts++; }
        public void onDownloadSucceeded(File f) { file = f; }
        public void onDownloadFailed(String e) { failed = e; }
    }

    private final Events events = new Events();

    private LoginManager manager() { return SdkMain.getLoginManager(); }

    /** init(listener) with no stored key and no web session: the auto-login asks the token URL and gives up. */
    private void initNoUser() throws Exception
    {
        manager().init(events);
        await(() -> stub.requests().contains("GET /ui/user/token"));
    }

    /**
     * Stores key as the user key first, so init logs in with it; returns a fresh Events once its
     * profile arrives, leaving the shared events field untouched.
     */
    private Events autoLogin(String key) throws Exception
    {
        ClientConfig.setUserKey(key, activity);
        Events e = new Events();
        manager().init(e);
        await(() -> e.profile != null);
        return e;
    }

    /** A Facebook login whose request to path fails; returns what the task listener is told. */
    private String failedFacebookLogin(String path) throws Exception
    {
        stub.failNext(path, 500, "down", "internal");
        Result<Void> task = new Result<>();
        manager().facebookLogin("fb-access", task);
        await(task::done);
        return task.error;
    }

    /** Starts the login screen as login() asks and returns its activity. */
    private LoginWebActivity openScreen()
    {
        manager().login();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginWebActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LoginWebActivity.class, intent).setup().get();
    }

    private static WebView webView(LoginWebActivity a)
    {
        // The login screen's WebView is the first child of the activity's content view.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** What a WebView reports for a page it loads, and for a page that fails. */
    private static void load(WebView view, String url)
    {
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, url, null);
        client.onPageFinished(view, url);
    }

    private static void error(WebView view, String url)
    {
        // A main-frame GET of url that is no redirect and has no headers; the error reported for
        // it is a host lookup failure.
        WebResourceRequest request = new WebResourceRequest()
        {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        WebResourceError error = new WebResourceError()
        {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        shadowOf(view).getWebViewClient().onReceivedError(view, request, error);
    }

    @Test
    public void loginScreenTokenUrlLogsIn() throws Exception
    {
        String key = stub.addWebUser("alice", "pw");
        initNoUser();
        LoginWebActivity screen = openScreen();
        WebView view = webView(screen);
        // The screen starts on the login URL, and loading that page does not close it.
        assertEquals(ClientConfig.getLoginUrl(), shadowOf(view).getLastLoadedUrl());
        load(view, ClientConfig.getLoginUrl());
        assertFalse(screen.isFinishing());

        // Reaching the token URL with auth_token hides the WebView, closes the screen and logs in
        // with that token, which becomes the stored user key.
        load(view, ClientConfig.getTokenUrl() + "?auth_token=" + key);
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertTrue(screen.isFinishing());
        await(() -> events.profile != null);
        assertEquals("alice", events.profile.getNick());
        assertEquals(key, ClientConfig.getUserKey());
        assertTrue(manager().isLoggedIn());

        // Once logged in, login() starts no screen.
        manager().login();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loginScreenCancelsAndFailsOnTokenUrlError() throws Exception
    {
        initNoUser();
        LoginWebActivity screen = openScreen();
        // A second login() while the screen is open starts none.
        manager().login();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The cancel URL and the Back button each close the screen.
        load(webView(screen), ClientConfig.getCancelLoginUrl());
        assertTrue(screen.isFinishing());
        screen = openScreen();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());

        screen = openScreen();
        WebView view = webView(screen);
        // A load error closes the screen only when it concerns the token URL, and the listener is
        // told which URL failed.
        error(view, ClientConfig.getLoginUrl());
        assertFalse(screen.isFinishing());
        error(view, ClientConfig.getTokenUrl());
        assertTrue(screen.isFinishing());
        assertEquals("Error accessing " + ClientConfig.getTokenUrl(), events.failed);
        screen = openScreen();
        // A token URL without auth_token also closes the screen, with a different error, and
        // nobody is logged in.
        load(webView(screen), ClientConfig.getTokenUrl() + "?lang=en");
        assertTrue(screen.isFinishing());
        assertEquals("Can't get user ID", events.failed);
        assertNull(events.profile);
        assertFalse(manager().isLoggedIn());

        // The default backend's host has a "-", the token ends at the next parameter; the network
        // is off, so its profile is not asked.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ClientConfig.setMainUrl(null, activity);
        load(webView(openScreen()), "https://www.sdk-backend.example/ui/user/token?auth_token=k1&lang=en#top");
        assertEquals("k1", ClientConfig.getUserKey());
    }

    @Test
    public void autoLoginWithStoredKeyFallsBackToCachedProfile() throws Exception
    {
        String key = stub.addWebUser("bob", "pw");
        // The email comes from the stub's profile for bob, and the user id is stored in
        // ClientConfig.
        UserProfile profile = autoLogin(key).profile;
        assertEquals("bob@users.example", profile.getEmail());
        assertEquals(profile.getUserId(), ClientConfig.getUserId());

        // With the stub stopped and the stored user id cleared, a fresh auto-login with the same
        // key still yields bob's id and nick and stores the id again, so the profile comes from a
        // local copy.
        stub.stop();
        SdkMain.init(activity, ApiKey);
        ClientConfig.setUserId(null);
        Events restored = autoLogin(key);
        assertEquals(profile.getUserId(), restored.profile.getUserId());
        assertEquals("bob", restored.profile.getNick());
        assertEquals(profile.getUserId(), ClientConfig.getUserId());
    }

    @Test
    public void disposeSkipsPostedAutoLoginCallback() throws Exception
    {
        ClientConfig.setUserKey(stub.addWebUser("hal", "pw"), activity);
        manager().init(events);
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
            Thread.sleep(10); // until the success callback is posted
        ((LoginManagerImpl) manager()).dispose();
        // Running the posted callback after dispose leaves the listener untold.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(events.profile);
    }

    @Test
    public void autoLoginAsksTokenWithSessionCookie() throws Exception
    {
        initNoUser();
        Thread.sleep(100); // a wrong callback would be posted by now
        await(() -> true);
        assertNull(events.profile);
        assertNull(events.failed);
        assertFalse(manager().isLoggedIn());
        // Without a session the auto-login stops at the token URL and never asks for the profile.
        assertFalse(stub.requests().contains("GET /ui/user/profile"));

        String key = stub.addWebUser("carol", "pw");
        // With the stub's session cookie in the WebView cookie store, a fresh init logs in and
        // stores the key persistently, since reloading it from storage gives the same value.
        CookieManager.getInstance().setCookie(stub.url(), stub.sessionCookie(key));
        SdkMain.init(activity, ApiKey);
        manager().init(events);
        await(() -> events.profile != null);
        assertEquals("carol", events.profile.getNick());
        assertEquals(key, ClientConfig.getUserKey());
        ClientConfig.loadUserKey(activity);
        assertEquals(key, ClientConfig.getUserKey());
    }

    @Test
    public void facebookLoginReachesBothListeners() throws Exception
    {
        initNoUser();
        Result<Void> task = new Result<>();
        manager().facebookLogin("fb-access", task);
        // get() waits for the task; the LoginListener passed to init is told too, with a profile
        // whose nick begins with fb.
        task.get();
        assertTrue(events.profile.getNick().startsWith("fb"));
        assertTrue(stub.requests().contains("GET /ui/user/facebook"));

        Result<Void> again = new Result<>();
        manager().facebookLogin("fb-access", again);
        // A second Facebook login while logged in is refused through its task.
        assertEquals("User already logged in!", again.error);
    }

    @Test
    public void facebookLoginRefusedWhileInProgressAndFailsOnError() throws Exception
    {
        initNoUser();
        String error = failedFacebookLogin("/ui/user/facebook");
        assertTrue(error, error.startsWith("Facebook login failed: "));
        assertEquals(error, events.failed);

        // Started without a task listener; while it runs, another Facebook login is refused and
        // login() opens no screen, and it still ends logged in.
        manager().facebookLogin("fb-access");
        Result<Void> second = new Result<>();
        manager().facebookLogin("fb-access", second);
        assertEquals("Login already in progress!", second.error);
        manager().login();
        assertNull(shadowOf(activity).getNextStartedActivity());
        await(() -> events.profile != null);
        assertTrue(manager().isLoggedIn());
    }

    @Test
    public void facebookProfileFailureRestoresNoLoggedOutUser() throws Exception
    {
        Events e = autoLogin(stub.addWebUser("gus", "pw"));
        manager().logout();
        // When the Facebook login's profile request fails, the logged-out user is not logged back
        // in, and the listener registered at auto-login gets the same message as the task.
        String error = failedFacebookLogin("/ui/user/profile");
        assertTrue(error, error.startsWith("Can't get user profile: "));
        assertEquals(error, e.failed);
        assertFalse(manager().isLoggedIn());

        // After dispose() no LoginListener is left; the task listener is still told.
        ((LoginManagerImpl) manager()).dispose();
        assertEquals(error, failedFacebookLogin("/ui/user/profile"));
    }

    @Test
    public void logoutClearsSessionKeyAndSaves() throws Exception
    {
        CookieManager cookies = CookieManager.getInstance();
        Events e = autoLogin(stub.addWebUser("dave", "pw"));
        // A cookie for the stub's URL that logout must remove.
        cookies.setCookie(stub.url(), "sid=abc");
        Result<Void> auth = new Result<>();
        SdkMain.getAccountManager().authenticate(auth);
        auth.get();
        File src = File.createTempFile("save", ".bin");
        Files.write(src.toPath(), new byte[]{1, 2, 3});
        // A cloud save whose local file logout must delete.
        CloudSave save = SdkMain.getStorageManager().put(src, "slot1", null);
        assertTrue(save.getFile().exists());

        // Logout tells the listener once, clears the cookies, forgets the key in memory and in
        // storage, empties the save list and deletes the save's file.
        manager().logout();
        assertEquals(1, e.logouts);
        assertFalse(manager().isLoggedIn());
        assertNull(cookies.getCookie(stub.url()));
        assertNull(ClientConfig.getUserKey());
        ClientConfig.loadUserKey(activity);
        assertNull(ClientConfig.getUserKey());
        assertTrue(SdkMain.getStorageManager().getSaveGameList(null).isEmpty());
        assertFalse(save.getFile().exists());

        cookies.setCookie(stub.url(), "sid=abc");
        // A logout while nobody is logged in tells no listener and leaves cookies alone.
        manager().logout();
        assertEquals(1, e.logouts);
        assertNotNull(cookies.getCookie(stub.url()));
    }

    /**
     * Downloads the full avatar or the thumbnail through a fresh Events and fails the test on an
     * error callback.
     */
    private File avatar(boolean thumb) throws Exception
    {
        Events e = new Events();
        if (thumb)
            manager().downloadAvatarThumbnail(e);
        else
            manager().downloadAvatar(e);
        await(() -> e.file != null || e.failed != null);
        assertNull(e.failed);
        return e.file;
    }

    private long avatarRequests()
    {
        // Counts the avatar requests the stub recorded, to tell downloads from cache hits.
        return stub.requests().stream().filter(r -> r.startsWith("GET /avatars/")).count();
    }

    @Test
    public void avatarsDownloadedAndCachedUntilUpdated() throws Exception
    {
        Events out = new Events();
        manager().downloadAvatar(out);
        // Both downloads are refused with this message before anyone is logged in.
        assertEquals("Please login first!", out.failed);
        out.failed = null;
        manager().downloadAvatarThumbnail(out);
        assertEquals("Please login first!", out.failed);

        String key = stub.addWebUser("erin", "pw");
        Thread.sleep(20); // the avatar file's (coarse) mtime must not precede avatar_updated_at
        autoLogin(key);
        File full = avatar(false);
        assertEquals("avatar of erin", new String(Files.readAllBytes(full.toPath())));
        assertEquals("avatar ", new String(Files.readAllBytes(avatar(true).toPath())));
        // One request for each of the two images.
        assertEquals(2, avatarRequests());

        Events cached = new Events();
        manager().downloadAvatar(cached);
        // A repeat download returns the same file without asking the server.
        assertEquals(full, cached.file);
        assertEquals(2, avatarRequests());

        stub.updateAvatar(key, "new face".getBytes());
        SdkMain.init(activity, ApiKey);
        autoLogin(key);
        // After the server's avatar changes, a new login's download fetches it again instead of
        // using the cached file.
        assertEquals("new face", new String(Files.readAllBytes(avatar(false).toPath())));
        assertEquals(3, avatarRequests());
    }
}
