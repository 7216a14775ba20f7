package net.belnetec.androidsdk.accounts;

import java.util.UUID;

import net.belnetec.androidsdk.users.User;

public interface Account
{
    /**
     * Server-assigned id; null while the account is not authenticated.
     */
    public UUID getId();

    public User getUser();

    public String getMetadata();
}
