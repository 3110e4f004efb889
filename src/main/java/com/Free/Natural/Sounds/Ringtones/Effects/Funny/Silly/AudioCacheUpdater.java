/*
 * Handles one update per intent, for a file that is named under EXTRA_AUDIO_CACHE_FILENAME rather
 * than EXTRA_FILENAME. The key's item is changed in memory and the whole map is then written back
 * to the file.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one, on its worker thread and
 * in the foreground: in the map registered under that file's name, or else the one in the file,
 * or else a new one, the key's item is marked downloaded at the given path, then the file is
 * written. Its result (SAVED or ERROR) carries the request's extras and EXTRA_FILENAME.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        this.startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        // The broadcast returns this name under EXTRA_FILENAME, the extra that the loader and
        // saver read.
        String filename = request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = request.getStringExtra(AudioCacheService.EXTRA_KEY);
        File file = this.getFileStreamPath(filename);
        String result = "SAVED";
        try {
            AudioCacheMap audioCache = AudioCacheService.getCache(filename);
            if (audioCache == null) {
                // A map built here is never registered, so the change reaches other code only
                // through the written file.
                audioCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                // A missing file leaves the new map empty instead of failing the update.
                if (file.exists()) {
                    audioCache.read(file);
                }
            }
            // Only the last part of the path is kept, so getPath finds the file again only if it
            // lies in the map's directory.
            audioCache.setFileName(key, new File(request.getStringExtra(AudioCacheService.EXTRA_PATH)).getName());
            audioCache.setUsable(key, true);
            // The status is set last, so a listener notified of DOWNLOADED already sees the file
            // name and the usable flag.
            audioCache.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
            audioCache.write(file);
        } catch (IOException e) {
            // A failed read of an unregistered file or a failed write both end here, and in the
            // read case no write is tried.
            result = "ERROR";
        }
        this.stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request)
                .putExtra(AudioCacheService.EXTRA_FILENAME, filename));
    }
}
