/*
 * Wraps an event name and turns it into the JSON object sent for it.
 */
package net.belnetec.androidsdk.stats;

import net.belnetec.androidsdk.common.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Named statistics event, sent to the server as {"name": ...}.
 */
public class Event {

    private final String _name;

    public Event(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    public JSONObject toJson() {
        JSONObject jobj = new JSONObject();
        try {
            // With a null name, put removes the key, so the result is then an empty object.
            jobj.put("name", _name);
        } catch (JSONException ex) {
            Log.e("JSONException when converting event " + this.toString() + " to json", ex);
        }
        return jobj;
    }

    @Override
    public String toString() {
        return "event: " + _name;
    }
}
