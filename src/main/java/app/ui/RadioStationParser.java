/*
 * Turns a station JSON payload into the radio's station list and finds a station in such a list by
 * id or name. parseStations checks each row's id, name and URLs and drops duplicate ids. It orders
 * the result with the built-in omarchy entry first, then favorites, then the remaining stations,
 * each group in payload order. isAllowedUrl is the shared check for both stream and logo
 * addresses.
 */
package app.ui;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class RadioStationParser {

    /**
     * An id is 1 to 40 characters of lowercase letters, digits and hyphens and cannot start with a
     * hyphen. For example, jazz-24 passes, while Jazz and -x fail.
     */
    public static final Pattern STATION_ID_PATTERN = Pattern.compile("^[a-z0-9][a-z0-9-]{0,39}$");

    /** Find a station by exact id, else by name ignoring case; null if no match. **/
    public static RadioStation findStation(String query, ArrayList<RadioStation> stations) {
        if (query == null) return null;
        // Every id is checked before any name, so an id match wins even if an earlier station has
        // that query as its name. Only the name pass trims the query, so a padded query can match
        // a name but never an id.
        for (RadioStation s : stations) if (s.id.equals(query)) return s;
        for (RadioStation s : stations) if (s.name.equalsIgnoreCase(query.trim())) return s;
        return null;
    }

    /** Parse station JSON to a RadioStation list; Omarchy Radio always on top, then favorites, then the rest (at most 200). */
    public static ArrayList<RadioStation> parseStations(JSONObject payload) {
        ArrayList<RadioStation> out = new ArrayList<>();
        ArrayList<RadioStation> favorites = new ArrayList<>();
        ArrayList<RadioStation> others = new ArrayList<>();
        out.add(new RadioStation("omarchy", "Omarchy Radio", "https://radio.omarchy.org", "", true));
        JSONArray stations = payload != null ? payload.optJSONArray("stations") : null;
        boolean allowHttp = payload != null && payload.optBoolean("allowHttp");
        // Seeding the set with omarchy makes any payload row using that id count as a duplicate,
        // so it is skipped.
        HashSet<String> ids = new HashSet<>();
        ids.add("omarchy");
        // The cap of 200 counts only accepted rows, so the result holds at most 201 stations
        // including omarchy. A missing payload or stations array yields just omarchy.
        for (int i = 0; stations != null && i < stations.length() && favorites.size() + others.size() < 200; i++) {
            JSONObject row = stations.optJSONObject(i);
            if (row == null) continue;
            String id = row.optString("id"), name = row.optString("name").trim(), url = row.optString("url").trim();
            if (!STATION_ID_PATTERN.matcher(id).matches() || name.isEmpty()
                    || !isAllowedUrl(url, allowHttp) || !ids.add(id)) continue;
            String logo = row.optString("logo", "");
            boolean fav = row.optBoolean("fav");
            RadioStation station = new RadioStation(id, name.length() > 40 ? name.substring(0, 40) : name,
                    url, isAllowedUrl(logo, false) ? logo : "", fav);
            (fav ? favorites : others).add(station);
        }
        out.addAll(favorites);
        out.addAll(others);
        return out;
    }

    /** Allow HTTPS; plain HTTP to any host when allowHttp is set, else only to hosts accepted by LanHttpDataSource.isLanAddress. **/
    public static boolean isAllowedUrl(String url, boolean allowHttp) {
        if (url == null || url.length() > 512 || url.indexOf(' ') >= 0) return false;
        if (url.startsWith("https://")) return url.length() > 9;
        if (!url.startsWith("http://")) return false;
        if (allowHttp) return url.length() > 8;
        // The host is taken from the parsed URL. A malformed URL, or any exception from the LAN
        // check, rejects the address.
        try { return LanHttpDataSource.isLanAddress(new URL(url).getHost()); }
        catch (Exception e) { return false; }
    }
}
