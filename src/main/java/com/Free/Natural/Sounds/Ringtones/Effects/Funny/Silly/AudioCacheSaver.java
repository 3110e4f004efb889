/*
 * Handles one save request per intent and answers it with a local broadcast whose action ends in
 * the outcome.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a cache file's name to that file on its worker thread, in the
 * foreground, as a service started with startForegroundService must. Its result (SAVED, or ERROR
 * when no map is registered or the write fails) carries the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Foreground starts before any file work, with a notification on the audio_cache channel.
        this.startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        String filename = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap audioCache = AudioCacheService.getCache(filename);
        // ERROR is the starting value, so a name with no registered map and a failed write both
        // report ERROR.
        String result = "ERROR";
        if (audioCache != null) {
            try {
                audioCache.write(this.getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException ignored) {

            }
        }
        // The notification is removed before the broadcast, on every path.
        this.stopForeground(true);
        // The request's extras, the filename included, go back so a receiver can match the answer
        // to its request.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }
}
