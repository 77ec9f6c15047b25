/*
 * Keeps up to 16 per-app API grants in memory and mirrors them to a JSON file. Each grant stores
 * only the SHA-256 hex of its token, so a token is returned once, at issue, and later matched by
 * hashing the presented bearer token. Every method that changes grants writes the file through
 * persist. issueToken, revoke and updateLevels roll the in-memory change back if that write fails.
 * Expired grants are dropped lazily on issue, lookup and listing. Public methods take the store's
 * monitor, except save.
 */
package app.web;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-app API grants, persisted as JSON. Only the hashes of the tokens are
 * written to disk.
 */

public final class GrantStore {

    /**
     * Order matters for levels: indexes give info < warn < alert, and min/max checks compare those
     * indexes.
     */
    public static final String[] scopes = {"read", "notify", "control"};

    public static final String[] levels = {"info", "warn", "alert"};

    /**
     * Expiry counts from the later of creation and last use, so use extends it; for example, 90
     * days is 7,776,000 seconds. expireDays of 0 or less never expires.
     */
    public static boolean isExpired(ApiKey key, long now) {
        if (key.expireDays <= 0) return false;
        long issued = Math.max(key.created, key.lastUsed);
        return now - issued > key.expireDays * 86400L;
    }

    public static int levelIndex(String level) {
        for (int i = 0; i < levels.length; i++) if (levels[i].equals(level)) return i;
        return -1;
    }

    public static int scopeIndex(String scope) {
        for (int i = 0; i < scopes.length; i++) if (scopes[i].equals(scope)) return i;
        return -1;
    }

    /** True for replies that read as an approval. */
    public static boolean isAffirmative(String text) {
        String t = text.trim().toLowerCase(Locale.ROOT);
        return t.equals("allow") || t.equals("yes") || t.equals("ok")
                || t.startsWith("approve") || t.startsWith("allow ")
                || t.equals("confirm") || t.equals("run")
                || t.equals("proceed") || t.equals("go");
    }

    /**
     * The 16-grant cap applies both when loading and when issuing.
     */
    private static final int MAX_APPS = 16, defaultExpireDays = 90, maxExpireDays = 3650;

    /**
     * A larger file is read only up to this many bytes.
     */
    private static final int jsonMaxBytes = 262144;

    public final File file;

    public final ArrayList<ApiKey> grants = new ArrayList<>();

    /**
     * Seconds timestamp of the last write made by markUsed; it starts at 0.
     */
    public long lastSave;

