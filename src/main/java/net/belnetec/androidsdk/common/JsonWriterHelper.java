/*
 * Copies an org.json object tree into an android.util.JsonWriter. writeJsonObject emits each key
 * in the JSONObject's iteration order and hands its value to writeValue, which calls back into
 * writeJsonObject for nested objects and loops over arrays, so trees of any depth are written. The
 * caller owns the writer.
 */
package net.belnetec.androidsdk.common;

import android.util.JsonWriter;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Streams an org.json tree into a JsonWriter.
 */
public class JsonWriterHelper {
    public static void writeJsonObject(JSONObject object, JsonWriter writer) throws IOException {
        writer.beginObject();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            writer.name(key);
            writeValue(object.opt(key), writer);
        }
        writer.endObject();
    }

    private static void writeValue(Object value, JsonWriter writer) throws IOException {
        // A Java null and JSONObject.NULL both become a JSON null, so an empty slot that opt
        // returns as null is written as null.
        if (value == null || value == JSONObject.NULL) {
            writer.nullValue();
        } else if (value instanceof JSONObject) {
            writeJsonObject((JSONObject) value, writer);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            writer.beginArray();
            for (int i = 0; i < array.length(); ++i)
                writeValue(array.opt(i), writer);
            writer.endArray();
        } else if (value instanceof Boolean) {
            writer.value((Boolean) value);
        } else if (value instanceof Number) {
            writer.value((Number) value);
        } else {
            // Any other value, such as a String, is written as its toString text, so it becomes a
            // JSON string.
            writer.value(value.toString());
        }
    }
}
