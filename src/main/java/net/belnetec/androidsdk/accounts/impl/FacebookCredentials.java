/*
 * Credentials of kind "facebook" whose data holds the given access token.
 */
package net.belnetec.androidsdk.accounts.impl;

class FacebookCredentials extends Credentials
{
    FacebookCredentials(String accessToken)
    {
        super("facebook", data("access_token", accessToken));
    }
}
