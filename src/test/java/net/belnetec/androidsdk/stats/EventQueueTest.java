/*
 * Checks how EventQueue sends statistics to the stub: which events a flush sends and in what
 * order, that running timed events wait until stopped, that thirty queued events go out without a
 * flush, and how server errors lead to retries and then to backup files kept under a size cap and
 * a free-space floor. stub.statistics() lists the batches the stub accepted, one list of event
 * maps per POST.
 */
package net.belnetec.androidsdk.stats;

import static org.junit.Assert.*;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.belnetec.androidsdk.SdkTestBase;
import net.belnetec.androidsdk.stats.send.BackupFile;
import net.belnetec.androidsdk.stats.send.BackupFileManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

public class EventQueueTest extends SdkTestBase
{
    /**
     * Reads the name of the i-th event map in a batch.
     */
    private static Object name(List<Object> batch, int i) { return ((Map<?, ?>) batch.get(i)).get("name"); }

    /**
     * Queues that many failing answers for the statistics endpoint, each used up by one POST.
     */
    private void failStatistics(int times)
    {
        for (int i = 0; i < times; i++)
            stub.failNext("/api/v2/statistics", 500, "busy", "internal");
    }

    @Test
    public void flushPostsEventsAndHoldsRunningTimedEvents() throws Exception
    {
        EventQueue queue = new EventQueue();
        TimedEvent level = new TimedEvent("level");
        level.start();
        queue.add(new Event("a"));
        queue.add(level);
        queue.add(new Event("b"));
        // The running timed event is held back: the flush posts one batch with a and b only, in
        // that order.
        queue.flush();
        assertEquals(1, stub.statistics().size());
        List<Object> batch = stub.statistics().get(0);
        assertEquals(2, batch.size());
        assertEquals("a", name(batch, 0));
        assertEquals("b", name(batch, 1));

        level.stop();
        // Once stopped, the timed event goes out with a duration in its data.
        queue.flushAsync();
        await(() -> stub.statistics().size() == 2);
        assertEquals("level", name(stub.statistics().get(1), 0));
        assertTrue(((Map<?, ?>) ((Map<?, ?>) stub.statistics().get(1).get(0)).get("data")).containsKey("duration"));

        for (int i = 0; i < 30; i++)
            queue.add(new Event("e" + i));
        // No flush is called: adding thirty events sends them as one batch, in order.
        await(() -> stub.statistics().size() == 3);
        assertEquals(30, stub.statistics().get(2).size());
        assertEquals("e29", name(stub.statistics().get(2), 29));
    }

    @Test
    public void serverErrorsRetryTenTimesThenTheBatchIsBackedUpWithinCaps() throws Exception
    {
        // Registers plenty of free blocks for the data directory so backups are allowed at first.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);
        EventQueue queue = new EventQueue();
        failStatistics(9);
        queue.add(new Event("x"));
        // Nine failures are absorbed by retries: the tenth POST succeeds and nothing is backed up.
        queue.flush();
        assertEquals(1, stub.statistics().size());
        assertEquals(10, count("POST /api/v2/statistics"));
        assertEquals(0, BackupFileManager.getBackupFiles(activity).length);

        failStatistics(10);
        queue.add(new Event("y"));
        // With ten failures the batch is not accepted and is written to one backup file holding
        // its event's JSON.
        queue.flush();
        assertEquals(1, stub.statistics().size());
        String[] files = BackupFileManager.getBackupFiles(activity);
        assertEquals(1, files.length);
        assertEquals(Arrays.asList("{\"name\":\"y\"}"), new BackupFile(files[0], activity).getContent());

        // Backups over the size cap are dropped before a new one is written.
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), files[0]), true)) {
            // 1100 KiB is appended to the existing backup.
            out.write(new byte[1100 * 1024]);
        }
        BackupFileManager.saveEventsToFile(new ArrayList<>(Arrays.asList("{\"name\":\"z\"}")), activity);
        files = BackupFileManager.getBackupFiles(activity);
        assertEquals(1, files.length);
        assertEquals(Arrays.asList("{\"name\":\"z\"}"), new BackupFile(files[0], activity).getContent());

        // Below the free-memory floor no backup is written.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 100, 100);
        failStatistics(10);
        queue.add(new Event("w"));
        queue.flush();
        // The count stays at the one backup written earlier, so w was not saved.
        assertEquals(1, BackupFileManager.getBackupFiles(activity).length);
    }
}
