/*
 * Checks LeaderboardScoreCache's persistent queue of scores waiting to be sent: which placed
 * scores it keeps, that the queue survives a restart through the app's storage, that sending
 * follows placement order, and what a failed send leaves queued.
 */
package net.belnetec.androidsdk.leaderboards;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.SdkTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LeaderboardScoreCacheTest extends SdkTestBase
{
    private static final Leaderboard A = new Leaderboard("lb-a"), B = new Leaderboard("lb-b");

    /**
     * Counts the scores held in storage by loading them into a new cache, apart from the
     * singleton's memory.
     */
    private static int stored()
    {
        LeaderboardScoreCache restored = new LeaderboardScoreCache();
        restored.loadQueue(RuntimeEnvironment.getApplication());
        return restored.getQueueSize();
    }

    @Test
    public void placedScoresAreKeptAndSentOldestFirst() throws Exception
    {
        LeaderboardScoreCache cache = LeaderboardScoreCache.getInstance();
        cache.placeScore(10, new Leaderboard[]{A, null}, -1, new Date(), null);
        // A score whose leaderboard array holds only null is not queued, and null entries are
        // dropped from the others, so three placements leave two.
        cache.placeScore(5, new Leaderboard[]{null}, 1, new Date(), null);
        cache.placeScore(20, new Leaderboard[]{B}, 2, new Date(), null);
        assertEquals(2, cache.getQueueSize());
        assertEquals(2, stored());
        restart();
        cache = LeaderboardScoreCache.getInstance();
        // After restart the singleton reloads the stored queue, so one more score makes three.
        cache.placeScore(30, new Leaderboard[]{A}, -1, new Date(), null);
        assertEquals(3, stored());

        cache.sendCachedScoreAsync();
        await(() -> stub.scores().size() == 3 && stored() == 0);
        List<Map<String, Object>> scores = stub.scores();
        assertEquals(10.0, ((Number) scores.get(0).get("points")).doubleValue(), 0);
        assertEquals(Arrays.asList("lb-a"), scores.get(0).get("leaderboard_ids"));
        // A period of -1 sends no period key, while 2 is sent as is.
        assertFalse(scores.get(0).containsKey("period"));
        assertEquals(Arrays.asList("lb-b"), scores.get(1).get("leaderboard_ids"));
        assertEquals(2, ((Number) scores.get(1).get("period")).intValue());
        assertEquals(SdkInternal.getMainAccount().getId().toString(), scores.get(0).get("account_id"));
    }

    @Test
    public void sendStopsAtFirstFailureAndKeepsTheRest() throws Exception
    {
        LeaderboardScoreCache cache = LeaderboardScoreCache.getInstance();
        cache.placeScore(1, new Leaderboard[]{A}, -1, null, null);
        cache.placeScore(2, new Leaderboard[]{A}, -1, new Date(), null);
        cache.placeScore(3, new Leaderboard[]{A}, -1, new Date(), UUID.randomUUID());
        cache.placeScore(4, new Leaderboard[]{A}, -1, new Date(), null);

        // After the 500 no score reached the stub and three of the four remain, both in memory and
        // in storage.
        stub.failNext("/api/v2/scores", 500, "down", "internal");
        cache.sendCachedScoreSync(activity);
        assertEquals(0, stub.scores().size());
        assertEquals(3, cache.getQueueSize());
        assertEquals(3, stored());

        cache.sendCachedScoreSync(activity);
        // The next call delivers the score of 2 and leaves two queued; the score of 1, placed with
        // a null date, is not among the deliveries.
        assertEquals(1, stub.scores().size());
        assertEquals(2.0, ((Number) stub.scores().get(0).get("points")).doubleValue(), 0);
        assertEquals(2, cache.getQueueSize());
        assertEquals(2, stored());
    }
}
