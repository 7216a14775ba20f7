/*
 * Names a leaderboard by the identifier it was created with, which never changes.
 */
package net.belnetec.androidsdk.leaderboards;

public class Leaderboard {
    private final String mIdentifier;

    public Leaderboard(String identifier) {
        mIdentifier = identifier;
    }

    public String getIdentifier() {
        return mIdentifier;
    }
}
