/*
 * Keeps this device's server-issued uid and secret as the "device" kind of credentials, shared
 * through one lazily created instance. The constructor restores the pair from the SDK's shared
 * preferences. When no pair is held, obtainCredentials posts an empty JSON object to the
 * credentials URL without authentication and stores the returned uid and secret both in the
 * preferences and in memory. invalidate clears both, so the next obtainCredentials registers
 * again. The preferences come from the app context in CurrentContextStorage, which must be set
 * before first use.
 */
package net.belnetec.androidsdk.accounts.impl;

import android.content.SharedPreferences;

import java.io.IOException;

import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.common.HttpHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This device's uid and secret, registered once with the server and kept in the shared preferences.
 */
public class DeviceCredentials extends Credentials
{
    static final String Kind = "device";
    private static final String UidKey = "net.belnetec.device.uid";
    private static final String SecretKey = "net.belnetec.device.secret";
    private static DeviceCredentials _instance;

    public static synchronized DeviceCredentials instance()
    {
        if(_instance == null)
            _instance = new DeviceCredentials();
        return _instance;
    }

    private DeviceCredentials()
    {
        super(Kind, null);
        SharedPreferences prefs = prefs();
        String uid = prefs.getString(UidKey, null);
        // Whether the device is registered is judged by the stored uid alone.
        if(uid != null)
            _data = data("uid", uid, "secret", prefs.getString(SecretKey, null));
    }

    /**
     * Null until the device is registered.
     */
    public String getUid()
    {
        // _data is read once into a local, so a concurrent invalidate cannot turn it null between
        // the check and the use.
        JSONObject data = _data;
        return data != null ? data.optString("uid") : null;
    }

    @Override
    public synchronized void obtainCredentials() throws ServerSideException, IOException
    {
        // Together with synchronized, this early return lets concurrent callers register at most
        // once; the later callers find the stored data.
        if(_data != null)
            return;
        Log.d("Register device");
        HttpHelper.Response response = HttpHelper.sendRequestNoAuth(-1, HttpHelper.requestPost(ClientConfig.getCredentialsUrl(), new JSONObject()));
        try {
            JSONObject json = new JSONObject(response.Data);
            String uid = json.getString("uid");
            // Both keys are read before anything is written, so a reply missing either key leaves
            // the preferences and _data untouched.
            String secret = json.getString("secret");
            // apply returns before the preferences reach disk, but the in-memory data is set right
            // after, so this process sees the pair at once.
            prefs().edit().putString(UidKey, uid).putString(SecretKey, secret).apply();
            _data = data("uid", uid, "secret", secret);
        } catch (JSONException ex) {
            // A malformed body or a missing key is reported as a server-side error.
            throw new ServerSideException("Bad json received from server", ex);
        }
    }

    @Override
    public synchronized void invalidate()
    {
        super.invalidate();
        prefs().edit().remove(UidKey).remove(SecretKey).apply();
    }

    private static SharedPreferences prefs()
    {
        return ClientConfig.getSharedPrefs(CurrentContextStorage.getAppContext());
    }
}
