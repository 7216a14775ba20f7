/*
 * Wraps one SKU details JSON string, exposing its fields alongside the raw text that toString
 * returns. Missing text fields become empty strings, but price_currency_code and
 * price_amount_micros are required, and the absence of either makes the constructor throw
 * JSONException.
 */
package net.belnetec.androidsdk.inapp;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private String mSku;
    private String mType;
    private String mPrice;
    private String mTitle;
    private String mDescription;
    private String mJson;
    private String mCurrency;
    private float mPriceAmount;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this(ProductType.INAPP, jsonSkuDetails);
    }

    public SkuDetails(ProductType productType, String jsonSkuDetails) throws JSONException {
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(mJson);
        mSku = o.optString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        mCurrency = o.getString("price_currency_code");
        // The amount is given in millionths of the currency unit, so 1990000 micros becomes 1.99;
        // a float holds only about seven significant digits.
        mPriceAmount = o.getLong("price_amount_micros")/1000000.0f;
    }

    public String getSku() {
        return mSku;
    }

    public String getType() {
        return mType;
    }

    /**
     * Returns the price text exactly as supplied, whereas getPrice returns the numeric amount.
     */
    public String getLocalPrice() {
        return mPrice;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getCurrency() { return mCurrency; }

    public float getPrice() { return mPriceAmount; }

    public String getDescription() {
        return mDescription;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
