package net.belnetec.androidsdk.storage;

import java.io.File;
import java.util.UUID;

public interface CloudSave
{
    String getIdentifier();

    UUID getAccountId();

    /**
     * The local cache file; it may not exist yet.
     */
    File getFile();

    boolean hasCopyOnServer();

    boolean uploadedToServer();
}
