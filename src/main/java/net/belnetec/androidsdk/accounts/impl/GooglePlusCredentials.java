/*
 * Credentials of kind "google_plus" whose data holds both the access token and the id token.
 */
package net.belnetec.androidsdk.accounts.impl;

class GooglePlusCredentials extends Credentials
{
    GooglePlusCredentials(String accessToken, String idToken)
    {
        super("google_plus", data("access_token", accessToken, "id_token", idToken));
    }
}
