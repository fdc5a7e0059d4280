/*
 * Keeps per-URL download state (file name, downloaded flag, progress and status) in a
 * LinkedHashMap ordered by access and capped at size. When an insertion pushes it past the cap,
 * the entry's file is deleted and the eviction listener is told. Setters create missing entries
 * through obtain, and the status setters notify the status listener. toJson and read convert to
 * and from the JSON form the saver and loader store. File paths join getCachePath with the stored
 * file name.
 */
package com.misara.scporiginalvoice.loan;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one audio cache, keyed by the URL they are downloaded from, least recently used
 * first. Past its size the least recently used entry goes and its file is deleted. All methods
 * lock the map, so the saver's worker thread can read it while the service changes it.
 */
public class AudioCacheMap {

    /**
     * Called only when an evicted entry's file existed; deleted is the result of File.delete.
     */
    public interface EvictionListener {
        void onEvicted(String fromUri, String toPath, boolean deleted);
    }

    /**
     * With size 0 this map never keeps an entry: any insertion makes size() 1, which is greater
     * than 0, so the entry just added is evicted at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are read once into a local before use, so a concurrent reset to null cannot
     * hit between the check and the call.
     */
    public volatile CacheEventListener.CacheStatusListener statusListener;
    public volatile EvictionListener evictionListener;

