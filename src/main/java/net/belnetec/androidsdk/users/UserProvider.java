/*
 * Builds a User from a server JSON object, or throws JSONException.
 */
package net.belnetec.androidsdk.users;

import org.json.JSONException;
import org.json.JSONObject;

public interface UserProvider
{
    public User getUser(JSONObject json) throws JSONException;
}
