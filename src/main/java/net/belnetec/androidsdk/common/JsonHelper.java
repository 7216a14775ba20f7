/*
 * Reads typed values out of org.json objects and builds JSON arrays from collections. Every reader
 * first fetches the value as text with optString and treats an empty string or the literal text
 * null as absent; the get methods then throw, while the opt methods fall back to the caller's
 * default. Parse failures surface as ClassCastException and absent required values as
 * NullPointerException, so callers must catch these unchecked types rather than JSONException.
 */
package net.belnetec.androidsdk.common;

import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

    /**
     * Being a non-static inner class, each implementation instance has to be created through an
     * enclosing JsonHelper instance.
     */
    public abstract class Converter<T, R> {

        public abstract R convert(T object);
    }

    /**
     * Output order follows the collection's iteration order, and each converted result is put into
     * the array as returned.
     */
    public static <T, R> JSONArray toJsonArray(Collection<T> objects, Converter<T, R> converter) {
        JSONArray array = new JSONArray();
        for (T o : objects) {
            array.put(converter.convert(o));
        }
        return array;
    }

    public static Date getDate(JSONObject json, String id) {
        String str = json.optString(id);
        if (str != null && str.length() > 0 && !"null".equals(str)) {
            try {
                return DateHelper.dateFromStringUnsafe(str);
            } catch (ParseException e) {
                throw new ClassCastException("Can't parse date from '" + str + "'");
            }
        } else {
            throw new NullPointerException("Name '" + id + "' doesn't have any mapping in JSON");
        }
    }

    public static UUID getUuid(JSONObject json, String id) {
        String str = json.optString(id);
        if (str != null && str.length() > 0 && !"null".equals(str)) {
            try {
                return UUID.fromString(str);
            } catch (IllegalArgumentException e) {
                throw new ClassCastException("Can't parse UUID from '" + str + "'");
            }
        } else {
            throw new NullPointerException("Name '" + id + "' doesn't have any mapping in JSON");
        }
    }

    public static Date optDate(JSONObject json, String id, Date defaults) {
        String str = json.optString(id);
        return str != null && str.length() > 0 && !"null".equals(str) ? DateHelper.dateFromString(str) : defaults;
    }

    public static int optInt(JSONObject json, String id, int defaults) {
        String str = json.optString(id);
        // A present value that is not a number still reaches JSONObject.optInt, which then yields
        // 0 rather than defaults.
        return str != null && str.length() > 0 && !"null".equals(str) ? json.optInt(id) : defaults;
    }

    public static boolean optBoolean(JSONObject json, String id, boolean defaults) {
        String str = json.optString(id);
        return str != null && str.length() > 0 && !"null".equals(str) ? json.optBoolean(id) : defaults;
    }

    public static String optString(JSONObject json, String id, String defaults) {
        String str = json.optString(id);
        // An empty string is returned as is, so defaults replaces only the text null; a missing
        // key gives the empty string.
        return str == null || "null".equals(str) ? defaults : str;
    }

    public static UUID optUuid(JSONObject json, String id, UUID defaults) {
        String str = json.optString(id);
        if (str != null && str.length() > 0 && !"null".equals(str)) {
            try {
                return UUID.fromString(str);
            } catch (IllegalArgumentException e) {
                // A missing value falls back to defaults, but a malformed one still throws, just
                // as getUuid does.
                throw new ClassCastException("Can't parse UUID from '" + str + "'");
            }
        } else {
            return defaults;
        }
    }

    public static JSONObject optJsonObject(JSONObject json, String id, JSONObject defaults) throws JSONException {
        String str = json.optString(id);
        // The value's text is parsed again into a new JSONObject, so a value that is not an object
        // throws JSONException.
        return str != null && str.length() > 0 && !"null".equals(str) ? new JSONObject(str) : defaults;
    }
}
