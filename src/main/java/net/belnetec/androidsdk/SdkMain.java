package net.belnetec.androidsdk;

import android.app.Activity;
import android.content.Context;

import net.belnetec.androidsdk.accounts.impl.AccountManagerImpl;
import net.belnetec.androidsdk.accounts.impl.DeviceCredentials;
import net.belnetec.androidsdk.chats.ChatManager;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.content.ContentManager;
import net.belnetec.androidsdk.device.DeviceInfo;
import net.belnetec.androidsdk.leaderboards.LeaderboardScoreCache;
import net.belnetec.androidsdk.login.LoginManager;
import net.belnetec.androidsdk.login.LoginManagerImpl;
import net.belnetec.androidsdk.storage.CloudSaveManager;
import net.belnetec.androidsdk.storage.CloudSaveManagerImpl;
import net.belnetec.androidsdk.users.UsersCache;
import net.belnetec.androidsdk.users.UsersManager;

/**
 * The game's entry point: init creates and joins the SDK's managers, the getters hand them out.
 */
public class SdkMain
{
    private static boolean mInited;
    private static LoginManagerImpl mLoginManager;
    private static CloudSaveManagerImpl mStorageManager;
    private static ContentManager mContentManager;
    private static ChatManager mChatManager;

    /**
     * Call once from the game's main activity, after ClientConfig.setMainUrl when the backend is
     * not the default one. A later call replaces the managers.
     */
    public static void init(Activity activity, String apiKey)
    {
        Context context = activity.getApplicationContext();
        CurrentContextStorage.setAppContext(context);
        CurrentContextStorage.setActivity(activity);
        ClientConfig.setApiKey(apiKey, context);
        ClientConfig.loadUserKey(context);
        ClientConfig.setAppVersion(context);
        ClientConfig.setDeviceInfo(new DeviceInfo(context));
        ClientConfig.generateSessionId();

        UsersCache usersCache = new UsersCache();
        SdkInternal.mUsersManager = new UsersManager(usersCache);
        SdkInternal.mAccountManager = new AccountManagerImpl(context, DeviceCredentials.instance(), usersCache);
        mLoginManager = new LoginManagerImpl();
        mStorageManager = new CloudSaveManagerImpl();
        mContentManager = new ContentManager();
        mChatManager = new ChatManager(SdkInternal.mUsersManager);
        // Scores placed now are added to the stored queue instead of replacing it.
        LeaderboardScoreCache.getInstance().loadQueue(context);
        mInited = true;
        Log.i("SDK initialized, version " + ClientConfig.getSdkVersion());
    }

    /**
     * The game's call when it stops: ends the managers that init created. The cloud-save list is
     * flushed and stored.
     */
    public static void dispose()
    {
        mLoginManager.dispose();
        mStorageManager.dispose();
        SdkInternal.getAccountManager().dispose();
        mInited = false;
    }

    public static boolean inited()
    {
        return mInited;
    }

    public static AccountManagerImpl getAccountManager()
    {
        return SdkInternal.getAccountManager();
    }

    public static LoginManager getLoginManager()
    {
        return mLoginManager;
    }

    public static CloudSaveManager getStorageManager()
    {
        return mStorageManager;
    }

    public static ContentManager getContentManager()
    {
        return mContentManager;
    }

    public static ChatManager getChatManager()
    {
        return mChatManager;
    }
}