    public GrantStore(File file) {
        this.file = file;
        // A missing file simply gives an empty store.
        if (!file.exists()) return;
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] b = new byte[(int) Math.min(file.length(), jsonMaxBytes)];
            int n, got = 0;
            while (got < b.length
                    && (n = in.read(b, got, b.length - got)) > 0) got += n;
            JSONObject o = new JSONObject(new String(b, 0, got,
                    StandardCharsets.UTF_8));
            org.json.JSONArray arr = o.optJSONArray("apps");
            for (int i = 0; arr != null && i < arr.length()
                    && grants.size() < MAX_APPS; i++) {
                JSONObject a = arr.getJSONObject(i);
                String scope = a.optString("scope"), hash = a.optString("hash");
                // Entries with an unknown scope or a hash that is not 64 lowercase hex digits are
                // skipped silently.
                if (scopeIndex(scope) < 0
                        || !hash.matches("[0-9a-f]{64}")) continue;
                ApiKey k = new ApiKey(a.optString("id"),
                        a.optString("name"), scope, hash,
                        a.optLong("created"), a.optLong("lastUsed"));
                String ml = a.optString("maxLevel", "alert");
                if (levelIndex(ml) < 0) ml = "alert";
                k.maxLevel = ml;
                String mn = a.optString("minLevel", "info");
                // minLevel falls back to info when it is unknown or ranks above maxLevel; for
                // example, min "alert" with max "warn" is loaded as min "info".
                if (levelIndex(mn) < 0 || levelIndex(mn) > levelIndex(k.maxLevel))
                    mn = "info";
                k.minLevel = mn;
                int days = a.optInt("expireDays", defaultExpireDays);
                // Out-of-range values such as -1 or 5000 become 90 days.
                k.expireDays = days < 0 || days > maxExpireDays ? defaultExpireDays : days;
                grants.add(k);
            }
        } catch (Exception e) {}
    }

    /**
     * Creates a grant with a random token.
     *
     * @param expireDays 0 means no expiry; at most 3650
     * @param maxLevel warning ceiling of the grant
     * @return {id, token}, or null for invalid input, a full store or a failed write
     */
    public synchronized String[] issueToken(int expireDays, long nowSec, String name, String scope, String maxLevel) {
        // Pruning first lets expired grants free slots below the cap.
        pruneExpired(nowSec);
        if (grants.size() >= MAX_APPS || scopeIndex(scope) < 0
                || levelIndex(maxLevel) < 0
                || expireDays < 0 || expireDays > 3650)
            return null;
        byte[] tok = CryptoUtil.randomBytes(24);
        // 24 random bytes encode to 32 base64url characters, so tokens are 37 characters long,
        // within findByToken's 80-character limit.
        String token = "otva_" + CryptoUtil.encodeBase64Url(tok);
        ApiKey k = new ApiKey(CryptoUtil.toHex(CryptoUtil.randomBytes(4)), name, scope,
                CryptoUtil.toHex(CryptoUtil.sha256(token.getBytes(StandardCharsets.UTF_8))),
                nowSec, 0);
        k.maxLevel = maxLevel;
        k.expireDays = expireDays;
        grants.add(k);
        // On a failed write, the grant is withdrawn so memory matches the file, and no token is
        // handed out.
        if (!persist()) {
            grants.remove(k);
            return null;
        }
        return new String[] { k.id, token };
    }

    /** Issues a grant with the default expiry and the highest warning ceiling. */
    public String[] issueDefault(String name, String scope, long nowSec) {
        // Reentrant on the same monitor that issueToken itself takes.
        synchronized (this) {
            return issueToken(defaultExpireDays, nowSec, name, scope, "alert");
        }
    }

    /** Finds a grant by its id. */
    public synchronized ApiKey findById(String id) {
        for (ApiKey k : grants)
            if (k.id.equals(id)) return k;
        return null;
    }

    /** Resolves a bearer token to its grant; expired grants are removed. */
    public synchronized ApiKey findByToken(String token) {
        if (token == null || !token.startsWith("otva_") || token.length() > 80)
            return null;
        // The presented token is hashed and compared as ASCII hex bytes against each stored hash.
        byte[] want = CryptoUtil.toHex(CryptoUtil.sha256(token.getBytes(StandardCharsets.UTF_8)))
                .getBytes(StandardCharsets.US_ASCII);
        ApiKey hit = null;
        // The loop does not stop at a match, so every grant is compared; with duplicate hashes,
        // the last one wins.
        for (ApiKey k : grants)
            if (CryptoUtil.constantTimeEquals(want, k.createdBy.getBytes(StandardCharsets.US_ASCII)))
                hit = k;
        // Uses wall-clock seconds here, unlike the caller-supplied nowSec elsewhere.
        if (hit != null && isExpired(hit, System.currentTimeMillis() / 1000)) {
            grants.remove(hit); // lazy expiry reap
            save();
            return null;
        }
        return hit;
    }

    /** Lists the unexpired grants. */
    public synchronized org.json.JSONArray toJson() {
        pruneExpired(System.currentTimeMillis() / 1000);
        org.json.JSONArray a = new org.json.JSONArray();
        for (ApiKey k : grants) {
            try {
                // Grants whose serialisation fails are left out of the listing rather than failing
                // it.
                a.put(k.toJson());
            } catch (JSONException ignored) {
            }
        }
        return a;
    }

    public synchronized boolean revoke(String id) {
        // A snapshot lets a failed write restore the exact previous list.
        ArrayList<ApiKey> before = new ArrayList<>(grants);
        boolean removed = grants.removeIf(k -> k.id.equals(id));
        if (removed && !persist()) {
            grants.clear();
            grants.addAll(before);
            return false;
        }
        // Also false when no grant had this id.
        return removed;
    }

    /**
     * Ignores the write result; callers learn nothing about failure.
     */
    public void save() {
        persist();
    }

    private boolean persist() {
        File target = file;
        try {
            org.json.JSONArray arr = new org.json.JSONArray();
            for (ApiKey k : grants) {
                JSONObject o = k.toJson();
                o.put("hash", k.createdBy);
                arr.put(o);
            }
            // The full JSON is written and fsynced to "<path>.tmp" first, so a crash mid-write
            // leaves the previous file intact.
            File tmp = new File(target.getPath() + ".tmp");
            try (FileOutputStream o = new FileOutputStream(tmp)) {
                o.write(new JSONObject().put("apps", arr).toString()
                        .getBytes(StandardCharsets.UTF_8));
                o.getFD().sync();
            }
            // File.renameTo may refuse to replace an existing file on some platforms, so the
            // target is deleted and the rename retried.
            if (!tmp.renameTo(target)) {
                target.delete();
                return tmp.renameTo(target);
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Update warning ceiling/floor levels under store lock. Returns false for
     * invalid names, an inverted range, an unknown id or a failed write.
     */
    public synchronized boolean updateLevels(String id, String minLevel, String maxLevel) {
        if ((minLevel != null && levelIndex(minLevel) < 0)
                || (maxLevel != null && levelIndex(maxLevel) < 0))
            return false;
        for (ApiKey k : grants) {
            if (!k.id.equals(id)) continue;
            // A null argument keeps the grant's current value, and the merged pair must still
            // satisfy min ≤ max.
            String mn = minLevel != null ? minLevel : k.minLevel;
            String mx = maxLevel != null ? maxLevel : k.maxLevel;
            if (levelIndex(mn) > levelIndex(mx)) return false;
            String oldMin = k.minLevel, oldMax = k.maxLevel;
            k.minLevel = mn;
            k.maxLevel = mx;
            if (!persist()) {
                k.minLevel = oldMin;
                k.maxLevel = oldMax;
                return false;
            }
            return true;
        }
        return false;
    }

    public synchronized void pruneExpired(long nowSec) {
        // The file is rewritten only when something was actually removed.
        if (grants.removeIf(k -> isExpired(k, nowSec))) save();
    }

    /** Best-effort persisted lastUsed timestamp, coalesced to one write / min. */
    public synchronized void markUsed(ApiKey k, long nowSec) {
        k.lastUsed = nowSec;
        // Writes at most once per 60 seconds: with a save at 1000, a call at 1059 only updates
        // memory, while one at 1060 writes. The in-memory lastUsed still counts toward expiry.
        if (nowSec - lastSave >= 60L) {
            lastSave = nowSec;
            save();
        }
    }
}
