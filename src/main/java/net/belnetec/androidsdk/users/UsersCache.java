package net.belnetec.androidsdk.users;

import java.util.HashMap;
import java.util.Map;

/**
 * One instance per user id: a newer copy of a cached user is copied into the cached instance.
 */
public class UsersCache
{
    public synchronized User addUser(UserImpl user)
    {
        UserImpl cached = _users.get(user.getId());
        if(cached == null) {
            _users.put(user.getId(), user);
            return user;
        }
        cached._nick = user._nick;
        cached._createdAt = user._createdAt;
        cached._avatarUrl = user._avatarUrl;
        cached._avatarUpdatedAt = user._avatarUpdatedAt;
        cached._avatarThumbUrl = user._avatarThumbUrl;
        return cached;
    }

    public synchronized User getUser(String id)
    {
        return _users.get(id);
    }

    private final Map<String, UserImpl> _users = new HashMap<String, UserImpl>();
}
