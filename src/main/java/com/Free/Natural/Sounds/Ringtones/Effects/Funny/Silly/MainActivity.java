/*
 * On creation it builds a two-column grid as its view, then starts and binds AudioCacheService and
 * queues a playlist load with PlaylistManager. Once the binder arrives, it asks the service to
 * open CACHE_FILENAME.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;

/**
 * The launcher activity: shows the sounds' grid, starts the audio cache with the app's cache file
 * and loads the app's playlist.
 */
public class MainActivity extends Activity {
    static final String CACHE_FILENAME = "audio_cache.json";
    static final String PLAYLIST_FILENAME = "playlist.json";

    private final ServiceConnection connection = new ServiceConnection() {
        // The cast holds only because the service runs in this process and hands out a LocalBinder
        // of itself.
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ((LocalBinder<AudioCacheService>) binder).getService().openCache(CACHE_FILENAME, false);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView grid = new RecyclerView(this);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        this.setContentView(grid);
        // The same intent both starts and binds the service, so it keeps running after onDestroy
        // unbinds.
        Intent intent = new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class);
        this.startService(intent);
        this.bindService(intent, this.connection, BIND_AUTO_CREATE);
        // The load intent asks for a max age of 0, so a saved playlist of any age is accepted.
        this.startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        this.unbindService(this.connection);
        super.onDestroy();
    }
}
