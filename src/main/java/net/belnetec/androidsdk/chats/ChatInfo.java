/*
 * Read-only view of a chat's details, implemented by ChatInfoImpl from server JSON.
 */
package net.belnetec.androidsdk.chats;

import java.util.Date;

public interface ChatInfo {
    String getId();
    String getSubject();
    Date getCreationDate();
    Date getModificationDate();
    int getOnlineUsersCount();
    boolean isPrivate();
}
