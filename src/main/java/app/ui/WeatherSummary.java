/*
 * Builds a compact weather JSON object from the stored weather data and the TV settings,
 * converting temperatures to the chosen unit.
 */
package app.ui;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class WeatherSummary {
    /**
     * volatile, so a summary published on one thread is seen by readers on other threads; it
     * starts as an empty object, not null.
     */
    public static volatile JSONObject cachedSummary = new JSONObject();

    /** Riepilogo meteo compatto (T attuale + desc + città + min/max odierni).
     * {@code null} se manca la temperatura attuale o in caso di errore. */
    public static JSONObject buildSummary(Context context, TvSettings prefs) {
        boolean f = prefs.useFahrenheit;
        try {
            JSONObject j = HomeUtils.readWeatherJson(context);
            JSONObject cur = j != null ? j.optJSONObject("current") : null;
            if (cur == null || !cur.has("temperature_2m")) return null;
            // A missing weather code defaults to 0, and that value also picks the description
            // resource.
            int code = cur.optInt("weather_code", 0);
            // unit is "F" for Fahrenheit and an empty string otherwise.
            JSONObject o = new JSONObject()
                    .put("t", HomeUtils.convertTemperature(cur.optDouble("temperature_2m"), f))
                    .put("unit", f ? "F" : "")
                    .put("code", code)
                    .put("desc", context.getString(HomeUtils.weatherIconRes(code)))
                    .put("place", HomeUtils.locationName(context, prefs));
            JSONObject d = j.optJSONObject("daily");
            JSONArray mn = d != null ? d.optJSONArray("temperature_2m_min") : null;
            JSONArray mx = d != null ? d.optJSONArray("temperature_2m_max") : null;
            // Index 0 of the daily arrays is taken as today. Min and max are added only when both
            // arrays have a value, so a summary can lack them.
            if (mn != null && mx != null && mn.length() > 0 && mx.length() > 0) {
                o.put("min", HomeUtils.convertTemperature(mn.optDouble(0), f))
                        .put("max", HomeUtils.convertTemperature(mx.optDouble(0), f));
            }
            return o;
        } catch (Exception ignored) {
            return null;
        }
    }
}
