/*
 * Parses product data from JSON: ProductInfo from the backend's product description and SkuDetails
 * from the store's JSON, checking each getter and which keys are required.
 */
package net.belnetec.androidsdk.inapp;

import static org.junit.Assert.*;

import net.belnetec.androidsdk.SdkTestBase;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class ProductParsingTest extends SdkTestBase
{
    @Test
    public void productInfoReadsItsKeysAndNeedsTheRequiredOnes() throws Exception
    {
        String json = "{\"identifier\":\"gems\",\"android_platform_id\":\"sku.gems\",\"consumable\":true,\"title\":\"Gems\",\"content\":{\"gems\":10}}";
        ProductInfo p = new ProductInfo(new JSONObject(json));
        // The JSON has no description, so getDescription gives an empty string, which leaves the
        // trailing space.
        assertEquals("gems sku.gems true Gems ", p.getId() + " " + p.getSku() + " " + p.isConsumable() + " " + p.getTitle() + " " + p.getDescription());
        assertEquals(10, p.getContent().getInt("gems"));
        // toString gives back the JSON it was built from.
        assertEquals(new JSONObject(json).toString(), p.toString());
        // A content value that is not an object yields null rather than throwing.
        assertNull(new ProductInfo(new JSONObject(json.replace("{\"gems\":10}", "[10]"))).getContent());
        // Each of these three keys is required: removing any one makes the constructor throw
        // JSONException.
        for (String key : new String[] { "identifier", "android_platform_id", "consumable" }) {
            JSONObject o = new JSONObject(json);
            o.remove(key);
            assertThrows(key, JSONException.class, () -> new ProductInfo(o));
        }
    }

    @Test
    public void skuDetailsReadsThePriceAndNeedsItsCurrency() throws Exception
    {
        String json = "{\"productId\":\"sku.gems\",\"type\":\"inapp\",\"price\":\"$1.99\",\"title\":\"Gems\",\"price_currency_code\":\"USD\",\"price_amount_micros\":1990000}";
        SkuDetails s = new SkuDetails(json);
        assertEquals("sku.gems inapp $1.99 Gems  USD", s.getSku() + " " + s.getType() + " " + s.getLocalPrice() + " " + s.getTitle() + " " + s.getDescription() + " " + s.getCurrency());
        // getPrice is price_amount_micros divided by one million: 1990000 gives 1.99.
        assertEquals(1.99f, s.getPrice(), 0f);
        for (String key : new String[] { "price_currency_code", "price_amount_micros" }) {
            JSONObject o = new JSONObject(json);
            o.remove(key);
            assertThrows(key, JSONException.class, () -> new SkuDetails(ProductType.INAPP, o.toString()));
        }
    }
}
