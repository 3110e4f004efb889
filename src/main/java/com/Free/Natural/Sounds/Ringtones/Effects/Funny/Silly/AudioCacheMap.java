/*
 * Keeps an access-ordered LinkedHashMap of CacheItem values behind the map's own lock. The setters
 * create items on demand through item(), and each new key can push out the least recently used
 * one, which deletes its file and calls deleteListener. setStatus calls statusListener only when
 * the status really changes. read and write move all the items to and from a JSON file, and
 * createFileName picks a file name that neither the directory nor another item uses.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * The cached sounds keyed by the address they were downloaded from, least recently used first. It
 * holds at most the size it was built with: past that, the least recently used item goes and its
 * file is deleted. Its methods are synchronized, since the cache file services read and write it
 * off the main thread. A cache file holds its items as a JSON array in that order.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String filePath, boolean success);
    }

    /**
     * With a size of 0, each put done by item() is evicted at once, before any file name is set.
     * So this shared map stays empty, and its setters only change items that are no longer in it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called from setStatus while the map's lock is held, on whatever thread changed the status.
     */
    public AudioCacheController.StatusListener statusListener;
    public DeleteListener deleteListener;
    /**
     * The third constructor argument, true, makes get and put move a key to the end, so the head
     * is always the least recently used entry. containsKey leaves the order alone.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int size, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // LinkedHashMap calls this after each put of a new key and removes at most one
                // entry per put, which is enough to hold the size. For example, with a size of 2
                // and keys a then b, putting c makes size() 3, which is over 2, so a goes.
                if (size() <= size) {
                    return false;
                }
                String fileName = eldest.getValue().fileName;
                // An item whose file was never named has no file to delete and gives no delete
                // callback.
                if (fileName.length() > 0) {
                    File file = new File(getDirectory(), fileName);
                    // A file that is already gone counts as a successful delete.
                    boolean success = !file.exists() || file.delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), file.getPath(), success);
                    }
                }
                // The entry is dropped even when deleting its file failed, and the failure is
                // reported only through the listener.
                return true;
            }
        };
    }

    /**
     * On Android java.io.tmpdir is the app's cache folder, so no Context is needed.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    public synchronized boolean contains(String key) {
        return this.items.containsKey(key);
    }

    /**
     * Never returns null. An unknown key gets a fresh empty item that is not stored, so changing
     * that item has no effect on the map. A known key moves to the most recently used end.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Unlike getItem, this stores the new item, which can evict the least recently used one. Every
     * caller already holds the lock.
     */
    private CacheItem item(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
        }
        return item;
    }

    /**
     * The size is set before the status, so a listener that reads the item when notified already
     * sees the new size.
     */
    public synchronized void setItem(String key, int size, CacheItem.ItemStatus status) {
        this.item(key).size = size;
        this.setStatus(key, status);
    }

    public synchronized void setSize(String key, int size) {
        this.item(key).size = size;
    }

    public synchronized void setStatus(String key, CacheItem.ItemStatus status) {
        CacheItem item = this.item(key);
        // Setting the same status again notifies no one.
        if (item.status != status) {
            item.status = status;
            if (this.statusListener != null) {
                this.statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setUsable(String key, boolean usable) {
        this.item(key).usable = usable;
    }

    /**
     * Goes by the usable flag and not by the status, so an unknown key gives false.
     */
    public synchronized boolean isDownloaded(String key) {
        return this.getItem(key).usable;
    }

    public synchronized String getFileName(String key) {
        return this.getItem(key).fileName;
    }

    public synchronized void setFileName(String key, String fileName) {
        this.item(key).fileName = fileName;
    }

    public synchronized String getPath(String key) {
        String fileName = this.getFileName(key);
        // An item with no file name gives an empty path rather than the directory itself.
        return fileName.length() > 0 ? new File(this.getDirectory(), fileName).getPath() : "";
    }

    /**
     * The last segment of the address, numbered before its extension ("rain_1.mp3") while another
     * item or a file in the directory has that name.
     */
    public synchronized String createFileName(String key) {
        // getLastPathSegment gives null for an address with no path, which then falls back to
        // audio.
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // Requiring dot > 0 keeps a leading dot in the base. For example, .hidden gets no
        // extension and is numbered as .hidden_1.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        // Each try starts again from the base, so when rain_1.mp3 is also taken the next try is
        // rain_2.mp3, not rain_1_1.mp3. The loop ends only once a name is free.
        for (int i = 1; this.isTaken(key, name); i++) {
            name = base + "_" + i + extension;
        }
        return name;
    }

    /**
     * The key's own item is skipped, but a file already in the directory under that name still
     * counts as taken. Only createFileName calls this, with the lock held.
     */
    private boolean isTaken(String key, String fileName) {
        if (new File(this.getDirectory(), fileName).exists()) {
            return true;
        }
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            if (!entry.getKey().equals(key) && entry.getValue().fileName.equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes over the items of other whose keys this map lacks.
     */
    public void merge(AudioCacheMap other) {
        // Other is copied under its own lock, and this map's lock is taken only after that one is
        // released, so the two locks are never held together. The CacheItem objects are shared
        // rather than copied, so later changes made through either map show in both. Puts here can
        // evict this map's least recently used items.
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                if (!this.items.containsKey(entry.getKey())) {
                    this.items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Puts the items of a cache file into this map. A missing file throws FileNotFoundException,
     * one that is not a cache file IOException.
     */
    public void read(File file) throws IOException {
        // The \A delimiter makes the whole file one token. An empty file gives an empty string,
        // which JSONArray rejects, so it ends as an IOException.
        Scanner scanner = new Scanner(file, "UTF-8").useDelimiter("\\A");
        String text = scanner.hasNext() ? scanner.next() : "";
        scanner.close();
        try {
            JSONArray array = new JSONArray(text);
            // Items are put in file order, so the last item in the file ends up most recently
            // used. A key that is already present is replaced and moves to the end. A missing
            // field or an unknown status name stops the loop and leaves the earlier items in
            // place.
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    CacheItem item = new CacheItem();
                    item.fileName = object.getString("fileName");
                    item.size = object.getInt("size");
                    item.status = CacheItem.ItemStatus.valueOf(object.getString("status"));
                    item.usable = object.getBoolean("usable");
                    this.items.put(object.getString("key"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    public void write(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Only building the JSON holds the lock, and the file is written after the lock is
            // released. Going through entrySet does not change the access order.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("fileName", item.fileName)
                            .put("size", item.size)
                            .put("status", item.status.name())
                            .put("usable", item.usable));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Any content already in the file is replaced.
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
