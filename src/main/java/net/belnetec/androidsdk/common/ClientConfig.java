/*
 * Holds the client's process-wide settings in static fields. The API key, server base URL and user
 * key are written through to private shared preferences and read back by the load methods;
 * timeouts, session id, device info and version info live in memory only. Every endpoint getter
 * builds its address from the current base URL at call time, so setMainUrl or loadMainUrl affects
 * all later requests. File helpers derive per-account directories under the app's files and cache
 * directories from the context held by CurrentContextStorage.
 */
package net.belnetec.androidsdk.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.util.UUID;

import net.belnetec.androidsdk.common.exceptions.ApiKeyNotFoundException;
import net.belnetec.androidsdk.device.DeviceInfo;
import net.belnetec.androidsdk.version.VersionInfo;
import net.belnetec.androidsdk.version.VersionInfoImpl;

public class ClientConfig {
    /**
     * Multiplier for the size limits: 1 * OneMeg is 1,048,576.
     */
    private static final int OneMeg = 1024 * 1024;

    // keys
    private static final String AppKeyName = "4a9000c8-dcb7-4994-a8b6-3fa913a18c52";
    /**
     * Preference keys for the stored base URL and user key, alongside the API key's.
     */
    private static final String MainUrlName = "d8ace73c-e6ab-4de0-b231-bd054f676505";
    private static final String UserKeyName = "5f0c2a71-93d4-4b8e-a6e1-2c7d9b40f318";

    /**
     * Fallback base URL, used when setMainUrl gets a blank value or loadMainUrl finds nothing
     * stored.
     */
    private static final String DefaultUrl = "https://www.sdk-backend.example";
    private static String mMainUrl = DefaultUrl;

    /**
     * Name of the private preferences file that holds the stored values.
     */
    private static final String PrefsName = "0db21bc0-74b2-4146-aea8-190bba8860e9";

    public static final boolean EnableAssert = true;

    public static final int EventsSendRetryDelay = 10000;
    public static final int EventsAccumulatorCapacity = 30;

    /**
     * Null until setApiKey runs or loadApiKey finds a stored key; getApiKey throws while it is
     * null.
     */
    private static String mApiKey = null;
    private static VersionInfo mVersionInfo;

    /**
     * Both default to 5000 and can be changed at any time through their setters; the getters
     * return the latest value.
     */
    private static int mConnectionTimeout = 5000;
    private static int mSocketTimeout = 5000;

    /**
     * Cached on first use by getSharedPrefs.
     */
    private static SharedPreferences mSharedPrefs = null;

    private static final String BelneTecDir = "net.belnetec";

    private static DeviceInfo mDeviceInfo;

    /**
     * A blank key is only logged, not rejected: it is still trimmed and stored. A null key becomes
     * an empty string, so getApiKey afterwards returns it instead of throwing.
     */
    public static void setApiKey(String apiKey, Context context) {
        if (SdkUtils.stringIsBlank(apiKey)) {
            Log.e("API Token not defined or empty!");
        }

        mApiKey = apiKey != null ? apiKey.trim() : "";
        storeString(context, AppKeyName, mApiKey);
    }

    /**
     * Reads back what setApiKey stored; without a stored key getApiKey keeps throwing.
     */
    public static void loadApiKey(Context context) {
        mApiKey = getSharedPrefs(context).getString(AppKeyName, null);
    }

    /**
     * commit() writes synchronously on the calling thread, and its boolean result is ignored.
     */
    private static void storeString(Context context, String key, String value) {
        // A null value removes the key.
        getSharedPrefs(context).edit().putString(key, value).commit();
    }

    /**
     * The first call opens the preferences with the given context and caches them. Later calls
     * return the cached object and ignore their context, which may then even be null.
     */
    public static SharedPreferences getSharedPrefs(Context context) {
        SharedPreferences prefs;
        if (mSharedPrefs != null) {
            prefs = mSharedPrefs;
        } else {
            prefs = context.getSharedPreferences(PrefsName, Context.MODE_PRIVATE);
            mSharedPrefs = prefs;
        }
        return prefs;
    }

    /**
     * Throws ApiKeyNotFoundException while no key has been set or loaded.
     */
    public static String getApiKey() throws ApiKeyNotFoundException {
        if (mApiKey == null) {
            throw new ApiKeyNotFoundException();
        }
        return mApiKey;
    }

