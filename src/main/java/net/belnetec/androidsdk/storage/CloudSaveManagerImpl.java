/*
 * Keeps one shared in-memory list of cloud save entries for all accounts, stores it as a JSON
 * array in SharedPreferences, and reconciles it with on-disk cache directories and the server's
 * file listing. The constructor restores the stored list and then adds any cached files it finds
 * that are not already listed. Every read or change of the list runs under a lock on that list
 * object, and entries are matched by identifier (ignoring case) plus account id. Network work runs
 * on RequestExecutor, and results are posted back through a Handler created on the calling thread.
 * dispose() sets the disposed flag, uploads pending entries through flush(), then persists the
 * list.
 */
package net.belnetec.androidsdk.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.accounts.impl.AccountImpl;
import net.belnetec.androidsdk.common.AsyncTaskListener;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.common.EqualsHelper;
import net.belnetec.androidsdk.common.HttpHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.RequestExecutor;
import net.belnetec.androidsdk.common.SdkUtils;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudSaveManagerImpl implements CloudSaveManager, CloudSaveListStorage
{
    /**
     * SharedPreferences key under which the serialized list is written by storeCloudSaves and
     * removed by clearCache.
     */
    private static final String KeyName = "61e145dd-88e3-46e0-978f-43e81a16ce8f";
    /**
     * Holds every account's entries. The list object is also the monitor for every synchronized
     * block here. The constructor may replace it with the restored list before any lock on it is
     * taken.
     */
    private List<CloudSaveImpl> mCloudSaves = new ArrayList<CloudSaveImpl>();
    /**
     * Set only by dispose; the refresh task checks it before posting results or failures, so the
     * listener is not called after disposal.
     */
    private boolean mDisposed;

    public CloudSaveManagerImpl()
    {
        try
        {
            // A missing preference entry yields an empty list. Any exception keeps the field's
            // initial empty list, so the directory scan below still runs.
            Context context = CurrentContextStorage.getAppContext();
            SharedPreferences settings = ClientConfig.getSharedPrefs(context);
            String json = settings.getString(KeyName, null);
            mCloudSaves = deserializeCloudSaves(json);
        }
        catch (Exception e)
        {
            Log.e("Can't deserialize cloud saves", e);
        }

        List<CloudSaveImpl> scannedList = new ArrayList<CloudSaveImpl>();
        File cacheSavesDir = CloudSaveImpl.getCacheDirForAccounts();
        File[] dirs = cacheSavesDir.listFiles();
        if (dirs != null)
        {
            for (File dir : dirs)
            {
                if (dir.isDirectory())
                {
                    // UUID.fromString throws for a directory whose name is not a UUID; that
                    // failure, or one from building an entry, is caught below, and that
                    // directory's remaining files are skipped.
                    try
                    {
                        // directory name is account id
                        UUID accountId = UUID.fromString(dir.getName());
                        File savesRoot = new File(dir, "saves");
                        File[] allCachedSaves = savesRoot.listFiles();
                        if (allCachedSaves != null)
                        {
                            for(File cache : allCachedSaves)
                            {
                                CloudSaveImpl save = new CloudSaveImpl(cache, this, accountId);
                                scannedList.add(save);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        Log.fw("Wrong name of account directory: '%s'", dir.getPath());
                    }
                }
            }
        }
        // A scanned entry is added only when no entry with the same identifier and account exists,
        // so entries restored from preferences keep their stored metadata.
        synchronized (mCloudSaves)
        {
            for (CloudSaveImpl save : scannedList)
            {
                CloudSave saveInternal = getSaveGameImpl(mCloudSaves, save.getIdentifier(), save.getAccountId());
                if (null == saveInternal)
                {
                    addItem(mCloudSaves, save);
                }
            }
        }
    }

    /**
     * Allows only ASCII letters, digits, '_' and '-': "slot_1" passes, while "slot 1" or
     * "save.dat" fail on the space or dot.
     */
    static private boolean isValidChar(char c)
    {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-';
    }

    public void dispose()
    {
        // The flag is set first so a pending refresh posts nothing. flush blocks until uploads
        // end, so the list stored afterwards reflects their results.
        mDisposed = true;
        flush();
        storeCloudSaves();
    }

    /**
    * Write serialized the list of cloud saves to SharedPreferences
    **/
    @Override
    public void storeCloudSaves()
    {
        Context context = CurrentContextStorage.getAppContext();
        SharedPreferences settings = ClientConfig.getSharedPrefs(context);
        SharedPreferences.Editor editor = settings.edit();
        // Only serialization is done under the lock; apply() then writes the preferences
        // asynchronously.
        synchronized (mCloudSaves)
        {
            editor.putString(KeyName, serializeCloudSaves(mCloudSaves));
        }
        editor.apply();
        Log.d("Cloud saves list with " + mCloudSaves.size() + " item(s) stored");
    }

    @Override
    public void refreshSaveGameList(final UUID accountId, final CloudSaveRequestListener listener)
    {
        // Handler() binds to the calling thread's Looper, so that thread must have one, and every
        // listener callback runs on it.
        final Handler handler = new Handler();
        final CloudSaveManagerImpl manager = this;
        final AccountImpl account = SdkInternal.getAccount(accountId);

        Runnable query = new Runnable()
        {
            @Override
            public void run()
            {
                List<ServerItem> serverItems;
                try
                {
                    // Any failure (HTTP, server-side or JSON) goes to onQueryFailed with the
                    // exception message and leaves the local list untouched.
                    serverItems = getServerItems(account);
                }
                catch (final Exception ex)
                {
                    if (!mDisposed && listener != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                listener.onQueryFailed(ex.getMessage());
                            }
                        });
                    }
                    return;
                }

                // The merge runs on the handler thread rather than the executor thread, so list
                // changes happen where the listener sees them.
                if (!mDisposed)
                {
                    final List<ServerItem> fServerItems = serverItems;
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            CloudSave[] result;
                            synchronized (mCloudSaves)
                            {
                                CloudSaveManagerImpl.combineServerAndLocalItems(mCloudSaves, fServerItems, manager, account);
                                // The snapshot holds entries for every account, not only the
                                // refreshed one.
                                result = mCloudSaves.toArray(new CloudSave[0]);
                            }
                            if (listener != null)
                            {
                                listener.onQuerySucceeded(result);
                            }
                        }
                    });
                }
            }
        };
        RequestExecutor.instance().execute(query);
    }

    @Override
    public CloudSave getSaveGame(String identifier)
    {
        synchronized (mCloudSaves)
        {
            // Looks up the entry bound to the main account.
            return getSaveGameImpl(mCloudSaves, identifier, SdkInternal.getMainAccount().getId());
        }
    }

    @Override
    public CloudSave getSaveGame(String identifier, UUID accountId)
    {
        synchronized (mCloudSaves)
        {
            // The id is passed through SdkInternal.getAccount so the lookup uses the account's own
            // id.
            return getSaveGameImpl(mCloudSaves, identifier, SdkInternal.getAccount(accountId).getId());
        }
    }

    /**
     * Linear scan that returns the first entry whose identifier matches ignoring case and whose
     * account id matches, or null. The assert only fires when assertions are enabled.
     */
    private static CloudSave getSaveGameImpl(List<CloudSaveImpl> saves, String identifier, UUID accountId)
    {
        assert (saves != null);
        for (CloudSaveImpl cloudSave : saves)
        {
            if (cloudSave.getIdentifier().equalsIgnoreCase(identifier) && EqualsHelper.equals(cloudSave.getAccountId(), accountId))
            {
                return cloudSave;
            }
        }
        return null;
    }

    /**
     * This function returns an existing cloud save object if it's in local cache.
     * If local cache doesn't contain a save with specified name, the function will create a new cloud save bound to a main account.
     */
    @Override
    public CloudSave getOrCreateNew(String identifier) throws IllegalArgumentException
    {
        // Delegates with a null account id, which the two-argument overload passes to
        // SdkInternal.getAccount.
        return getOrCreateNew(identifier, null);
    }

    /**
     * This function returns existing cloud save object if it's in local cache.
     * If local cache doesn't contain a save with specified name, the function will create a new cloud save.
     */
    @Override
    public CloudSave getOrCreateNew(String identifier, UUID accountId) throws IllegalArgumentException
    {
        UUID fixedAccountId = SdkInternal.getAccount(accountId).getId();
        synchronized (mCloudSaves)
        {
            // Lookup and creation share one lock, so two callers with the same identifier get the
            // same entry.
            CloudSave cloudSave = getSaveGameImpl(mCloudSaves, identifier, fixedAccountId);
            if (cloudSave == null)
            {
                // Validation applies only when creating; for example "my save" throws, while an
                // existing entry is returned without a check.
                if(!checkIdentifierValid(identifier))
                {
                    throw new IllegalArgumentException(String.format("Save identifier '%s' is not valid.", identifier));
                }
                cloudSave = new CloudSaveImpl(identifier, this, fixedAccountId);
                addItem(mCloudSaves, (CloudSaveImpl) cloudSave);
            }
            return cloudSave;
        }
    }

    /**
     * Returns all local copies of cloud saves for specific account.
     */
    @Override
    public List<CloudSave> getSaveGameList(UUID accountId)
    {
        // Returns a new list filtered by account; the entries in it are the same objects as in the
        // shared list.
        UUID fixedAccountId = SdkInternal.getAccount(accountId).getId();
        synchronized (mCloudSaves)
        {
            List<CloudSave> result = new ArrayList<CloudSave>(mCloudSaves.size());
            for(CloudSaveImpl save : mCloudSaves)
            {
                if(EqualsHelper.equals(save.getAccountId(), fixedAccountId))
                {
                    result.add(save);
                }
            }
            return result;
        }
    }

    public List<CloudSave> getAllSaveGameList()
    {
        // The double cast returns the shared list itself, entries for all accounts, with no lock
        // and no copy.
        return (List<CloudSave>) (List<? extends CloudSave>) mCloudSaves;
    }

    /**
     * The method puts the specified file locally to cloud storage (directly to local cache)
     * account identifies to which account the cloud save will be bound (any save in cloud should be bound to account, the main account used if none specified)
     */
    @Override
    public CloudSave put(File src, String identifier, UUID accountId) throws IOException, IllegalArgumentException
    {
        // The identifier is validated before the source file is checked; a missing source gives
        // FileNotFoundException.
        if(!checkIdentifierValid(identifier))
        {
            throw new IllegalArgumentException(String.format("Save identifier '%s' is not valid.", identifier));
        }
        if (!src.exists())
        {
            throw new FileNotFoundException("File '" + src.getAbsolutePath() + "' does not exist!");
        }
        CloudSaveImpl result = null;
        final UUID fixedAccountId = SdkInternal.getAccount(accountId).getId();
        // Only find-or-create is done under the lock; the file copy below runs without holding it.
        synchronized (mCloudSaves)
        {
            CloudSave cloudSave = getSaveGameImpl(mCloudSaves, identifier, fixedAccountId);
            if (cloudSave == null)
            {
                result = new CloudSaveImpl(identifier, this, fixedAccountId);
                addItem(mCloudSaves, result);
            }
            else
            {
                result = (CloudSaveImpl) cloudSave;
            }
        }
        // When src already is the entry's cache file, nothing is copied. Otherwise the old file is
        // deleted, parent directories are created, src is copied, and its modification time is
        // carried over.
        if (!result.getFile().equals(src))
        {
            if (result.getFile().exists())
            {
                result.getFile().delete();
            }
            SdkUtils.ensureDirForFileExists(result.getFile());
            SdkUtils.copyFile(src, result.getFile());
            result.getFile().setLastModified(src.lastModified());
        }

        // Persists the list on every call, including when the entry already existed.
        storeCloudSaves();
        return result;
    }

    @Override
    public void delete(final CloudSave cloudSave, AsyncTaskListener listener)
    {
        // The cast requires an entry created by this manager's classes; any other CloudSave
        // implementation throws ClassCastException.
        CloudSaveImpl cloudSaveImpl = (CloudSaveImpl) cloudSave;
        // A save with no server copy is removed right away and the listener is called on the
        // caller's thread. Otherwise removal happens only after the server delete succeeds.
        if (!cloudSaveImpl.hasCopyOnServer())
        {
            deleteFromClient(cloudSaveImpl);
            if (listener != null)
            {
                listener.onTaskSucceeded();
            }
        }
        else
        {
            deleteFromServer(cloudSaveImpl, listener);
        }
    }

    private void deleteFromClient(CloudSaveImpl impl)
    {
        // The cache file is deleted first. The list entry is then found by identifier and account
        // rather than by identity, so a different instance with the same key also removes it.
        File file = impl.getFile();
        if (file.exists())
        {
            file.delete();
        }

        UUID accountId = SdkInternal.getAccount(impl.getAccountId()).getId();
        synchronized (mCloudSaves)
        {
            CloudSave internalSave = getSaveGameImpl(mCloudSaves, impl.getIdentifier(), accountId);
            if (internalSave != null)
            {
                mCloudSaves.remove(internalSave);
            }

            // storeCloudSaves locks the same list again; Java monitors are reentrant, so calling
            // it inside this block is allowed.
            storeCloudSaves();
        }
    }

    private void deleteFromServer(final CloudSaveImpl cloudSave, final AsyncTaskListener listener)
    {
        final AccountImpl account = SdkInternal.getAccount(cloudSave.getAccountId());
        // Handler on the caller's thread, so both callbacks run there.
        final Handler handler = new Handler();
        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    URL url = new URL(ClientConfig.getStorageDeleteUrl(cloudSave.getIdentifier()));
                    // On any exception the entry and its file stay in place and only onTaskFailed
                    // is posted.
                    HttpHelper.sendDelete(-1, url, account);
                }
                catch (final Exception e)
                {
                    Log.e("Error deleting cloud save", e);
                    if (listener != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                listener.onTaskFailed(e.getLocalizedMessage());
                            }
                        });
                    }
                    return;
                }
                // Runs on the executor thread and takes the list lock itself.
                deleteFromClient(cloudSave);
                if (listener != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.onTaskSucceeded();
                        }
                    });
                }
            }
        };
        RequestExecutor.instance().execute(task);
    }

    /**
     * Returns the first server item whose filename matches ignoring case, or null.
     */
    private static ServerItem findServerItemByName(List<ServerItem> serverItems, String filename)
    {
        for (ServerItem item : serverItems)
        {
            if (item.filename.equalsIgnoreCase(filename))
            {
                return item;
            }
        }
        return null;
    }

    /**
     * Checks if each server item has related local item, and removes the account's local items that are not presented on server.
     *
     * @param saves       local cloud saves
     * @param serverItems list of cloud saves on server
     */
    private static void combineServerAndLocalItems(List<CloudSaveImpl> saves, List<ServerItem> serverItems, CloudSaveListStorage storage, AccountImpl account)
    {
        // remove cloud saves from local list that not presented on server
        if (saves == null)
        {
            throw new AssertionError("saves is null");
        }
        if (serverItems == null)
        {
            throw new AssertionError("serverItems is null");
        }
        if (account == null)
        {
            throw new AssertionError("account is null");
        }
        // Entries of other accounts are skipped. Example: local A, uploaded but missing from the
        // server, is removed along with its file. Local B, never uploaded, is kept for flush to
        // upload. Local C, present on the server, is updated. Server item D, with no local entry,
        // is added.
        List<CloudSaveImpl> removeList = new ArrayList<CloudSaveImpl>();
        for (CloudSaveImpl cloudSave : saves)
        {
            if (!EqualsHelper.equals(cloudSave.getAccountId(), account.getId()))
            {
                continue;
            }
            ServerItem serverItem = findServerItemByName(serverItems, cloudSave.getIdentifier());
            // Removal is collected into a separate list because removing from saves inside this
            // for-each would throw ConcurrentModificationException.
            if (serverItem == null && cloudSave.uploadedToServer())
            {
                removeList.add(cloudSave);
            }
            else
            {
                if (serverItem != null)
                {
                    cloudSave.updateServerItem(serverItem);
                    Log.v("Cloud save updated: " + cloudSave);
                }
            }
        }
        // add cloud saves from server that not presented in local list
        for (ServerItem item : serverItems)
        {
            // Server items match local entries by filename against identifier; new entries are
            // bound to the refreshed account.
            CloudSave cloudSave = getSaveGameImpl(saves, item.filename, account.getId());
            if (cloudSave == null)
            {
                addItem(saves, new CloudSaveImpl(item, storage, account.getId()));
            }
        }

        // Deferred removals also delete the cached file, so a save that is gone from the server is
        // gone locally too.
        for (CloudSaveImpl cloudSave : removeList)
        {
            saves.remove(cloudSave);
            File file = cloudSave.getFile();
            if (file.exists())
            {
                file.delete();
            }
            Log.v("Cloud save removed: " + cloudSave);
        }
    }

    private static String serializeCloudSaves(List<CloudSaveImpl> cloudSaves)
    {
        // An entry whose toJson fails is logged and left out of the output, so it is missing after
        // the next restore.
        JSONArray arr = new JSONArray();
        for (CloudSaveImpl cloudSave : cloudSaves)
        {
            try
            {
                arr.put(cloudSave.toJson());
            }
            catch (JSONException e)
            {
                Log.e("Can't convert object " + cloudSave.toString() + " to json");
            }
        }
        return arr.toString();
    }

    /**
     * List of ServerItem items is the list of all files in user's cloud.
     *
     * @return list of items parsed from the server response
     */
    private List<ServerItem> getServerItems(AccountImpl account) throws IOException, ServerSideException, JSONException
    {
        // Fetches the account's file listing from the server and parses it. Any HTTP or server
        // error propagates to the caller.
        HttpGet request = HttpHelper.requestGet(ClientConfig.getStorageListUrl());
        String response = HttpHelper.sendRequest(-1, request, account);
        return parseServerItems(response);
    }

    private List<ServerItem> parseServerItems(String response) throws JSONException
    {
        JSONArray jsonArray;
        try
        {
            // An unparseable response is logged and rethrown, which makes the refresh report
            // failure.
            jsonArray = new JSONArray(response);
        }
        catch (JSONException ex)
        {
            Log.e("Can't parse json: " + response, ex);
            throw ex;
        }
        List<ServerItem> serverItems = new ArrayList<ServerItem>();
        for (int i = 0; i < jsonArray.length(); i++)
        {
            // A non-object element throws JSONException and fails the whole parse. A malformed
            // item (ParseException or NumberFormatException) is only logged and skipped.
            JSONObject jsonObj = jsonArray.getJSONObject(i);
            try
            {
                ServerItem serverItem = ServerItem.fromJson(jsonObj);
                serverItems.add(serverItem);
            }
            catch (ParseException ex)
            {
                Log.e("Can't parse server item from " + jsonObj.toString(), ex);
            }
            catch (NumberFormatException ex)
            {
                Log.e("Can't parse server item from " + jsonObj.toString(), ex);
            }
        }
        return serverItems;
    }

    private List<CloudSaveImpl> deserializeCloudSaves(String json) throws JSONException, ParseException
    {
        ArrayList<CloudSaveImpl> cloudSaves = new ArrayList<CloudSaveImpl>();
        // No stored value means first run or a cleared cache; the result is an empty list, not an
        // error.
        if (json == null)
        {
            Log.d("Local cloud saves list not exists!");
            return cloudSaves;
        }
        Log.v("Clouds saves json: '" + json + "'");
        JSONArray arr;
        try
        {
            arr = new JSONArray(json);
        }
        catch (JSONException ex)
        {
            Log.e("Can't parse json: " + json, ex);
            throw ex;
        }
        if (arr == null)
        {
            throw new JSONException("Can't parse json: " + json);
        }
        for (int i = 0; i < arr.length(); i++)
        {
            // getJSONObject is outside the inner try, so a non-object element aborts the whole
            // restore, and the constructor falls back to an empty list.
            JSONObject jsonObj = arr.getJSONObject(i);
            try
            {
                // addItem skips an entry already in the list, so duplicate stored items collapse
                // into one.
                addItem(cloudSaves, CloudSaveImpl.fromJson(jsonObj, this));
            }
            catch (JSONException ex)
            {
                Log.e("Can't parse cloud save from " + jsonObj.toString(), ex);
            }
            catch (ParseException ex)
            {
                Log.e("Can't parse cloud save from " + jsonObj.toString(), ex);
            }
            catch (NumberFormatException ex)
            {
                Log.e("Can't parse cloud save from " + jsonObj.toString(), ex);
            }
        }
        Log.d("Clouds saves list with " + cloudSaves.size() + " item(s) restored");
        return cloudSaves;
    }

    /**
     * Synchronously flush everything to the server
     */
    @Override
    public void flush()
    {
        Log.d("Flushing...");
        // Blocks the caller until uploadSync has run for each entry not yet uploaded. On interrupt
        // it logs and returns without waiting further.
        Thread thread = flushAsync();
        try
        {
            thread.join();
        }
        catch (InterruptedException ex)
        {
            Log.w("Interrupted exception", ex);
        }
        Log.d("Flushing finished");
    }

    private Thread flushAsync()
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                CloudSaveImpl[] cloudSaves;
                // Copying to an array under the lock lets the uploads run without holding it.
                // Entries added after the copy are left for a later flush.
                synchronized (mCloudSaves)
                {
                    cloudSaves = mCloudSaves.toArray(new CloudSaveImpl[0]);
                }
                // to asynchronously upload new files in cloud saves
                for (CloudSaveImpl cloudSave : cloudSaves)
                {
                    if (!cloudSave.uploadedToServer())
                    {
                        cloudSave.uploadSync();
                    }
                }
            }
        });
        // Low priority keeps the uploads from competing with other threads, though flush still
        // waits for them.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        return thread;
    }

    @Override
    public void clearCache()
    {
        List<CloudSaveImpl> tmpList;
        synchronized (mCloudSaves)
        {
            // The list is copied and emptied under the lock so files can be deleted without holding
            // it.
            tmpList = new ArrayList<CloudSaveImpl>(mCloudSaves);
            mCloudSaves.clear();
        }

        // The stored key is removed so the next construction restores nothing. The scan of the
        // cache directories could still find files whose delete below failed.
        Context context = CurrentContextStorage.getAppContext();
        SharedPreferences settings = ClientConfig.getSharedPrefs(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(KeyName);
        editor.apply();

        for (CloudSave cs : tmpList)
        {
            // Only the entries' files are deleted; account and saves directories remain.
            cs.getFile().delete();
        }
    }

    public boolean checkIdentifierValid(String identifier)
    {
        // Null and empty identifiers are rejected before the per-character check.
        if (identifier == null)
        {
            return false;
        }
        if (identifier.length() == 0)
        {
            return false;
        }

        // Rejects the identifier at its first character outside [A-Za-z0-9_-].
        for(int i = 0; i < identifier.length(); i++)
        {
            char c = identifier.charAt(i);
            if(!isValidChar(c))
            {
                return false;
            }
        }
        return true;
    }

    private static void addItem(List<CloudSaveImpl> list, CloudSaveImpl item)
    {
        // Duplicates are decided by CloudSaveImpl.equals via contains; the log uses a stack trace
        // element to include the calling method's name.
        if (!list.contains(item))
        {
            Log.v(Thread.currentThread().getStackTrace()[2].getMethodName() + ": clouds save added: " + item);
            list.add(item);
        }
    }
}
