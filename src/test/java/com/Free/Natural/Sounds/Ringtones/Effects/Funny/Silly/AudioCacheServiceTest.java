/*
 * Exercises AudioCacheService the way a bound client would, calling methods on the instance
 * returned through its LocalBinder, and uses AudioCacheMap directly for eviction. Tests cover how
 * item setters notify the listener and send broadcasts, and how deletion treats files, network
 * state and already missing files. They also check how a map of capacity two evicts its least
 * recently used entry and deletes that entry's file. downloadedFile stages a key as a real, empty
 * downloaded file, so the delete paths have something to remove.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String KEY = "http://localhost/sounds/rain.mp3";

    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    @SuppressWarnings("unchecked")
    public void startService() throws Exception {
        Host.start();
        // An explicit component intent is built because the same intent is later handed to onBind
        // to obtain the binder.
        Intent intent = new Intent(AudioCacheService.ACTION_START, null, Host.app(), AudioCacheService.class);
        this.controller = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
        // onBind returns a plain IBinder, so this cast is unchecked, which the method's
        // suppression covers.
        this.service = ((LocalBinder<AudioCacheService>) this.controller.get().onBind(intent)).getService();
    }

    private File downloadedFile() throws IOException {
        // A file name must be assigned before getPath returns a real location; with none set,
        // getPath gives an empty string.
        this.service.cache.setFileName(KEY, this.service.cache.createFileName(KEY));
        this.service.setUsable(KEY, true);
        this.service.setStatus(KEY, CacheItem.ItemStatus.DOWNLOADED);
        File file = new File(this.service.getPath(KEY));
        file.getParentFile().mkdirs();
        // createNewFile returns false when the file already exists, so this also checks that the
        // path was unused.
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void boundClientSetsAndReadsItems() {
        List<Intent> broadcasts = Host.record(AudioCacheService.BROADCAST_STATUS_CHANGE);
        final List<String> heard = new ArrayList<>();
        this.service.setStatusListener((key, status) -> heard.add(status.name()));
        this.service.setItem(KEY, 10, CacheItem.ItemStatus.QUEUED);
        this.service.setItemSize(KEY, 20);
        this.service.setStatus(KEY, CacheItem.ItemStatus.DOWNLOADED);
        this.service.setUsable(KEY, true);
        // Host.idle lets the status broadcasts be delivered before they are counted.
        Host.idle();

        assertTrue(this.service.hasItem(KEY));
        assertTrue(this.service.isDownloaded(KEY));
        assertEquals(20, this.service.getItem(KEY).size);
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, this.service.getItem(KEY).status);
        // No file name was ever set, so both the path and the file name come back empty.
        assertEquals("", this.service.getPath(KEY));
        assertEquals("", this.service.getItemFileName(KEY));
        // The cache directory is the audio folder under the app's cache directory.
        assertEquals(new File(Host.app().getCacheDir(), "audio").getPath(), this.service.getCacheDirectory());
        // Only setItem and setStatus notify; setItemSize and setUsable change the item silently.
        // So exactly two statuses are heard and two broadcasts are sent, the second carrying
        // DOWNLOADED.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADED"), heard);
        assertEquals(2, broadcasts.size());
        assertEquals(KEY, broadcasts.get(1).getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals("DOWNLOADED", broadcasts.get(1).getStringExtra(AudioCacheService.EXTRA_STATUS));
        assertFalse(this.service.hasItem("http://localhost/other.mp3"));
        assertFalse(this.service.isDownloaded("http://localhost/other.mp3"));
    }

    @Test
    public void deleteRemovesDownloadedFile() throws Exception {
        List<Intent> deleted = Host.record(AudioCacheService.BROADCAST_DELETED);
        File file = this.downloadedFile();
        this.controller.withIntent(new Intent(AudioCacheService.ACTION_DELETE)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, KEY)).startCommand(0, 2);
        // The delete command completes asynchronously, so the test waits for its broadcast before
        // checking the file.
        Host.waitFor(() -> !deleted.isEmpty());

        assertFalse(file.exists());
        assertFalse(this.service.isDownloaded(KEY));
        // A deleted item stays in the map, reset to READY.
        assertEquals(CacheItem.ItemStatus.READY, this.service.getItem(KEY).status);
        assertEquals(KEY, deleted.get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(file.getPath(), deleted.get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }

    @Test
    public void deleteLeavesAloneWhatItMayNotDelete() throws Exception {
        List<Intent> deleted = Host.record(AudioCacheService.BROADCAST_DELETED);
        File file = this.downloadedFile();
        // While offline, deleteItem refuses and leaves both the file and the downloaded flag in
        // place.
        Host.setOnline(false);
        try {
            assertFalse(this.service.deleteItem(KEY));
        } finally {
            Host.setOnline(true);
        }
        assertTrue(file.exists());
        assertTrue(this.service.isDownloaded(KEY));

        // Once the file is already gone, deleteItem still succeeds in clearing the entry. A second
        // call on the no longer downloaded item returns false.
        assertTrue(file.delete());
        assertTrue(this.service.deleteItem(KEY));
        assertFalse(this.service.isDownloaded(KEY));
        assertEquals(CacheItem.ItemStatus.READY, this.service.getItem(KEY).status);
        assertFalse(this.service.deleteItem(KEY));
        Host.idle();
        // Direct deleteItem calls send no BROADCAST_DELETED, unlike the ACTION_DELETE command.
        assertTrue(deleted.isEmpty());
    }

    @Test
    public void smallMapDropsLeastRecentlyUsedItemAndItsFile() throws IOException {
        final List<String> reports = new ArrayList<>();
        // Capacity two, with a listener that records each removal as key, path and success.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> reports.add(key + " " + path + " " + success));
        new File(map.getDirectory()).mkdirs();
        String first = "http://localhost/a/rain.mp3";
        String second = "http://localhost/b/rain.mp3";
        for (String key : new String[] {first, second}) {
            map.setFileName(key, map.createFileName(key));
            assertTrue(new File(map.getPath(key)).createNewFile());
        }
        // Both keys end in rain.mp3, so the second gets the numbered name rain_1.mp3 to avoid a
        // clash.
        assertEquals("rain_1.mp3", map.getFileName(second));
        String secondPath = map.getPath(second);
        // Reading the first key marks it as recently used, which leaves the second as least
        // recently used.
        map.getItem(first);
        // Adding a third key overflows capacity two. The second key is evicted and its file
        // deleted, and the listener reports this once with success true.
        map.setStatus("http://localhost/c/rain.mp3", CacheItem.ItemStatus.QUEUED);

        assertTrue(map.contains(first));
        assertFalse(map.contains(second));
        assertFalse(new File(secondPath).exists());
        assertEquals(Arrays.asList(second + " " + secondPath + " true"), reports);
        // The evicted name is free again, so the third rain.mp3 reuses rain_1.mp3.
        assertEquals("rain_1.mp3", map.createFileName("http://localhost/c/rain.mp3"));
    }
}
