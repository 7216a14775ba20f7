/*
 * Declares how callers read the authenticated state and accounts, and start asynchronous work that
 * links device, Facebook or Google Play Games credentials to an account, changes its metadata or
 * reloads it; each operation reports its outcome to the given listener rather than returning it.
 */
package net.belnetec.androidsdk.accounts;

import java.util.UUID;

import net.belnetec.androidsdk.common.AsyncTaskWithResultListener;

public interface AccountManager
{
    public boolean isAuthenticated();

    public Account getMainAccount();

    public Account getAccount(UUID id);

    public void linkDeviceToAccount(UUID accountId, AsyncTaskWithResultListener<LinkAccountTaskResult> listener);

    public void linkFacebookToAccount(UUID accountId, String accessToken, AsyncTaskWithResultListener<LinkAccountTaskResult> listener);

    public void linkGooglePlayGamesToAccount(UUID accountId, String accessToken, String idToken, AsyncTaskWithResultListener<LinkAccountTaskResult> listener);

    public void updateAccountMetadata(UUID accountId, String metadata, AsyncTaskWithResultListener<Account> listener);

    public void refreshAccount(UUID accountId, AsyncTaskWithResultListener<Account> listener);
}
