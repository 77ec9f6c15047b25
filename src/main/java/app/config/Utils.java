/*
 * Static helpers for small float arithmetic, string building, JSON and map construction,
 * preference writes and index checks, each wrapping one or two calls.
 */
package app.config;

import app.util.PrefWriter;
import app.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Utils {
    /**
     * Computes (value * scale + offset) * factor; for example 2, 3, 1 and 0.5 give 3.5.
     */
    public static float scaleWithOffset(float value, float scale, float offset, float factor) {
        return ((value * scale) + offset) * factor;
    }

    /**
     * Returns a value in [min, min + range), since nextFloat lies in [0, 1).
     */
    public static float randomInRange(Random random, float range, float min) {
        return (random.nextFloat() * range) + min;
    }

    public static String appendInt(int i, String prefix) {
        return new StringBuilder(prefix).append(i).toString();
    }

    public static String concat(String first, String second) {
        return new StringBuilder(first).append(second).toString();
    }

    public static String concat3(String first, String second, String third) {
        return new StringBuilder(first).append(second).append(third).toString();
    }

    /**
     * Appends to the caller's builder, so sb still holds both strings after the call.
     */
    public static String appendTwo(StringBuilder sb, String first, String second) {
        sb.append(first);
        sb.append(second);
        return sb.toString();
    }

    public static JSONObject singleEntryJson(String key, String value) throws JSONException {
        return new JSONObject().put(key, value);
    }

    public static JSONObject pairJson(String key, String value, String key2, String value2) throws JSONException {
        return new JSONObject().put(key, value).put(key2, value2);
    }

    /**
     * Overwrites any existing value under key and returns the new child so more values can be put
     * into it.
     */
    public static JSONObject createChildObject(String key, JSONObject parent) throws JSONException {
        JSONObject child = new JSONObject();
        parent.put(key, child);
        return child;
    }

    /**
     * Adds the array as one element, not its contents.
     */
    public static JSONObject addToListReturnEmptyJson(ArrayList arrayList, Object[] object) {
        arrayList.add(object);
        return new JSONObject();
    }

    /**
     * Checks the five indices in argument order.
     */
    public static void checkIndices(int i, int i2, int i3, int i4, int i5) {
        Util.checkIndex(i);
        Util.checkIndex(i2);
        Util.checkIndex(i3);
        Util.checkIndex(i4);
        Util.checkIndex(i5);
    }

    /**
     * i is stored under key and i2 under key2, even though the argument order interleaves them.
     */
    public static void putTwoInts(int i, HashMap map, String key, int i2, String key2) {
        map.put(key, Integer.valueOf(i));
        map.put(key2, Integer.valueOf(i2));
    }

    /**
     * The tag is the first argument to PrefWriter.write and the joined text the second.
     */
    public static void putPrefWithInt(String prefix, int i, String tag) {
        PrefWriter.write(tag, new StringBuilder(prefix).append(i).toString());
    }

    public static void putPrefConcat(String prefix, String str, String tag) {
        PrefWriter.write(tag, new StringBuilder(prefix).append(str).toString());
    }

    /**
     * Throws ClassCastException for any non-null argument; null passes.
     */
    public static void requireNull(Object object) {
        if (object != null) {
            throw new ClassCastException();
        }
    }
}
