package net.belnetec.androidsdk.login;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.HttpHelper;
import net.belnetec.androidsdk.common.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile built from the server's user JSON; toJson writes back the same keys the constructor
 * reads.
 */
public class UserProfileImpl implements UserProfile {

    /**
     * Shared by all instances and created on the first parse. toJson formats a date only when one
     * was parsed, so the format is set by then.
     */
    private static DateFormat _dateFormat;

    private String mFirstName;
    private String mLastName;
    private String mNick;
    private String mId;
    private String mEmail;

    private String mAvatarUrl;
    private String mAvatarThumbUrl;
    private Date mAvatarUpdatedAt;

    public UserProfileImpl(JSONObject json) throws JSONException {
        // A missing name gives an empty string, never null. username, uid and email are required,
        // and getString throws when any is absent.
        mFirstName = json.optString("first_name");
        mLastName = json.optString("last_name");
        mNick = json.getString("username");

        JSONObject avatar = json.optJSONObject("avatar");
        if(avatar != null) {
            mAvatarUrl = avatar.optString("url");

            JSONObject avatarThumb = avatar.optJSONObject("thumb");
            if(avatarThumb != null) {
                mAvatarThumbUrl = avatarThumb.getString("url");
            }

            // Read from the top-level object, not from "avatar". A missing or malformed value is
            // logged and leaves the date null.
            mAvatarUpdatedAt = parseAvatarDate(json.optString("avatar_updated_at"));
        }

        mId = json.getString("uid");
        mEmail = json.getString("email");
    }

    /**
     * Gets user id.
     *
     * @return User id.
     */
    @Override
    public String getUserId() {
        return mId;
    }

    /**
     * Gets user email.
     *
     * @return User email.
     */
    @Override
    public String getEmail() {
        return mEmail;
    }

    /**
     * Gets user first name.
     *
     * @return User first name.
     */
    @Override
    public String getFirstName() {
        return mFirstName;
    }

    /**
     * Gets user last name.
     *
     * @return User last name.
     */
    @Override
    public String getLastName() {
        return mLastName;
    }

    /**
     * Gets user nick name.
     *
     * @return User nick name.
     */
    @Override
    public String getNick() {
        return mNick;
    }

    /**
     * Gets user avatar url.
     *
     * @return User avatar url; a relative url is combined with the main url.
     */
    public String getAvatarUrl() {
        // A value with no protocol, such as "/avatars/1.png", is not a valid URL and is combined
        // with the main url below.
        try {
            URL url = new URL(mAvatarUrl);
            return url.toString();
        }
        catch(MalformedURLException e) {
            return HttpHelper.combineUrl(ClientConfig.getMainUrl(), mAvatarUrl);
        }
    }

    /**
     * Gets date of last user avatar updated  .
     *
     * @return Date of last user avatar updated or null if user has no personal avatar.
     */
    public Date getAvatarUpdatedAt() {
        return mAvatarUpdatedAt;
    }

    /**
     * Get user mini avatar url.
     *
     * @return User mini avatar url; a relative url is combined with the main url.
     */
    public String getAvatarThumbUrl(){
        try {
            URL url = new URL(mAvatarThumbUrl);
            return url.toString();
        }
        catch(MalformedURLException e) {
            return HttpHelper.combineUrl(ClientConfig.getMainUrl(), mAvatarThumbUrl);
        }
    }

    private Date parseAvatarDate(String s) {
        if (_dateFormat == null) {
            // T and Z are literals. English locale and UTC keep device settings from changing how
            // the date is parsed or written.
            String format = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
            _dateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
            _dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        try {
            return _dateFormat.parse(s);
        }
        catch (ParseException e) {
            Log.e("Can't parse date from " + s);
            return null;
        }
    }

    @Override
    public String toString() {
        try {
            return toJson();
        }
        catch(JSONException e) {
            return "Can't convert to json: " + e.getMessage();
        }
    }

    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();

        if(mFirstName != null) {
            json.put("first_name", mFirstName);
        }
        if(mLastName != null) {
            json.put("last_name", mLastName);
        }
        json.put("username", mNick);
        json.put("uid", mId);
        json.put("email", mEmail);
        if(mAvatarUrl != null) {
            JSONObject avatar = new JSONObject();
            avatar.put("url", mAvatarUrl);

            if(mAvatarThumbUrl != null) {
                JSONObject avatarThumb = new JSONObject();
                avatarThumb.put("url", mAvatarThumbUrl);
                avatar.put("thumb", avatarThumb);
            }
            json.put("avatar", avatar);
            // Written at the top level, where the constructor reads it back.
            if(mAvatarUpdatedAt != null) {
                json.put("avatar_updated_at", _dateFormat.format(mAvatarUpdatedAt));
            }
        }

        return json.toString();
    }
}
