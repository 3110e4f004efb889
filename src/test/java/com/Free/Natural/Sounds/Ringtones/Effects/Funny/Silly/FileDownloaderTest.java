/*
 * Checks the download path that runs from AudioCacheService's ACTION_DOWNLOAD command into
 * FileDownloader, against a local server from Host.serve. It covers two queued downloads that
 * share a file name, progress in the download notification, and foreground state ending once the
 * queue is empty. It also covers autoplay, skipping sounds already cached, refusing bad replies or
 * existing target files, and refusing to start while offline. Every command gets a fresh start id,
 * and broadcasts are reduced to their event names so their order can be checked.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * FileDownloader broadcasts share this prefix and end in the event name, such as DOWNLOADING,
     * PROGRESS, DOWNLOADED or ERROR.
     */
    private static final String BROADCAST = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.FileDownloader.broadcast.";

    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private String address;
    /**
     * Incremented before every download command, so setup uses 1 and the downloads use 2, 3 and
     * onward.
     */
    private int startId = 1;

    @Before
    public void startService() throws Exception {
        Host.start();
        this.address = Host.serve();
        this.controller = Robolectric.buildService(AudioCacheService.class,
                new Intent(AudioCacheService.ACTION_START)).create().startCommand(0, this.startId);
        this.service = this.controller.get();
    }

    private void download(Intent intent) {
        // Forces the download action, so callers only need to build intents with extras.
        this.controller.withIntent(intent.setAction(AudioCacheService.ACTION_DOWNLOAD)).startCommand(0, ++this.startId);
    }

    private void download(String key) {
        this.download(new Intent().putExtra(AudioCacheService.EXTRA_FROM_URI, key));
    }

    private List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            // Keeps only the text after the last dot, so the prefix plus PROGRESS reduces to
            // PROGRESS.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    @Test
    public void downloadsTwoSoundsIntoTheCache() throws Exception {
        List<Intent> events = Host.record(BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS", BROADCAST + "DOWNLOADED");
        String rain = this.address + "forest/rain.mp3";
        String otherRain = this.address + "city/rain.mp3";
        this.download(rain);
        this.download(otherRain);

        // runNextService runs one queued download. After the first, the notification's progress
        // equals its maximum, the full sound length, and the service is still in the foreground.
        assertTrue(Host.runNextService());
        Notification notification = shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        assertEquals(Host.SOUND.length, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(Host.SOUND.length, notification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertFalse(shadowOf(this.service).isForegroundStopped());
        // Finishing the second download empties the queue and stops the foreground state.
        assertTrue(Host.runNextService());
        assertTrue(shadowOf(this.service).isForegroundStopped());

        for (String key : new String[] {rain, otherRain}) {
            File file = new File(this.service.getPath(key));
            // Both files sit directly in the cache directory with the served bytes. Their paths
            // differ although both URLs end in rain.mp3.
            assertEquals(this.service.getCacheDirectory(), file.getParent());
            assertArrayEquals(Host.SOUND, Files.readAllBytes(file.toPath()));
            assertTrue(this.service.isDownloaded(key));
            assertEquals(CacheItem.ItemStatus.DOWNLOADED, this.service.getItem(key).status);
        }
        assertNotEquals(this.service.getPath(rain), this.service.getPath(otherRain));
        List<String> actions = this.actions(events);
        // Events open with DOWNLOADING, include at least one PROGRESS and end with DOWNLOADED.
        assertEquals("DOWNLOADING", actions.get(0));
        assertTrue(actions.contains("PROGRESS"));
        assertEquals("DOWNLOADED", actions.get(actions.size() - 1));
    }

    @Test
    public void autoplayIntentIsSentOnceTheFileIsIn() throws Exception {
        // Once the file is in, the broadcast this PendingIntent sends, action play, is the first
        // the app records.
        PendingIntent play = PendingIntent.getBroadcast(Host.app(), 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        this.download(new Intent().putExtra(AudioCacheService.EXTRA_FROM_URI, this.address + "autoplay.mp3")
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true).putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, play));
        Host.runServices();

        assertEquals("play", shadowOf(Host.app()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void downloadedSoundIsNotFetchedAgain() throws Exception {
        String key = this.address + "again.mp3";
        this.download(key);
        Host.runServices();
        // An unchanged Host.fetches count after the second request shows that no new fetch was
        // made.
        int fetches = Host.fetches.get();
        List<Intent> already = Host.record(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        this.download(key);
        Host.runServices();

        assertEquals(fetches, Host.fetches.get());
        assertEquals(1, already.size());
        // A sound already in the cache ends up READY, and the ALREADY_IN_CACHE broadcast goes out
        // exactly once.
        assertEquals(CacheItem.ItemStatus.READY, this.service.getItem(key).status);
        assertTrue(shadowOf(this.service).isForegroundStopped());
    }

    @Test
    public void refusedRepliesLeaveNoFile() throws Exception {
        // An HTML page and a missing file are both refused: the item becomes ERROR and no file is
        // left at its path.
        for (String key : new String[] {this.address + "page.html", this.address + "missing.wav"}) {
            // A new recorder on each pass keeps the error count per URL.
            List<Intent> errors = Host.record(AudioCacheService.BROADCAST_ERROR);
            this.download(key);
            Host.runServices();

            assertEquals(CacheItem.ItemStatus.ERROR, this.service.getItem(key).status);
            assertFalse(new File(this.service.getPath(key)).exists());
            assertEquals(1, errors.size());
        }
    }

    @Test
    public void existingFileIsNotOverwritten() throws Exception {
        List<Intent> events = Host.record(BROADCAST + "ERROR", BROADCAST + "DOWNLOADED");
        File file = new File(Host.app().getCacheDir(), "kept.mp3");
        Files.write(file.toPath(), new byte[] {1});
        // FileDownloader is run directly with an explicit target path that already holds one byte.
        // It reports ERROR, never DOWNLOADED, and leaves that byte unchanged.
        Robolectric.buildIntentService(FileDownloader.class, new Intent()
                .putExtra(AudioCacheService.EXTRA_FROM_URI, this.address + "kept.mp3")
                .putExtra(AudioCacheService.EXTRA_TO_PATH, file.getPath())).create().handleIntent();
        Host.idle();

        assertEquals(1, events.size());
        assertEquals(BROADCAST + "ERROR", events.get(0).getAction());
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void offlineDownloadIsRefused() throws Exception {
        String key = this.address + "offline.mp3";
        // The status is set first, so the test can see that a refused download leaves it
        // unchanged.
        this.service.setStatus(key, CacheItem.ItemStatus.CANCELLED);
        Host.setOnline(false);
        try {
            // While offline, download returns false, starts no service and leaves the service out
            // of the foreground.
            assertFalse(this.service.download(key));
        } finally {
            Host.setOnline(true);
        }
        assertEquals(CacheItem.ItemStatus.CANCELLED, this.service.getItem(key).status);
        assertNull(shadowOf(Host.app()).getNextStartedService());
        assertTrue(shadowOf(this.service).isForegroundStopped());
    }
}
