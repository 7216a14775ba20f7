package net.belnetec.androidsdk.accounts.impl;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.IOHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.users.UserProvider;

import org.json.JSONObject;

/**
 * The accounts saved on disk, loaded once at construction; one instance per account id.
 */
class AccountStorage
{
    AccountStorage(Context context, UserProvider userProvider)
    {
        File[] dirs = ClientConfig.getFilesDirForAccounts().listFiles();
        if(dirs != null) {
            for (File dir : dirs) {
                File file = new File(dir, AccountImpl.FileName);
                if(!file.isFile())
                    continue;
                try {
                    AccountImpl account = AccountImpl.fromJson(new JSONObject(IOHelper.readAllText(file)), userProvider);
                    if(account.getId() != null)
                        _accounts.put(account.getId(), account);
                } catch (Exception e) {
                    Log.fe("Can't load account from %s: %s", file, e);
                }
            }
        }
    }

    synchronized AccountImpl get(UUID id)
    {
        return _accounts.get(id);
    }

    /**
     * Stores the account, or copies its state into the instance already stored under its id.
     */
    synchronized AccountImpl update(AccountImpl account)
    {
        AccountImpl stored = _accounts.get(account.getId());
        if(stored == null) {
            _accounts.put(account.getId(), account);
            return account;
        }
        if(stored != account) {
            // An account built from a profile answer has no token: the stored one stays valid.
            if(account._authToken != null)
                stored._authToken = account._authToken;
            stored._user = account._user;
            stored._metadata = account._metadata;
            stored._credentials = account._credentials;
        }
        return stored;
    }

    /**
     * Forgets the account and deletes its file.
     */
    synchronized void remove(AccountImpl account)
    {
        _accounts.remove(account.getId());
        AccountImpl.file(account.getId()).delete();
    }

    private final Map<UUID, AccountImpl> _accounts = new HashMap<UUID, AccountImpl>();
}