    /**
     * Maximum number of entries kept; it is fixed at construction.
     */
    private final int size;
    /**
     * The true flag makes the order follow access, so get moves an entry to the end and the eldest
     * entry is the one least recently accessed.
     */
    private final LinkedHashMap<String, CacheItem> entries = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Example: with size 2, the third insertion gives size() 3, which is greater than 2,
            // so the eldest entry is evicted and 2 remain.
            if (size() <= size) return false;
            // Runs inside the insertion, on the thread and under the lock of the method that
            // inserted.
            evict(eldest.getKey(), eldest.getValue());
            return true;
        }
    };

    public AudioCacheMap(int size, EvictionListener evictionListener) {
        this.size = size;
        this.evictionListener = evictionListener;
    }

    private void evict(String fromUri, CacheItem item) {
        // An entry with no file name has nothing on disk, so it is dropped without a listener
        // call.
        if (item.fileName.length() == 0) return;
        File file = new File(getCachePath(), item.fileName);
        if (file.exists()) {
            boolean deleted = file.delete();
            EvictionListener listener = evictionListener;
            if (listener != null) listener.onEvicted(fromUri, file.getAbsolutePath(), deleted);
        }
    }

    /**
     * Returns the live entry, creating it if absent; the lookup counts as an access, and creating
     * an entry can evict the eldest one.
     */
    private CacheItem obtain(String fromUri) {
        CacheItem item = entries.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            entries.put(fromUri, item);
        }
        return item;
    }

    private void notifyStatus(String fromUri, CacheItem.Status status) {
        CacheEventListener.CacheStatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(fromUri, status);
    }

    /**
     * Copies the other cache's entries into this one; on the same URL the other's entry wins.
     */
    public void merge(AudioCacheMap other) {
        // The two locks are taken one after the other and never nested, so two maps merging into
        // each other cannot deadlock.
        if (other == null || other == this) return;
        LinkedHashMap<String, CacheItem> theirs = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.entries.entrySet()) {
                theirs.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            // Each insertion can trigger eviction, so merging more entries than size deletes the
            // files of those pushed out.
            entries.putAll(theirs);
        }
    }

    /**
     * containsKey does not count as an access, so unlike the getters below it leaves the order
     * unchanged.
     */
    public synchronized boolean hasEntry(String fromUri) {
        return entries.containsKey(fromUri);
    }

    public synchronized boolean isCached(String fromUri) {
        CacheItem item = entries.get(fromUri);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = entries.get(fromUri);
        // Never returns null; an unknown URL gets CacheItem.empty() and no entry is created.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String fromUri) {
        CacheItem item = entries.get(fromUri);
        // Unknown URLs report READY without creating an entry.
        return item != null ? item.status : CacheItem.Status.READY;
    }

    /**
     * The listener is called while this map's lock is held.
     */
    public synchronized void setStatus(String fromUri, CacheItem.Status status) {
        obtain(fromUri).status = status;
        notifyStatus(fromUri, status);
    }

    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        obtain(fromUri).downloaded = downloaded;
    }

    /**
     * percentComplete is stored as given; no range is enforced here.
     */
    public synchronized void setProgress(String fromUri, int percentComplete) {
        obtain(fromUri).progress = percentComplete;
    }

    public synchronized void setProgressStatus(String fromUri, int percentComplete, CacheItem.Status status) {
        CacheItem item = obtain(fromUri);
        item.progress = percentComplete;
        item.status = status;
        notifyStatus(fromUri, status);
    }

    public synchronized void setFileName(String fromUri, String fileName) {
        obtain(fromUri).fileName = fileName;
    }

    /**
     * The MD5 of the URL, which no other URL shares, with the extension of the URL's file.
     */
    public String generateFileName(String fromUri) {
        // This method reads no map state, which is why it does not take the lock.
        String name;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(fromUri.getBytes("UTF-8"));
            // The %032x format zero-pads the digest to 32 hex digits.
            name = String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // Fallback name: the hex form of String.hashCode, at most 8 digits.
            name = Integer.toHexString(fromUri.hashCode());
        }
        // Example: for a URL ending in /a/track.mp3 the last segment is track.mp3, giving 32 hex
        // digits plus .mp3; a segment without a dot adds no extension.
        String last = Uri.parse(fromUri).getLastPathSegment();
        int dot = last != null ? last.lastIndexOf('.') : -1;
        // lastIndexOf keeps only the final extension, so x.tar.gz contributes .gz.
        return dot >= 0 ? name + last.substring(dot) : name;
    }

    public synchronized String getFilePath(String fromUri) {
        CacheItem item = entries.get(fromUri);
        // Returns the empty string when the URL has no entry or no file name; the lookup counts as
        // an access.
        return item != null && item.fileName.length() > 0 ? new File(getCachePath(), item.fileName).getAbsolutePath() : "";
    }

    public String getTempPath(String fromUri) {
        String path = getFilePath(fromUri);
        // The temp path is the final path plus .tmp, or the empty string when there is no file
        // path.
        return path.length() > 0 ? path + ".tmp" : "";
    }

    public String getCachePath() {
        // The cache folder sits under the shared public Music directory, not the app's private
        // storage.
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return new File(music, "com.misara.scporiginalvoice.loan").getAbsolutePath();
    }

    /**
     * Entries are written least recently used first, and read adds them in that order, so a
     * reloaded map keeps the same order.
     */
    synchronized JSONObject toJson() throws JSONException {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            CacheItem item = entry.getValue();
            list.put(new JSONObject()
                    .put("url", entry.getKey())
                    .put("fileName", item.fileName)
                    .put("downloaded", item.downloaded)
                    .put("progress", item.progress)
                    .put("status", item.status.name()));
        }
        return new JSONObject().put("entries", list);
    }

    /**
     * Adds the entries of a saved cache, without telling the status listener.
     */
    synchronized void read(JSONObject json) throws JSONException {
        // getJSONArray throws a JSONException when the entries key is missing.
        JSONArray list = json.getJSONArray("entries");
        for (int i = 0; i < list.length(); i++) {
            JSONObject saved = list.getJSONObject(i);
            // A URL listed twice ends up with the values of its later occurrence.
            CacheItem item = obtain(saved.getString("url"));
            item.fileName = saved.optString("fileName", "");
            item.downloaded = saved.optBoolean("downloaded");
            item.progress = saved.optInt("progress");
            // A missing status becomes READY, but an unknown name makes valueOf throw
            // IllegalArgumentException.
            item.status = CacheItem.Status.valueOf(saved.optString("status", CacheItem.Status.READY.name()));
        }
    }
}
