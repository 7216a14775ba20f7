/*
 * Credentials of kind "google_play_games" whose data holds the given access token.
 */
package net.belnetec.androidsdk.accounts.impl;

class GooglePlayGamesCredentials extends Credentials
{
    GooglePlayGamesCredentials(String accessToken)
    {
        super("google_play_games", data("access_token", accessToken));
    }
}
