/*
 * Represents one cloud save of one account by joining its local cache file with the server's
 * record of it. A save can be built from a name, a cache file or a server record. The owning list
 * stores it as JSON through fromJson and toJson, and the save asks that list, through
 * CloudSaveListStorage, to persist after each successful upload. uploadedToServer compares the
 * file's lastModified with the value recorded at upload to tell whether local changes are still
 * pending. Two saves are equal when their identifiers match ignoring case and their accounts
 * match.
 */
package net.belnetec.androidsdk.storage;

import java.io.File;
import java.net.URL;
import java.text.ParseException;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.EqualsHelper;
import net.belnetec.androidsdk.common.HttpHelper;
import net.belnetec.androidsdk.common.JsonHelper;
import net.belnetec.androidsdk.common.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudSaveImpl implements CloudSave
{
    private final String mIdentifier;
    private final UUID mAccountId;
    private final CloudSaveListStorage mStorage;
    /**
     * volatile, so a value set by one thread, for example by uploadSync, is seen by readers on
     * others.
     */
    private volatile ServerItem mServerItem;
    /** The cache file's lastModified when it was last uploaded; 0 if never. */
    private volatile long mUploadedModified;

    public CloudSaveImpl(String identifier, CloudSaveListStorage storage, UUID accountId)
    {
        mIdentifier = identifier;
        mStorage = storage;
        mAccountId = accountId;
    }

    public CloudSaveImpl(File cache, CloudSaveListStorage storage, UUID accountId)
    {
        // The file name becomes the identifier, so a file from getFile maps back to the same save.
        this(cache.getName(), storage, accountId);
    }

    public CloudSaveImpl(ServerItem item, CloudSaveListStorage storage, UUID accountId)
    {
        // The identifier comes from the server's filename.
        this(item.filename, storage, accountId);
        mServerItem = item;
    }

    public static CloudSaveImpl fromJson(JSONObject json, CloudSaveListStorage storage) throws JSONException, ParseException
    {
        CloudSaveImpl save = new CloudSaveImpl(json.getString("identifier"), storage, JsonHelper.optUuid(json, "account_id", null));
        // optLong gives 0 when the key is missing, which means never uploaded.
        save.mUploadedModified = json.optLong("uploaded_modified");
        JSONObject item = json.optJSONObject("server_item");
        if (item != null)
        {
            save.mServerItem = ServerItem.fromJson(item);
        }
        return save;
    }

    public JSONObject toJson() throws JSONException
    {
        // Read once into a local, so the null check and toJson see the same item even if another
        // thread replaces it.
        ServerItem item = mServerItem;
        // A null account id or server item removes its key, and fromJson reads a missing key back
        // as null; a UUID is written as its toString text.
        return new JSONObject()
                .put("identifier", mIdentifier)
                .put("account_id", mAccountId)
                .put("uploaded_modified", mUploadedModified)
                .put("server_item", item != null ? item.toJson() : null);
    }

    public static File getCacheDirForAccounts()
    {
        return ClientConfig.getCacheDirForAccounts();
    }

    @Override
    public String getIdentifier()
    {
        return mIdentifier;
    }

    @Override
    public UUID getAccountId()
    {
        return mAccountId;
    }

    @Override
    public File getFile()
    {
        // A save of an account that has no id yet lives under "default".
        return new File(new File(ClientConfig.getCacheDirForAccount(mAccountId), "saves"), mIdentifier);
    }

    @Override
    public boolean hasCopyOnServer()
    {
        return mServerItem != null;
    }

    /**
     * True when the server has the save and the local file, if any, is unchanged since its upload.
     */
    @Override
    public boolean uploadedToServer()
    {
        File file = getFile();
        // Example: the upload records lastModified 1000; a later write sets it to 2000, so this is
        // false until the next upload. A deleted local file still counts as uploaded while the
        // server has the save.
        return mServerItem != null && (!file.exists() || file.lastModified() == mUploadedModified);
    }

    public void updateServerItem(ServerItem item)
    {
        mServerItem = item;
    }

    /**
     * Uploads the local file; the server answers with its record of the save. Failures are logged.
     */
    public void uploadSync()
    {
        File file = getFile();
        if (!file.exists())
        {
            Log.d("Cloud save " + this + " has no local file to upload");
            return;
        }
        // Read before the upload, so a write during the upload leaves a different lastModified and
        // the save stays marked as changed.
        long modified = file.lastModified();
        try
        {
            String response = HttpHelper.uploadFile(-1, file, new URL(ClientConfig.getStorageUploadUrl()), SdkInternal.getAccount(mAccountId));
            mServerItem = ServerItem.fromJson(new JSONObject(response));
            // The upload counts only after the response parses; on failure the old server item and
            // timestamp are kept.
            mUploadedModified = modified;
            // Persists the new state through the owning list.
            mStorage.storeCloudSaves();
            Log.d("Cloud save uploaded: " + this);
        }
        catch (Exception e)
        {
            Log.e("Can't upload cloud save " + this, e);
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof CloudSaveImpl))
        {
            return false;
        }
        CloudSaveImpl other = (CloudSaveImpl) o;
        // The identifier is compared ignoring case, and hashCode lowercases it with Locale.ROOT to
        // match, so "Slot1" and "slot1" of the same account are one save.
        return mIdentifier.equalsIgnoreCase(other.mIdentifier) && EqualsHelper.equals(mAccountId, other.mAccountId);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(mIdentifier.toLowerCase(Locale.ROOT), mAccountId);
    }

    @Override
    public String toString()
    {
        return mAccountId + "/" + mIdentifier;
    }
}