    public static void setConnectionTimeout(int timeout) {
        mConnectionTimeout = timeout;
    }

    public static int getConnectionTimeout() {
        return mConnectionTimeout;
    }

    public static void setSocketTimeout(int timeout) {
        mSocketTimeout = timeout;
    }

    public static int getSocketTimeout() {
        return mSocketTimeout;
    }

    public static String getApiVersion() {
        return "v2";
    }

    public static String getMainUrl() {
        return mMainUrl;
    }

    public static void setMainUrl(String mainUrl, Context context) {
        // Blank or null input falls back to DefaultUrl. Otherwise surrounding whitespace is
        // trimmed before the value is kept and persisted.
        mMainUrl = SdkUtils.stringIsBlank(mainUrl) ? DefaultUrl : mainUrl.trim();
        storeString(context, MainUrlName, mMainUrl);
    }

    /**
     * Reads back what setMainUrl stored, the default URL when nothing was stored.
     */
    public static void loadMainUrl(Context context) {
        mMainUrl = getSharedPrefs(context).getString(MainUrlName, DefaultUrl);
    }

    /**
     * Only mUserKey is persisted; mUserId lives in memory and is lost when the process ends.
     */
    private static String mUserKey;
    private static String mUserId;

    /**
     * The web login's user key, null when no user is logged in.
     */
    public static String getUserKey() {
        return mUserKey;
    }

    /**
     * A null user key clears both the field and the stored entry, which is how removeUserKey
     * works.
     */
    public static void setUserKey(String userKey, Context context) {
        mUserKey = userKey;
        storeString(context, UserKeyName, userKey);
    }

    public static void loadUserKey(Context context) {
        // Restores the key after a restart; it is null when nothing was stored.
        mUserKey = getSharedPrefs(context).getString(UserKeyName, null);
    }

    public static void removeUserKey(Context context) {
        setUserKey(null, context);
    }

    /**
     * The logged-in user's id, null until a profile is known.
     */
    public static String getUserId() {
        return mUserId;
    }

    public static void setUserId(String userId) {
        mUserId = userId;
    }

    public static String getUserHeader() {
        return "X-USER-KEY";
    }

    /**
     * The login, token, cancel, profile and social login addresses live under /ui/user and carry
     * no API version, unlike the /api/v2 endpoints.
     */
    public static String getLoginUrl() {
        return String.format("%s/ui/user/login", getMainUrl());
    }

    public static String getTokenUrl() {
        return String.format("%s/ui/user/token", getMainUrl());
    }

    public static String getCancelLoginUrl() {
        return String.format("%s/ui/user/cancel", getMainUrl());
    }

    public static String getUserProfileUrl() {
        return String.format("%s/ui/user/profile", getMainUrl());
    }

    public static String getFacebookLoginUrl(String userAccessToken) {
        // The access token is percent-encoded with Uri.encode. The other getters insert their
        // arguments without any encoding.
        return String.format("%s/ui/user/facebook?access_token=%s", getMainUrl(), Uri.encode(userAccessToken));
    }

    public static String getPingUrl() {
        // For a base URL B this yields B/api/v2/ping; the other /api getters follow the same
        // pattern.
        return String.format("%s/api/%s/ping", getMainUrl(), getApiVersion());
    }

    public static String getStatisticsUrl() {
        return String.format("%s/api/%s/statistics", getMainUrl(), getApiVersion());
    }

    public static String getRemoteContentUrl() {
        return String.format("%s/api/%s/remote_resources", getMainUrl(), getApiVersion());
    }

    public static String getSingleRemoteContentUrl() {
        // Ends with an empty title parameter, so the caller appends the title to the returned
        // string.
        return String.format("%s/api/%s/remote_resources/first?title=", getMainUrl(), getApiVersion());
    }

    public static String getChannelSubscribeUrl() {
        return String.format("%s/api/%s/channels/subscribe", getMainUrl(), getApiVersion());
    }

    public static String getChannelUnsubscribeUrl() {
        return String.format("%s/api/%s/channels/unsubscribe", getMainUrl(), getApiVersion());
    }

