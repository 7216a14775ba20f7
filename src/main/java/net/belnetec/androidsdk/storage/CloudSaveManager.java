/*
 * Declares the operations on an account's cloud saves: copying a file in as a save, looking saves
 * up by identifier with or without an account, listing saves and refreshing that list, deleting a
 * save with a listener, and flush and clearCache.
 */
package net.belnetec.androidsdk.storage;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import net.belnetec.androidsdk.common.AsyncTaskListener;

public interface CloudSaveManager
{
    CloudSave put(File src, String identifier, UUID accountId) throws IOException, IllegalArgumentException;

    CloudSave getOrCreateNew(String identifier) throws IllegalArgumentException;

    CloudSave getOrCreateNew(String identifier, UUID accountId) throws IllegalArgumentException;

    CloudSave getSaveGame(String identifier);

    CloudSave getSaveGame(String identifier, UUID accountId);

    List<CloudSave> getSaveGameList(UUID accountId);

    void refreshSaveGameList(UUID accountId, CloudSaveRequestListener listener);

    void delete(CloudSave cloudSave, AsyncTaskListener listener);

    void flush();

    void clearCache();
}
