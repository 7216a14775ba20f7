/*
 * An event that carries a stopwatch, so its duration is reported with it. EventQueue holds it back
 * from flushing while isRunning is true, and toJson adds the measured duration to the event's
 * JSON.
 */
package net.belnetec.androidsdk.stats;

import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.StopWatch;

import org.json.JSONException;
import org.json.JSONObject;

public class TimedEvent extends Event {

    private StopWatch _stopwatch = new StopWatch();

    public TimedEvent(String name) {
        super(name);
    }

    public void start() {
        _stopwatch.start();
    }

    public void stop() {
        _stopwatch.stop();
    }

    public boolean isRunning() {
        return _stopwatch.isRunning();
    }

    public long getDuration() {
        return _stopwatch.getDuration();
    }

    @Override
    public String toString() {
        return super.toString() + ", time: " + _stopwatch.toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject jobj = super.toJson();
        try {
            // Reuses the base event's "data" object when it exists and attaches a new one
            // otherwise, so duration sits beside any existing data fields.
            JSONObject data = jobj.has("data") ? jobj.getJSONObject("data") : null;
            if (data == null) {
                data = new JSONObject();
                jobj.put("data", data);
            }

            data.put("duration", getDuration());
        } catch (JSONException ex) {
            Log.e("JSONException when converting event " + this.toString() + " to json", ex);
        }
        return jobj;
    }
}
