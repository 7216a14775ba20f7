/*
 * Read-only view of a player: id, nick, creation date, and avatar links with their update date.
 */
package net.belnetec.androidsdk.users;

import java.util.Date;

public interface User
{
    public String getId();

    public String getNick();

    public Date getCreatedAt();

    public String getAvatarUrl();

    public Date getAvatarUpdatedAt();

    public String getAvatarThumbUrl();
}
