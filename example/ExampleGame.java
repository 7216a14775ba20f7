/*
 * Runs one game session from start to end under Robolectric, against a local BackendStub server
 * that knows the app key and a "lobby" chat. The SDK is pointed at the stub's URL and initialized.
 * The test then authenticates, uploads a cloud save, sends a leaderboard score, and posts and
 * reads a chat message, printing what each step reports. Every asynchronous SDK call gets an
 * Answer, and Answer.get idles the main looper until a callback arrives, so the steps run strictly
 * in order. A failure or ten seconds of silence throws, and the stub is stopped in finally
 * whatever happens.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import backend.BackendStub;

import java.io.File;
import java.util.Collection;
import java.util.Date;

import net.belnetec.androidsdk.SdkMain;
import net.belnetec.androidsdk.chats.Chat;
import net.belnetec.androidsdk.chats.ChatMessage;
import net.belnetec.androidsdk.chats.SendMessageListener;
import net.belnetec.androidsdk.common.AsyncTaskListener;
import net.belnetec.androidsdk.common.AsyncTaskWithResultListener;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.IOHelper;
import net.belnetec.androidsdk.leaderboards.Leaderboard;
import net.belnetec.androidsdk.leaderboards.LeaderboardScoreCache;
import net.belnetec.androidsdk.storage.CloudSave;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What a game does with the SDK, against the stand-in backend (Robolectric is the host). Run: mvn -B -q test -Pexample */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame
{
    @Test
    public void play() throws Exception
    {
        BackendStub stub = new BackendStub(0).addApp("example-key").start();
        // The chat has to exist on the stub before queryChat asks for "lobby" further down.
        stub.addChat("lobby", "Lobby", false);
        try
        {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // The URL is set before SdkMain.init, as init's comment requires, so every request the
            // SDK makes goes to the stub.
            ClientConfig.setMainUrl(stub.url(), activity);
            SdkMain.init(activity, "example-key");

            Answer<Void> auth = new Answer<>();
            SdkMain.getAccountManager().authenticate(auth);
            // The main account's id is null until authentication succeeds, so it can only be
            // printed after this wait.
            auth.get();
            System.out.println("authenticated: " + SdkMain.getAccountManager().isAuthenticated()
                    + ", account id " + SdkMain.getAccountManager().getMainAccount().getId());

            File file = new File(activity.getCacheDir(), "slot1.sav");
            IOHelper.writeAllText(file, "level=3;coins=120");
            CloudSave save = SdkMain.getStorageManager().put(file, "slot1", null);
            SdkMain.getStorageManager().flush();
            System.out.println("cloud save '" + save.getIdentifier() + "': uploaded " + save.uploadedToServer()
                    + ", copy on server " + save.hasCopyOnServer() + ", account " + save.getAccountId());

            LeaderboardScoreCache scores = LeaderboardScoreCache.getInstance();
            scores.placeScore(1234f, new Leaderboard[]{new Leaderboard("top-scores")}, -1, new Date(), null);
            // The queue size is printed before and after sendCachedScoreSync, so the two numbers
            // show how many queued scores the call removed.
            System.out.print("scores queued: " + scores.getQueueSize());
            scores.sendCachedScoreSync(activity);
            System.out.println(", after sending: " + scores.getQueueSize());

            Answer<Chat> chatAnswer = new Answer<>();
            SdkMain.getChatManager().queryChat("lobby", chatAnswer);
            Chat chat = chatAnswer.get();
            System.out.println("chat '" + chat.getId() + "': subject " + chat.getSubject() + ", private " + chat.isPrivate());
            Answer<Void> sent = new Answer<>();
            System.out.println("sent message " + chat.send("Hello from the example game", sent));
            // A send failure reaches Answer through the two-argument onTaskFailed, and get then
            // throws with the message, marked " (temporary)" when the failure is temporary.
            sent.get();
            Answer<Collection<ChatMessage>> read = new Answer<>();
            chat.queryMessages(false, 10, null, null, read);
            for (ChatMessage m : read.get())
                System.out.println("read message " + m.getId() + " at " + m.getTimestamp() + " by "
                        + (m.getPlayer() == null ? null : m.getPlayer().getId()) + ": " + m.getMessage());
        }
        finally
        {
            stub.stop();
        }
    }

    /** Keeps what a listener was told; get() runs the main looper (10 s at most) until then. */
    static class Answer<T> implements AsyncTaskListener, AsyncTaskWithResultListener<T>, SendMessageListener
    {
        /**
         * The fields are volatile so that a write made by whichever thread delivers the callback
         * is seen by the polling loop in get.
         */
        volatile T value;
        volatile String error;
        volatile boolean done;

        public void onTaskSucceeded(T result) { value = result; done = true; }

        /**
         * The no-result success leaves value null, so get returns null for Answer<Void>.
         */
        public void onTaskSucceeded() { done = true; }

        public void onTaskFailed(String message) { error = message; done = true; }

        /**
         * Folds the temporary flag into the message, so get reports both kinds of failure the same
         * way.
         */
        public void onTaskFailed(String message, boolean temporary) { onTaskFailed(message + (temporary ? " (temporary)" : "")); }

        T get() throws InterruptedException
        {
            // Each pass idles the main looper to run the callbacks posted to it, then sleeps 10
            // ms, which gives at most about 1000 passes in 10 s.
            for (long end = System.currentTimeMillis() + 10000; !done && System.currentTimeMillis() < end; Thread.sleep(10))
                shadowOf(Looper.getMainLooper()).idle();
            // A callback that arrived with an error gives "failed: ...", and no callback at all
            // gives the timeout message.
            if (!done || error != null)
                throw new IllegalStateException(done ? "failed: " + error : "no answer in 10 s");
            return value;
        }
    }
}
