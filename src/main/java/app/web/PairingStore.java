/*
 * Keeps paired PCs in insertion order by id. Every method is synchronized on the store, so readers
 * and writers never overlap. put, remove2 and touch persist the map through save. save writes a
 * temp file, syncs it, limits it to owner access and renames it over the target. touch saves at
 * most once a minute unless the address changes.
 */
package app.web;

import android.os.Build;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Store of paired PCs keyed by id; persisted to a private file. */
public final class PairingStore {
    public long lastSaved;
    /**
     * file holds a File and pcs a LinkedHashMap of id to PairedClient, as the casts below show.
     */
    public Object file;
    public Object pcs;
    public String tvId;
    public String wallpaperSha;

    public synchronized ArrayList pairedPcs() {
        // Returns a copy, so callers can iterate without holding the lock.
        return new ArrayList(((LinkedHashMap) this.pcs).values());
    }

    /**
     * Each entry carries only name, address and lastSeen; ids and tokens are left out. A null
     * address becomes "".
     */
    public synchronized JSONArray toJsonArray() {
        JSONArray out = new JSONArray();
        try {
            for (PairedClient client : (Collection<PairedClient>) ((LinkedHashMap) this.pcs).values()) {
                String str = client.lastAddress;
                if (str == null) {
                    str = "";
                }
                out.put(new JSONObject().put("name", client.name).put("address", str).put("lastSeen", client.lastSeen));
            }
        } catch (Exception e) {
        }
        return out;
    }

    public synchronized PairedClient get(String id) {
        return (PairedClient) ((LinkedHashMap) this.pcs).get(id);
    }

    /** Adds a newly paired PC and saves at once. */
    public synchronized void put(PairedClient client) {
        ((LinkedHashMap) this.pcs).put(client.id, client);
        save();
    }

    public synchronized void remove2(String id) {
        if (((LinkedHashMap) this.pcs).remove(id) != null) {
            save();
        }
    }

    public synchronized void save() {
        try {
            JSONObject json = new JSONObject();
            json.put("tvId", this.tvId);
            // JSONObject.NULL keeps the key present. org.json drops a key whose value is plain
            // null, so a null lastAddress below is simply omitted.
            json.put("wallpaperSha", this.wallpaperSha == null ? JSONObject.NULL : this.wallpaperSha);
            JSONObject list = new JSONObject();
            for (PairedClient client : (Collection<PairedClient>) ((LinkedHashMap) this.pcs).values()) {
                byte[] token = client.token;
                // Tokens are stored in standard Base64 with padding, not in base64url.
                list.put(client.id, new JSONObject().put("name", client.name).put("token", Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? Base64.encodeToString(token, Base64.NO_WRAP) : java.util.Base64.getEncoder().encodeToString(token)).put("pairedAt", client.pairedAt).put("lastSeen", client.lastSeen).put("lastAddress", client.lastAddress));
            }
            json.put("pcs", list);
            File tmp = new File(((File) this.file).getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(json.toString(1).getBytes(StandardCharsets.UTF_8));
                out.getFD().sync();
            }
            // First clears read and write access for everyone, then grants it back to the owner
            // only.
            tmp.setReadable(false, false);
            tmp.setReadable(true, true);
            tmp.setWritable(false, false);
            tmp.setWritable(true, true);
            if (!tmp.renameTo((File) this.file)) {
                throw new IOException("rename");
            }
            // lastSaved changes only after the rename succeeds, so a failed save does not delay
            // the next save that touch triggers.
            this.lastSaved = System.currentTimeMillis();
        } catch (Exception e) {
        }
    }

    /**
     * Returns true only when it saved. lastSeen is in seconds while lastSaved is in milliseconds.
     * For example, with the same address 30000 ms after a save it returns false, and a new address
     * saves at once.
     */
    public synchronized boolean touch(String id, String address) {
        PairedClient client = (PairedClient) ((LinkedHashMap) this.pcs).get(id);
        if (client == null) {
            return false;
        }
        client.lastSeen = System.currentTimeMillis() / 1000;
        boolean ipChanged = address != null && !address.equals(client.lastAddress);
        client.lastAddress = address;
        if (!ipChanged) {
            if (System.currentTimeMillis() - this.lastSaved <= 60000) {
                return false;
            }
        }
        save();
        return true;
    }

    public synchronized String getTvId() {
        return this.tvId;
    }
}