    public static String getInAppPurchasesListUrl() {
        return String.format("%s/api/%s/in_app_purchases?platform=android", getMainUrl(), getApiVersion());
    }

    public static String getInAppPurchaseValidateUrl() {
        return String.format("%s/api/%s/in_app_purchases/validate", getMainUrl(), getApiVersion());
    }

    public static String getInAppPurchaseConsumeUrl() {
        return String.format("%s/api/%s/in_app_purchases/consume", getMainUrl(), getApiVersion());
    }

    public static String getCredentialsUrl() {
        return String.format("%s/api/%s/profile/register", getMainUrl(), getApiVersion());
    }

    public static String getAuthTokenUrl() {
        // Same address as getAccountUrl.
        return String.format("%s/api/%s/profile", getMainUrl(), getApiVersion());
    }

    public static String getAccountUrl() {
        return String.format("%s/api/%s/profile", getMainUrl(), getApiVersion());
    }

    public static String getAccountLinkUrl() {
        return String.format("%s/api/%s/profile/link", getMainUrl(), getApiVersion());
    }

    public static String getStorageListUrl() {
        // The list and upload getters return the same address.
        return String.format("%s/api/%s/game_saves", getMainUrl(), getApiVersion());
    }

    public static String getStorageDownloadUrl(String title) {
        return String.format("%s/api/%s/game_saves/%s/download", getMainUrl(), getApiVersion(), title);
    }

    public static String getStorageUploadUrl() {
        return String.format("%s/api/%s/game_saves", getMainUrl(), getApiVersion());
    }

    public static String getStorageDeleteUrl(String fileName) {
        return String.format("%s/api/%s/game_saves/%s", getMainUrl(), getApiVersion(), fileName);
    }

    public static String getQueryAchievementsUrl() {
        // The language code is read on each call, so a locale change shows up in the next URL
        // built.
        return String.format("%s/api/%s/user_achievements?locale=%s", getMainUrl(), getApiVersion(), SdkUtils.getLanguageCode());
    }

    public static String getResetAchievementsUrl() {
        return String.format("%s/api/%s/user_achievements/reset", getMainUrl(), getApiVersion());
    }

    public static String getUnlockAchievementUrl(String id) {
        return String.format("%s/api/%s/user_achievements/%s/unlock?locale=%s", getMainUrl(), getApiVersion(), id, SdkUtils.getLanguageCode());
    }

    public static String getRevealAchievementUrl(String id) {
        return String.format("%s/api/%s/user_achievements/%s/reveal?locale=%s", getMainUrl(), getApiVersion(), id, SdkUtils.getLanguageCode());
    }

    public static String getQueryLeaderboardsUrl() {
        return String.format("%s/api/%s/leaderboards?locale=%s", getMainUrl(), getApiVersion(), SdkUtils.getLanguageCode());
    }

    public static String getQueryRankUrl(String sid) {
        return String.format("%s/api/%s/leaderboards/%s/scores/show", getMainUrl(), getApiVersion(), sid);
    }

    public static String getQueryRankListUrl(String sid) {
        // Keeps a trailing slash after scores.
        return String.format("%s/api/%s/leaderboards/%s/scores/", getMainUrl(), getApiVersion(), sid);
    }

    public static String getPostScoreUrl() {
        return String.format("%s/api/%s/scores", getMainUrl(), getApiVersion());
    }

    public static String getQueryCompetitionUrl(String sid) {
        return String.format("%s/api/%s/player_competitions/%s", getMainUrl(), getApiVersion(), sid);
    }

    public static String getQueryCompetitionInfoUrl(String sid) {
        return String.format("%s/api/%s/competitions/%s", getMainUrl(), getApiVersion(), sid);
    }

    public static String getQueryCompetitionsListUrl() {
        return String.format("%s/api/%s/player_competitions", getMainUrl(), getApiVersion());
    }

    public static String getQueryGiftsUrl() {
        return String.format("%s/api/%s/player_gifts", getMainUrl(), getApiVersion());
    }

    public static String getConsumeGiftUrl(String uid) {
        return String.format("%s/api/%s/player_gifts/%s/consume", getMainUrl(), getApiVersion(), uid);
    }

