package net.belnetec.androidsdk.storage;

import java.io.File;
import java.util.Date;
import java.util.UUID;

public interface CloudSave
{
    String getIdentifier();

    UUID getAccountId();

    /**
     * The local cache file; it may not exist yet.
     */
    File getFile();

    /**
     * The local file's date, or the server copy's when there is no local file; null if neither.
     */
    Date getModificationDate();

    boolean hasCopyOnServer();

    boolean uploadedToServer();
}
