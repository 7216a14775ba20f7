package net.belnetec.androidsdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import backend.BackendStub;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.Callable;

import net.belnetec.androidsdk.accounts.impl.DeviceCredentials;
import net.belnetec.androidsdk.common.AsyncTaskListener;
import net.belnetec.androidsdk.common.AsyncTaskWithResultListener;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.leaderboards.LeaderboardScoreCache;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the stand-in backend and the SDK as a game does. Robolectric keeps the SDK's static state
 * between tests, so it is cleared first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase
{
    protected static final String ApiKey = "app-key";
    protected BackendStub stub;
    protected Activity activity;

    @Before
    public void startSdk() throws Exception
    {
        stub = new BackendStub(0).addApp(ApiKey).start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        restart();
    }

    /** A new start of the game: the SDK's statics cleared, then set up again from storage. */
    protected void restart() throws Exception
    {
        resetStatics();
        ClientConfig.setMainUrl(stub.url(), activity);
        SdkMain.init(activity, ApiKey);
    }

    @After
    public void stopStub()
    {
        stub.stop();
    }

    /** Clears what a new process would not have (SdkMain.init is not run). */
    protected static void resetStatics() throws Exception
    {
        reset(ClientConfig.class, "mSharedPrefs", "mApiKey", "mUserKey", "mUserId", "mDeviceInfo", "mAppVersion");
        set(ClientConfig.class, "mMainUrl", "https://www.sdk-backend.example");
        reset(SdkMain.class, "mInited", "mLoginManager", "mStorageManager", "mContentManager", "mChatManager");
        reset(SdkInternal.class, "mAccountManager", "mUsersManager");
        reset(CurrentContextStorage.class, "_appContext", "_activity");
        reset(DeviceCredentials.class, "_instance");
        reset(LeaderboardScoreCache.class, "mInstance");
    }

    private static void reset(Class<?> type, String... names) throws Exception
    {
        for (String name : names)
            set(type, name, null);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, field.getType() == boolean.class ? (Object) Boolean.FALSE : value);
    }

    /** How often the stand-in received this call ("METHOD /path"). */
    protected int count(String call)
    {
        return Collections.frequency(stub.requests(), call);
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    protected static void await(Callable<Boolean> condition) throws Exception
    {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10))
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
        }
        fail("condition not met in time");
    }

    /** Records what a listener was told; done() once it was told anything. */
    public static class Result<T> implements AsyncTaskWithResultListener<T>, AsyncTaskListener
    {
        public volatile T value;
        public volatile String error;
        public volatile boolean succeeded;

        public void onTaskSucceeded(T result) { value = result; succeeded = true; }

        public void onTaskSucceeded() { succeeded = true; }

        public void onTaskFailed(String message) { error = message == null ? "" : message; }

        public boolean done() { return succeeded || error != null; }

        /** Waits for the answer and returns it, failing the test on an error. */
        public T get() throws Exception
        {
            await(this::done);
            if (error != null)
                fail("task failed: " + error);
            return value;
        }
    }
}
