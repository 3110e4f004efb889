/*
 * Turns a load request that names a cache file into a filled and registered AudioCacheMap, then
 * sends a local broadcast whose action ends in the outcome, so receivers can register for the
 * suffix they want.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file, on its worker thread, into the map registered under its name, or into a new
 * map that it then registers. Its result (LOADED, FILE_NOT_FOUND or ERROR) carries the request's
 * extras.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // A map already registered under the name is read into, so the file's items are put over
        // its own. Otherwise a fresh map with the default size and no delete listener is used.
        AudioCacheMap audioCache = AudioCacheService.getCache(filename);
        if (audioCache == null) {
            audioCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        }
        String result = "LOADED";
        try {
            audioCache.read(this.getFileStreamPath(filename));
            // Registration comes only after a read that succeeded, so a missing or broken file
            // never registers a new map. A map that was registered before stays registered and
            // keeps any items put before the parse stopped.
            AudioCacheService.registerCache(filename, audioCache);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // putExtras copies every extra of the request, the filename included, so a receiver can
        // tell which request this answers.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }
}
