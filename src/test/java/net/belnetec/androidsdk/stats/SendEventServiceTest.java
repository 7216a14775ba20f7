package net.belnetec.androidsdk.stats;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.belnetec.androidsdk.SdkMain;
import net.belnetec.androidsdk.SdkTestBase;
import net.belnetec.androidsdk.leaderboards.Leaderboard;
import net.belnetec.androidsdk.leaderboards.LeaderboardScoreCache;
import net.belnetec.androidsdk.stats.send.BackupFileManager;
import net.belnetec.androidsdk.stats.send.SendEventService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

public class SendEventServiceTest extends SdkTestBase
{
    private static final Leaderboard Board = new Leaderboard("lb");

    private static Application app() { return RuntimeEnvironment.getApplication(); }

    /**
     * Writes one event as a backup file. Only the file this call adds gets the given modification
     * time, so a test can make a later-written backup count as older.
     */
    private static void backup(String name, long modified)
    {
        List<String> before = Arrays.asList(BackupFileManager.getBackupFiles(app()));
        BackupFileManager.saveEventsToFile(new ArrayList<>(Arrays.asList("{\"name\":\"" + name + "\"}")), app());
        for (String file : BackupFileManager.getBackupFiles(app()))
            if (!before.contains(file))
                new File(app().getFilesDir(), file).setLastModified(modified);
    }

    /**
     * Creates the service, delivers one start command, then runs the main looper until the service
     * has stopped itself.
     */
    private static void runService() throws Exception
    {
        ServiceController<SendEventService> service = Robolectric.buildService(SendEventService.class).create().startCommand(0, 1);
        await(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    /**
     * Sets the active network to a connected Wi-Fi network, or to none. After sending the
     * broadcast, await with a condition that is already true idles the looper exactly once, which
     * lets the receivers run.
     */
    private void broadcast(boolean network) throws Exception
    {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(network ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> true);
    }

    @Test
    public void serviceSendsScoresThenBackupsOldestFirstInAFreshProcess() throws Exception
    {
        // Reports free space on the data directory before any backup is written.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);
        LeaderboardScoreCache.getInstance().placeScore(7, new Leaderboard[]{Board}, -1, new Date(), null);
        long now = System.currentTimeMillis();
        backup("new", now);
        Thread.sleep(2);
        // Written second but dated a minute earlier, so the service must send "old" before "new".
        backup("old", now - 60000);
        // Drops the managers and caches, so the service builds what it needs on first use.
        resetStatics();

        // Enough failures are queued that the first run sends nothing and both backups stay on
        // disk.
        stub.failNext("/api/v2/scores", 500, "down", "internal");
        for (int i = 0; i < 10; i++)
            stub.failNext("/api/v2/statistics", 500, "down", "internal");
        runService();
        assertTrue(stub.scores().isEmpty());
        assertTrue(stub.statistics().isEmpty());
        assertEquals(2, BackupFileManager.getBackupFiles(app()).length);

        // The second run gets normal answers: one score, then two statistics posts in backup-age
        // order, after which the backups and the score queue are empty.
        resetStatics();
        runService();
        assertEquals(1, stub.scores().size());
        assertEquals(2, stub.statistics().size());
        assertEquals("old", ((Map<?, ?>) stub.statistics().get(0).get(0)).get("name"));
        assertEquals("new", ((Map<?, ?>) stub.statistics().get(1).get(0)).get("name"));
        assertEquals(0, BackupFileManager.getBackupFiles(app()).length);
        assertEquals(0, LeaderboardScoreCache.getInstance().getQueueSize());
    }

    @Test
    public void connectivityChangeLoadsScoresStartsTheServiceAndRefreshesContent() throws Exception
    {
        stub.addResource("{\"title\":\"intro\",\"url\":\"http://cdn.example/intro\"}");
        // A separate cache instance stores the score, so the shared queue stays empty until a
        // broadcast with a network loads it from storage.
        new LeaderboardScoreCache().placeScore(3, new Leaderboard[]{Board}, -1, new Date(), null);
        broadcast(false);
        assertNull(shadowOf(app()).getNextStartedService());
        assertEquals(0, LeaderboardScoreCache.getInstance().getQueueSize());
        assertNull(SdkMain.getContentManager().getContentList());

        broadcast(true);
        assertEquals(1, LeaderboardScoreCache.getInstance().getQueueSize());
        assertEquals(SendEventService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        await(() -> SdkMain.getContentManager().getContentList() != null);
        assertEquals("intro", SdkMain.getContentManager().getContentList().get(0).getString("title"));

        // Once the queue is sent, only a new backup file makes a broadcast start the service
        // again.
        LeaderboardScoreCache.getInstance().sendCachedScoreSync(app());
        broadcast(true);
        assertNull(shadowOf(app()).getNextStartedService());
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);
        backup("e", System.currentTimeMillis());
        broadcast(true);
        assertNotNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void contentListIsNullUntilARefreshSucceeds() throws Exception
    {
        var content = SdkMain.getContentManager();
        stub.failNext("/api/v2/remote_resources", 500, "down", "internal");
        Result<List<JSONObject>> failed = new Result<List<JSONObject>>() {};
        content.refreshContentList(failed);
        await(failed::done);
        assertNotNull(failed.error);
        assertNull(content.getContentList());

        stub.addResource("{\"title\":\"a\"}");
        stub.addResource("{\"title\":\"b\"}");
        Result<List<JSONObject>> loaded = new Result<List<JSONObject>>() {};
        content.refreshContentList(loaded);
        assertEquals(2, loaded.get().size());
        assertEquals("b", loaded.value.get(1).getString("title"));
        // The manager keeps the same list object it handed to the listener.
        assertSame(loaded.value, content.getContentList());
    }
}
