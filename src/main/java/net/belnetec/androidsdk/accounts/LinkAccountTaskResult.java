package net.belnetec.androidsdk.accounts;

public class LinkAccountTaskResult
{
    public LinkAccountTaskResult(Account account, Account linkedAccount)
    {
        _account = account;
        _linkedAccount = linkedAccount;
    }

    /**
     * The account the credentials were linked to.
     */
    public Account getAccount(){
        return _account;
    }

    /**
     * The account that held the credentials before ("linked_profile"); null when there was none.
     */
    public Account getLinkedAccount(){
        return _linkedAccount;
    }

    private final Account _account;
    private final Account _linkedAccount;
}
