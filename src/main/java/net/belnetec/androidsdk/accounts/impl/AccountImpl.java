/*
 * Holds one account's server profile: its id, auth token, metadata, user and the credentials it
 * signs in with. An instance is built from server JSON through the constructor, or restored by
 * fromJson from the file that save writes, so toJson and fromJson must keep the same keys. update
 * replaces user and metadata in place and reads a token only when asked to. save writes
 * account.json into the folder keyed by the account's id.
 */
package net.belnetec.androidsdk.accounts.impl;

import java.io.File;
import java.util.UUID;

import net.belnetec.androidsdk.accounts.Account;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.IOHelper;
import net.belnetec.androidsdk.common.JsonHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.users.User;
import net.belnetec.androidsdk.users.UserImpl;
import net.belnetec.androidsdk.users.UserProvider;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server profile JSON: "id", "auth_token" (token requests only), "metadata" and the user's fields.
 * Saved to "account.json" in the account's files folder.
 */
public class AccountImpl implements Account
{
    static final String FileName = "account.json";

    AccountImpl(User user)
    {
        _user = user;
    }

    AccountImpl(JSONObject json, User user) throws JSONException
    {
        // The id is set first; it stays null when the JSON has no "id".
        updateId(json);
        update(json, user, false);
    }

    /**
     * Reads what toJson writes.
     */
    static AccountImpl fromJson(JSONObject json, UserProvider users) throws JSONException
    {
        AccountImpl result = new AccountImpl(json, users.getUser(json.optJSONObject("user")));
        // toJson drops the key when the token is null, because org.json's put removes a key given
        // null, so here a missing key gives a null token.
        result._authToken = json.optString("auth_token", null);
        // A missing "credentials" object gives null, and the device kind maps back to the shared
        // DeviceCredentials instance.
        result._credentials = Credentials.fromJson(json.optJSONObject("credentials"));
        return result;
    }

    @Override
    public UUID getId(){
        return _id;
    }

    @Override
    public User getUser(){
        return _user;
    }

    @Override
    public String getMetadata(){
        return _metadata;
    }

    public String getAuthToken(){
        return _authToken;
    }

    public void resetAuthToken(){
        _authToken = null;
    }

    public Credentials credentials(){
        return _credentials;
    }

    void setCredentials(Credentials credentials){
        _credentials = credentials;
    }

    void updateId(JSONObject json){
        _id = JsonHelper.optUuid(json, "id", null);
    }

    void update(JSONObject json, User user, boolean withToken) throws JSONException
    {
        _user = user;
        // The isNull check keeps a JSON null from becoming the string "null", which optString
        // would return.
        _metadata = json.isNull("metadata") ? null : json.optString("metadata", null);
        // With withToken set, a missing "auth_token" throws JSONException after user and metadata
        // have already been replaced.
        if(withToken)
            _authToken = json.getString("auth_token");
    }

    public void save()
    {
        File file = file(_id);
        // Write failures are only logged, so save never throws to its caller.
        try {
            IOHelper.writeAllText(file, toJson().toString());
        } catch (Exception e) {
            Log.fe("Can't save account %s: %s", _id, e);
        }
    }

    static File file(UUID id){
        return new File(ClientConfig.getFilesDirForAccount(id), FileName);
    }

    private JSONObject toJson() throws JSONException
    {
        // Null fields are left out of the file, since put with a null value removes the key.
        return new JSONObject()
                .put("id", _id != null ? _id.toString() : null)
                .put("auth_token", _authToken)
                .put("metadata", _metadata)
                .put("user", _user != null ? ((UserImpl) _user).toJson() : null)
                .put("credentials", _credentials != null ? _credentials.toJson() : null);
    }

    @Override
    public String toString(){
        return String.format("Account{id=%s, auth_token=%s, metadata=%s, user=%s}", _id, _authToken, _metadata, _user != null ? _user.getId() : null);
    }

    UUID _id;
    String _authToken;
    User _user;
    String _metadata;
    Credentials _credentials;
}