    public static String getQueryAvailableRecipientsUrl() {
        return String.format("%s/api/%s/player_gifts/check", getMainUrl(), getApiVersion());
    }

    public static String getSendGiftUrl() {
        // Same address as getQueryGiftsUrl.
        return String.format("%s/api/%s/player_gifts", getMainUrl(), getApiVersion());
    }

    public static String getQueryUserUrl(String uid) {
        return String.format("%s/api/%s/players/%s", getMainUrl(), getApiVersion(), uid);
    }

    public static String getQueryUsersUrl() {
        return String.format("%s/api/%s/players/search", getMainUrl(), getApiVersion());
    }

    public static String getChatUrl(String uid) {
        return String.format("%s/api/%s/chats/%s", getMainUrl(), getApiVersion(), uid);
    }

    public static String getChatMessagesUrl(String uid) {
        // Appends /messages to the chat address built by getChatUrl.
        return getChatUrl(uid) + "/messages";
    }

    public static String getAppHeader() {
        return "X-APP-TOKEN";
    }

    public static String getAuthHeader() {
        return "X-AUTH-TOKEN";
    }

    public static String getDeviceHeader() {
        return "X-DEVICE-TOKEN";
    }

    public static String getDeviceInfoHeader() {
        return "X-DEVICE-INFO";
    }

    public static String getSdkVersionKey() {
        return "X-SDK-VERSION";
    }

    public static String getAppVersionKey() {
        return "X-APP-VERSION";
    }

    public static long getStopBackupCriteria() {
        // Both limits are 1 * OneMeg = 1,048,576.
        return 1 * OneMeg;
    }

    public static long getMaxBackupSize() {
        return 1 * OneMeg;
    }

    public static File getFilesDir() {
        // Returns a File only; nothing here creates the directory. CurrentContextStorage must
        // already hold an application context.
        return new File(CurrentContextStorage.getAppContext().getFilesDir().getAbsolutePath(), BelneTecDir);
    }

    public static File getFilesDirForAccounts() {
        return new File(getFilesDir(), "accounts");
    }

    public static File getFilesDirForAccount(UUID id) {
        // A null id maps to a directory named default.
        return new File(getFilesDirForAccounts(), id != null ? id.toString() : "default");
    }

    public static File getCacheDir() {
        // The external cache is preferred. When getExternalCacheDir returns null, as it does when
        // that storage is unavailable, the internal cache directory is used instead.
        File base = CurrentContextStorage.getAppContext().getExternalCacheDir();
        if (base == null) {
            base = CurrentContextStorage.getAppContext().getCacheDir();
        }
        return new File(base, BelneTecDir);
    }

    public static File getCacheDirForAccounts() {
        return new File(getCacheDir(), "accounts");
    }

    public static File getCacheDirForAccount(UUID id) {
        return new File(getCacheDirForAccounts(), id != null ? id.toString() : "default");
    }

    public static File getResourcesCacheDir() {
        return new File(getCacheDir().getAbsolutePath(), "res_cache");
    }

    public static File getAvatarCacheDir() {
        return new File(getCacheDir().getAbsolutePath(), getAvatarCacheSubdir());
    }

    public static String getAvatarCacheSubdir() {
        return "avatar_cache";
    }

    public static int getDownloadBufferSize() {
        return 2048;
    }

    private static String mSessionId;

    /**
     * Null until generateSessionId is first called.
     */
    public static String getSessionId() {
        return mSessionId;
    }

    public static void generateSessionId() {
        // Each call replaces the session id with a new random UUID.
        mSessionId = UUID.randomUUID().toString();
    }

    public static void setDeviceInfo(DeviceInfo deviceInfo) {
        mDeviceInfo = deviceInfo;
    }

    public static DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    private static String mAppVersion;

    /**
     * Reads the versionName of this app's own package. If the lookup fails, the previous value
     * stays, which is null when none was set.
     */
    public static void setAppVersion(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            mAppVersion = pi.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            Log.w("Failed to get application version: " + ex);
        }
    }

    public static String getAppVersion() {
        return mAppVersion;
    }

    public static VersionInfo getSdkVersion() {
        // Created lazily on the first call and reused afterwards.
        if (mVersionInfo == null) {
            mVersionInfo = new VersionInfoImpl();
        }
        return mVersionInfo;
    }
}
