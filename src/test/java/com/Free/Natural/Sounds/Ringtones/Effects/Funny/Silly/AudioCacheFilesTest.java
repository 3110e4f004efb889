/*
 * Drives AudioCacheService under Robolectric to check how cache maps move between files: opening,
 * saving, reloading, merging another file in, and recording a download into the file that was open
 * when it began. Helpers write and read map files in the app's private files directory through a
 * separate AudioCacheMap. The open and send helpers both end with Host.runServices, so queued
 * background work has finished before any assertion runs. Each test starts from a fresh service,
 * because setup calls Host.start before building it.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    private static final String KEY = "http://localhost/sounds/rain.mp3";
    private static final String OTHER_KEY = "http://localhost/sounds/waves.mp3";

    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void startService() throws Exception {
        Host.start();
        this.controller = Robolectric.buildService(AudioCacheService.class,
                new Intent(AudioCacheService.ACTION_START)).create().startCommand(0, 1);
        this.service = this.controller.get();
    }

    /**
     * Resolves a bare name inside the app's private files directory, which is where the assertions
     * expect the service to read and write its cache files.
     */
    private static File file(String filename) {
        return Host.app().getFileStreamPath(filename);
    }

    private static void writeCacheFile(String filename, String key, int size) throws IOException {
        // Builds a map of capacity 8 holding one DOWNLOADED entry and writes it out, giving the
        // service a file to load; no listener is passed.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setItem(key, size, CacheItem.ItemStatus.DOWNLOADED);
        map.write(file(filename));
    }

    private static AudioCacheMap readCacheFile(String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.read(file(filename));
        return map;
    }

    private void open(String filename) throws Exception {
        // Runs services right after opening, so any loading the open starts has finished before
        // the caller asserts.
        this.service.openCache(filename, false);
        Host.runServices();
    }

    private void send(Intent intent) throws Exception {
        // Every command after setup reuses start id 2; only the intent changes.
        this.controller.withIntent(intent).startCommand(0, 2);
        Host.runServices();
    }

    @Test
    public void openCacheLoadsItsFile() throws Exception {
        writeCacheFile("open.json", KEY, 5);
        // The recorder list fills as broadcasts arrive, so index 0 holds the first open's result
        // and index 1 the second's.
        List<Intent> results = Host.record(AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_ERROR);
        this.open("open.json");

        assertEquals(AudioCacheService.BROADCAST_LOADED, results.get(0).getAction());
        assertEquals(5, this.service.getItem(KEY).size);
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, this.service.getItem(KEY).status);

        // A file that does not exist yields an error broadcast and an empty cache. It still
        // becomes the current cache, the same object getCache returns for that name.
        this.open("open-new.json");
        assertEquals(AudioCacheService.BROADCAST_ERROR, results.get(1).getAction());
        assertFalse(this.service.hasItem(KEY));
        assertSame(AudioCacheService.getCache("open-new.json"), this.service.cache);
    }

    @Test
    public void saveCacheWritesItsFile() throws Exception {
        List<Intent> saved = Host.record(AudioCacheService.BROADCAST_SAVED);
        this.service.setItem(KEY, 5, CacheItem.ItemStatus.QUEUED);
        // With EXTRA_FILENAME set, the map is written to that named file.
        this.send(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "save.json"));
        assertEquals(5, readCacheFile("save.json").getItem(KEY).size);
        assertEquals(1, saved.size());

        this.open("save-current.json");
        this.service.setItem(OTHER_KEY, 7, CacheItem.ItemStatus.QUEUED);
        // Without a filename, the save goes to the file opened last, here save-current.json.
        this.send(new Intent(AudioCacheService.ACTION_SAVE_CACHE));
        assertEquals(7, readCacheFile("save-current.json").getItem(OTHER_KEY).size);
        assertEquals(2, saved.size());

        // The file is deleted and then a save is asked for only if changed. The file stays absent
        // and no third SAVED broadcast goes out, because nothing changed since the last save.
        assertTrue(file("save-current.json").delete());
        this.send(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        assertFalse(file("save-current.json").exists());
        assertEquals(2, saved.size());
    }

    @Test
    public void loadCacheReloadsTheCurrentFile() throws Exception {
        this.open("reload.json");
        // The file is written after it was opened, so an entry of size 9 can only come from the
        // reload that ACTION_LOAD_CACHE triggers.
        writeCacheFile("reload.json", KEY, 9);
        List<Intent> loaded = Host.record(AudioCacheService.BROADCAST_LOADED);
        this.send(new Intent(AudioCacheService.ACTION_LOAD_CACHE));

        assertEquals(1, loaded.size());
        assertEquals(9, this.service.getItem(KEY).size);
    }

    @Test
    public void mergeAndDeleteJoinsAnotherFile() throws Exception {
        this.open("merge-main.json");
        this.service.setItem(KEY, 1, CacheItem.ItemStatus.QUEUED);
        writeCacheFile("merge-old.json", OTHER_KEY, 2);
        List<Intent> loaded = Host.record(AudioCacheService.BROADCAST_LOADED);
        // AudioCacheLoader is started on its own with merge-and-delete set. It finishes
        // asynchronously, so the test waits until the old file disappears.
        Host.app().startService(new Intent(Host.app(), AudioCacheLoader.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "merge-old.json")
                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true));
        Host.runServices();
        Host.waitFor(() -> !file("merge-old.json").exists());

        assertFalse(file("merge-old.json").exists());
        assertEquals("merge-old.json", loaded.get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // Merging keeps the unsaved entry already in memory and adds the entry from the merged
        // file.
        assertTrue(this.service.hasItem(KEY));
        assertEquals(2, this.service.getItem(OTHER_KEY).size);
    }

    @Test
    public void downloadForAnotherFileIsRecordedThere() throws Exception {
        // Host.serve supplies the base address that the sound is fetched from.
        String key = Host.serve() + "sounds/updated.mp3";
        this.open("update-first.json");
        // The download is queued while update-first.json is open, and no services run until the
        // next open has switched files. The assertions show its result is written into the first
        // file, not into the cache now open.
        this.controller.withIntent(new Intent(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, key)).startCommand(0, 2);
        // Recording begins after queuing, so both broadcasts come from the download run: the
        // updater's SAVED arrives first, then DOWNLOADED.
        List<Intent> results = Host.record(AudioCacheService.BROADCAST_DOWNLOADED,
                "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.AudioCacheUpdater.broadcast.SAVED");
        this.open("update-second.json");

        AudioCacheMap recorded = readCacheFile("update-first.json");
        assertTrue(recorded.isDownloaded(key));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, recorded.getItem(key).status);
        // The stored file name is the last path segment of the URL.
        assertEquals("updated.mp3", recorded.getFileName(key));
        assertEquals(2, results.size());
        assertTrue(results.get(0).getAction().endsWith("AudioCacheUpdater.broadcast.SAVED"));
        assertEquals(AudioCacheService.BROADCAST_DOWNLOADED, results.get(1).getAction());
        assertFalse(this.service.hasItem(key));
    }
}
