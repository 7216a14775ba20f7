package net.belnetec.androidsdk.storage;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.nio.file.Files;
import java.util.UUID;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.SdkMain;
import net.belnetec.androidsdk.SdkTestBase;
import net.belnetec.androidsdk.accounts.impl.AccountManagerImpl;
import net.belnetec.androidsdk.accounts.impl.DeviceCredentials;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.HttpHelper;

import org.junit.Before;
import org.junit.Test;

public class CloudSaveTest extends SdkTestBase
{
    private CloudSaveManager saves;

    @Before
    public void authenticate() throws Exception
    {
        Result<Void> r = new Result<Void>() { };
        SdkMain.getAccountManager().authenticate(r);
        r.get();
        saves = SdkMain.getStorageManager();
    }

    private File source(String text, long modified) throws Exception
    {
        File f = File.createTempFile("src", ".bin", activity.getFilesDir());
        Files.write(f.toPath(), text.getBytes());
        f.setLastModified(modified);
        return f;
    }

    @Override
    protected void restart() throws Exception
    {
        super.restart();
        saves = SdkMain.getStorageManager();
    }

    /** The save's bytes as the stand-in holds them for the main account. */
    private String download(String name) throws Exception
    {
        File out = new File(activity.getFilesDir(), "down");
        HttpHelper.downloadContentToFileAuthorized(-1, ClientConfig.getStorageDownloadUrl(name), out, SdkInternal.getMainAccount(), null);
        return new String(Files.readAllBytes(out.toPath()));
    }

    private CloudSave[] refresh() throws Exception
    {
        Listener l = new Listener();
        saves.refreshSaveGameList(null, l);
        await(() -> l.saves != null || l.error != null);
        assertNull(l.error);
        return l.saves;
    }

    static class Listener implements CloudSaveRequestListener
    {
        volatile CloudSave[] saves;
        volatile String error;

        public void onQuerySucceeded(CloudSave[] s) { saves = s; }

        public void onQueryFailed(String message) { error = String.valueOf(message); }
    }

    @Test
    public void putKeepsTheSaveAndANewStartFindsItAgain() throws Exception
    {
        UUID me = SdkMain.getAccountManager().getMainAccount().getId();
        CloudSave save = saves.put(source("level 3", 1500000000000L), "Slot_1", null);
        assertEquals("level 3", new String(Files.readAllBytes(save.getFile().toPath())));
        assertEquals(1500000000000L, save.getFile().lastModified());
        assertEquals(new File(ClientConfig.getCacheDirForAccounts(), me + "/saves/Slot_1"), save.getFile());
        assertSame(save, saves.getSaveGame("slot_1"));
        assertSame(save, saves.getOrCreateNew("SLOT_1"));
        assertSame(save, saves.put(source("level 4", 1600000000000L), "sLoT_1", me));
        assertEquals("level 4", new String(Files.readAllBytes(save.getFile().toPath())));
        CloudSave empty = saves.getOrCreateNew("empty");
        assertFalse(empty.getFile().exists());
        assertEquals(2, saves.getSaveGameList(null).size());
        File other = new File(ClientConfig.getCacheDirForAccounts(), UUID.randomUUID() + "/saves/theirs");
        File scanned = new File(save.getFile().getParentFile(), "copied");
        assertTrue(other.getParentFile().mkdirs() && other.createNewFile() && scanned.createNewFile());
        assertTrue(new File(ClientConfig.getCacheDirForAccounts(), "not-an-account/saves/x").mkdirs());

        restart();
        assertEquals(me, SdkMain.getAccountManager().getMainAccount().getId());
        assertEquals(save, saves.getSaveGame("SLOT_1", me));
        assertNotNull(saves.getSaveGame("copied"));
        assertNull(saves.getSaveGame("theirs"));
        assertEquals(2, saves.getSaveGameList(me).size());
        assertEquals(3, ((CloudSaveManagerImpl) saves).getAllSaveGameList().size());
    }

    @Test
    public void identifiersOtherThanAsciiLettersDigitsUnderscoreAndDashAreRefused() throws Exception
    {
        File src = source("x", 1500000000000L);
        for (String bad : new String[]{"slot 1", "slot.1", "slöt", "../up", "", null})
        {
            try
            {
                saves.put(src, bad, null);
                fail(bad);
            }
            catch (IllegalArgumentException expected) { }
            try
            {
                saves.getOrCreateNew(bad);
                fail(bad);
            }
            catch (IllegalArgumentException expected) { }
        }
        try
        {
            saves.put(new File(src.getPath() + ".missing"), "ok", null);
            fail();
        }
        catch (FileNotFoundException expected) { }
        assertTrue(saves.getSaveGameList(null).isEmpty());
        assertNotNull(saves.put(src, "aZ-09_", null));
    }

    @Test
    public void flushUploadsWhatIsNotOnTheServerAndAGameCanDownloadIt() throws Exception
    {
        CloudSave a = saves.put(source("aaa", 1500000000000L), "a", null);
        CloudSave b = saves.put(source("bbb", 1500000000000L), "b", null);
        assertFalse(a.hasCopyOnServer() || a.uploadedToServer());
        saves.flush();
        assertTrue(a.uploadedToServer() && b.uploadedToServer());

        assertEquals("bbb", download("b"));

        saves.put(source("aaa2", 1600000000000L), "a", null);
        assertTrue(a.hasCopyOnServer() && !a.uploadedToServer());
        int before = stub.requests().size();
        saves.flush();
        assertEquals(1, stub.requests().size() - before);
        assertTrue(a.uploadedToServer());

        restart();
        assertTrue(saves.getSaveGame("a").uploadedToServer() && saves.getSaveGame("b").uploadedToServer());
        assertEquals("aaa2", download("a"));
    }

