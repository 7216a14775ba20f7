package net.belnetec.androidsdk;

import java.util.UUID;

import net.belnetec.androidsdk.accounts.impl.AccountImpl;
import net.belnetec.androidsdk.accounts.impl.AccountManagerImpl;
import net.belnetec.androidsdk.accounts.impl.DeviceCredentials;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.users.UsersCache;
import net.belnetec.androidsdk.users.UsersManager;

/**
 * The SDK's own access to the managers that SdkMain.init created.
 */
public class SdkInternal
{
    static AccountManagerImpl mAccountManager;
    static UsersManager mUsersManager;

    /**
     * In a process where SdkMain.init never ran (SendEventService), the stored accounts are loaded
     * on first use.
     */
    public static synchronized AccountManagerImpl getAccountManager()
    {
        if (mAccountManager == null)
            mAccountManager = new AccountManagerImpl(CurrentContextStorage.getAppContext(), DeviceCredentials.instance(), new UsersCache());
        return mAccountManager;
    }

    /**
     * A null id means the main account.
     */
    public static AccountImpl getAccount(UUID id)
    {
        return id == null ? getMainAccount() : getAccountManager().getAccountInternal(id);
    }

    public static AccountImpl getMainAccount()
    {
        return getAccountManager().getMainAccountInternal();
    }
}
