/*
 * Receives the result of a save-list query: the saves found, or an error message.
 */
package net.belnetec.androidsdk.storage;

public interface CloudSaveRequestListener
{
    void onQuerySucceeded(CloudSave[] saves);

    void onQueryFailed(String message);
}
