/*
 * Callback that receives an Account when the main account changes.
 */
package net.belnetec.androidsdk.accounts;

public interface MainAccountChangedListener
{
    public void onMainAccountChanged(Account account);
}