    @Test
    public void refreshMergesTheServerListAndFailsToTheListener() throws Exception
    {
        CloudSave a = saves.put(source("aaa", 1500000000000L), "a", null);
        CloudSave b = saves.put(source("bbb", 1500000000000L), "b", null);
        saves.flush();
        CloudSave c = saves.put(source("ccc", 1500000000000L), "c", null);
        HttpHelper.sendDelete(-1, new URL(ClientConfig.getStorageDeleteUrl("b")), SdkInternal.getMainAccount());

        CloudSave[] merged = refresh();
        assertEquals(2, merged.length);
        assertNull(saves.getSaveGame("b"));
        assertFalse(b.getFile().exists());
        assertSame(a, saves.getSaveGame("a"));
        assertSame(c, saves.getSaveGame("c"));

        saves.clearCache();
        assertTrue(saves.getSaveGameList(null).isEmpty());
        assertFalse(a.getFile().exists() || c.getFile().exists());
        restart();
        assertTrue(saves.getSaveGameList(null).isEmpty());

        merged = refresh();
        assertEquals(1, merged.length);
        CloudSave serverOnly = saves.getSaveGame("A");
        assertTrue(serverOnly.hasCopyOnServer() && serverOnly.uploadedToServer() && !serverOnly.getFile().exists());

        stub.failNext("GET /api/v2/game_saves", 500, "Storage down", "internal");
        Listener l = new Listener();
        saves.refreshSaveGameList(null, l);
        await(() -> l.error != null);
        assertTrue(l.error, l.error.contains("Storage down"));
        assertNull(l.saves);
    }

    @Test
    public void deleteGoesAtOnceLocallyAndServerFirstOtherwise() throws Exception
    {
        CloudSave local = saves.put(source("l", 1500000000000L), "local", null);
        Result<Void> r = new Result<Void>() { };
        saves.delete(local, r);
        assertTrue(r.succeeded);
        assertNull(saves.getSaveGame("local"));
        assertFalse(local.getFile().exists());

        CloudSave up = saves.put(source("u", 1500000000000L), "up", null);
        saves.flush();
        stub.failNext("DELETE /api/v2/game_saves/up", 500, "No", "internal");
        Result<Void> failed = new Result<Void>() { };
        saves.delete(up, failed);
        await(failed::done);
        assertNotNull(failed.error);
        assertSame(up, saves.getSaveGame("up"));
        assertTrue(up.getFile().exists());

        Result<Void> ok = new Result<Void>() { };
        saves.delete(up, ok);
        ok.get();
        assertNull(saves.getSaveGame("up"));
        assertFalse(up.getFile().exists());
        assertEquals(0, refresh().length);
    }

    @Test
    public void anExpiredTokenIsRenewedOnceForUploadAndDelete() throws Exception
    {
        CloudSave save = saves.put(source("level 5", 1500000000000L), "slot", null);
        stub.expireTokens();
        saves.flush();
        assertTrue(save.uploadedToServer());
        assertEquals(2, count("POST /api/v2/profile"));
        assertEquals(2, count("POST /api/v2/game_saves"));
        assertEquals("level 5", download("slot"));

        stub.expireTokens();
        Result<Void> deleted = new Result<Void>() { };
        saves.delete(save, deleted);
        deleted.get();
        assertEquals(0, refresh().length);
    }

    @Test
    public void refreshingOneAccountLeavesAnotherAccountsSaves() throws Exception
    {
        UUID a = SdkMain.getAccountManager().getMainAccount().getId();
        CloudSave aShared = saves.put(source("a", 1500000000000L), "shared", null);
        CloudSave aOnly = saves.put(source("a", 1500000000000L), "a_only", null);
        saves.flush();
        String aRecord = ((CloudSaveImpl) aShared).toJson().toString();

        // A new account on this device becomes the main one; the first stays on disk.
        DeviceCredentials.instance().invalidate();
        ClientConfig.getSharedPrefs(activity).edit().remove(AccountManagerImpl.CurrentAccountIdKey).commit();
        restart();
        authenticate();
        saves.put(source("b", 1500000000000L), "shared", null);
        CloudSave bOnly = saves.put(source("b", 1500000000000L), "b_only", null);
        saves.flush();
        HttpHelper.sendDelete(-1, new URL(ClientConfig.getStorageDeleteUrl("b_only")), SdkInternal.getMainAccount());

        assertEquals(3, refresh().length);
        assertNull(saves.getSaveGame("b_only"));
        assertFalse(bOnly.getFile().exists());
        assertEquals(2, saves.getSaveGameList(a).size());
        assertTrue(saves.getSaveGame("a_only", a).getFile().exists());
        assertEquals(aRecord, ((CloudSaveImpl) saves.getSaveGame("shared", a)).toJson().toString());
    }

    @Test
    public void aMergedListIsFoundByTheNextStartAfterDispose() throws Exception
    {
        saves.put(source("kept", 1500000000000L), "kept", null);
        saves.put(source("dropped", 1500000000000L), "dropped", null);
        saves.flush();
        HttpHelper.sendDelete(-1, new URL(ClientConfig.getStorageDeleteUrl("dropped")), SdkInternal.getMainAccount());
        File other = new File(activity.getFilesDir(), "other");
        Files.write(other.toPath(), "other device".getBytes());
        HttpHelper.uploadFile(-1, other, new URL(ClientConfig.getStorageUploadUrl()), SdkInternal.getMainAccount());
        assertEquals(2, refresh().length);

        SdkMain.dispose();
        assertFalse(SdkMain.inited());
        restart();
        assertNull(saves.getSaveGame("dropped"));
        assertNotNull(saves.getSaveGame("kept"));
        assertTrue(saves.getSaveGame("other").hasCopyOnServer());
    }
}
