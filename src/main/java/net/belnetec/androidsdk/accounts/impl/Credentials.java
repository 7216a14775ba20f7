/*
 * Base for the sign-in credentials an account sends to the server: a kind name and a JSON data
 * object, which are placed into request params under that kind. obtainCredentials only checks that
 * the data is present, and it throws ClientSideException once invalidate has cleared it.
 * DeviceCredentials overrides that step to fetch its data from the server. toJson and fromJson
 * round-trip the pair for the account file.
 */
package net.belnetec.androidsdk.accounts.impl;

import java.io.IOException;

import net.belnetec.androidsdk.common.exceptions.ClientSideException;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sent to the server as {kind: data}, e.g. {"facebook": {"access_token": "..."}}. Invalidated
 * credentials have no data.
 */
public abstract class Credentials
{
    Credentials(String kind, JSONObject data)
    {
        _kind = kind;
        _data = data;
    }

    public void obtainCredentials() throws ServerSideException, IOException
    {
        if(_data == null)
            throw new ClientSideException("Invalid " + _kind + " credentials");
    }

    public void setupCredentialsInRequestParams(JSONObject params)
    {
        try {
            params.put(_kind, _data);
        } catch (JSONException e) {
            // A JSONException here is treated as impossible and raised as AssertionError rather
            // than declared.
            throw new AssertionError(e);
        }
    }

    public void invalidate()
    {
        _data = null;
    }

    JSONObject toJson() throws JSONException
    {
        return new JSONObject().put("kind", _kind).put("data", _data);
    }

    static Credentials fromJson(JSONObject json) throws JSONException
    {
        if(json == null)
            return null;
        String kind = json.getString("kind");
        // Kinds other than device become an anonymous subclass holding the saved data; a saved
        // entry with no "data" gives invalidated credentials.
        return DeviceCredentials.Kind.equals(kind) ? DeviceCredentials.instance() : new Credentials(kind, json.optJSONObject("data")) {};
    }

    static JSONObject data(String... keysAndValues)
    {
        JSONObject result = new JSONObject();
        try {
            // Arguments come in key, value pairs. For example, data("uid", u, "secret", s) gives
            // {"uid":u,"secret":s}. The count must be even, or the index i + 1 for the last key is
            // out of bounds.
            for(int i = 0; i < keysAndValues.length; i += 2)
                result.put(keysAndValues[i], keysAndValues[i + 1]);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return result;
    }

    private final String _kind;
    /**
     * The field is volatile so that DeviceCredentials.getUid can read it without taking the lock.
     */
    volatile JSONObject _data;
}
