/*
 * Lets a save ask the list that holds it to persist all saves.
 */
package net.belnetec.androidsdk.storage;

public interface CloudSaveListStorage
{
    void storeCloudSaves();
}
