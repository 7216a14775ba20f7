/*
 * Holds one product description parsed from a JSON object, keeping the object's text so toString
 * returns what was received. The identifier, android_platform_id and consumable keys are required,
 * and a missing one makes the constructor throw JSONException; title and description become empty
 * strings when absent.
 */
package net.belnetec.androidsdk.inapp;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductInfo {
    private String mId;
    private String mSku;
    private String mTitle;
    private String mDescription;
    private boolean mConsumable;
    private JSONObject mContent;

    private String mJson;

    public ProductInfo(JSONObject o) throws JSONException {
        mJson = o.toString();
        mId = o.getString("identifier");
        mSku = o.getString("android_platform_id");
        mConsumable = o.getBoolean("consumable");
        mTitle = o.optString("title");
        mDescription = o.optString("description");

        if (o.has("content")) {
            Object content = o.get("content");
            // content is kept only when it is a nested object; any other type leaves mContent
            // null, which getContent then returns.
            if (content != null && content instanceof JSONObject) {
                mContent = (JSONObject)content;
            }
        }
    }

    public String getId() {
        return mId;
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public boolean isConsumable() {
        return mConsumable;
    }

    public JSONObject getContent() {
        return mContent;
    }

    @Override
    public String toString() {
        return mJson;
    }
}
