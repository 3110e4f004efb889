/*
 * Tests the PlaylistManager IntentService by running its intents synchronously on the test thread.
 * Each test resets the host, records the manager's broadcasts, and installs a two-track current
 * playlist with non-default shuffle, index and repeat values. The tests then check the last
 * broadcast's action and extras, the status read back from the manager, and the shared current
 * playlist that AudioService also sees.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are built as PREFIX + "action." + name and broadcasts as PREFIX + "broadcast." +
     * name.
     */
    private static final String PREFIX = PlaylistManager.getPrefix();
    /**
     * Extra keys are this literal plus a name, and must match the keys the manager reads and
     * writes.
     */
    private static final String EXTRA = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.PlaylistManager.extra.";

    /**
     * Filled in delivery order by Host.record, and only after the main looper is idled.
     */
    private List<Intent> broadcasts;

    @Before
    public void startApp() throws Exception {
        Host.start();
        this.broadcasts = Host.record(PREFIX + "broadcast.ERROR", PREFIX + "broadcast.PLAYLIST_LOADED",
                PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED",
                PREFIX + "broadcast.PLAYLIST_SAVED");
        // The mode and index values differ from defaults, so the load test can tell that they came
        // back from the saved file.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("evening", "Evening");
        expander.shuffleMode = 1;
        expander.currentIndex = 1;
        expander.repeatMode = 2;
        PlaylistManager.setCurrentPlaylist(expander.addTracks(
                new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"}, new String[] {"a", "b"},
                new String[] {"nature", "nature"}).build());
    }

    private static Intent intent(String action, String filename) {
        return new Intent(PREFIX + "action." + action, null, Host.app(), PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    private static Intent expandIntent(String filename) {
        // Asks the manager to append the app's sound arrays, named by resource id, and then save
        // the result to the given file.
        return intent("EXPAND", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.sound_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.sound_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.sound_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.sound_track_types);
    }

    private static void handle(Intent intent) {
        // Runs onCreate, onHandleIntent and onDestroy synchronously; the idle that follows
        // delivers the broadcasts.
        Robolectric.buildIntentService(PlaylistManager.class, intent)
                .create().handleIntent().destroy();
        Host.idle();
    }

    private static PlaylistStatus status() {
        return PlaylistManager.readStatus(Host.app());
    }

    private Intent last() {
        // Throws if nothing has been recorded yet.
        return this.broadcasts.get(this.broadcasts.size() - 1);
    }

    private static List<String> files(Playlist playlist) {
        List<String> files = new ArrayList<>();
        for (Playlist.Track track : playlist.tracks) {
            files.add(track.file);
        }
        return files;
    }

    @Test
    public void saveWritesTheCurrentPlaylist() {
        handle(intent("SAVE", "saved.json"));

        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", this.last().getAction());
        assertEquals(PlaylistStatus.SAVED, status());
        // After a finished save, none of the busy flags stay set.
        assertFalse(PlaylistManager.isSaving(Host.app()));
        assertFalse(PlaylistManager.isLoading(Host.app()));
        assertFalse(PlaylistManager.isExpanding(Host.app()));

        // An empty file name makes the save fail, with an ERROR broadcast and the ERROR_SAVING
        // status.
        handle(intent("SAVE", ""));
        assertEquals(PREFIX + "broadcast.ERROR", this.last().getAction());
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void loadGivesBackTheSavedPlaylist() {
        Playlist saved = PlaylistManager.getCurrentPlaylist();
        handle(intent("SAVE", "loaded.json"));
        // Clearing the current playlist means the checked playlist can only come from the file.
        PlaylistManager.setCurrentPlaylist(null);
        handle(PlaylistManager.createLoadIntent(Host.app(), "loaded.json"));

        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", this.last().getAction());
        assertEquals("evening", this.last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(files(saved), files(loaded));
        assertEquals("B", loaded.tracks.get(1).title);
        assertEquals(1, loaded.shuffleMode);
        assertEquals(1, loaded.currentIndex);
        assertEquals(2, loaded.repeatMode);
        assertEquals(PlaylistStatus.FRESH, status());
        // The loaded playlist is also handed, as the same instance, to AudioService's static
        // playlist.
        assertSame(loaded, AudioService.playlist);
    }

    @Test
    public void loadReportsMissingStaleAndDamagedFiles() throws Exception {
        // A file that does not exist gives a NOT_LOADED broadcast whose STATUS extra is NOT_FOUND.
        handle(PlaylistManager.createLoadIntent(Host.app(), "missing.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", this.last().getAction());
        assertEquals("NOT_FOUND", this.last().getStringExtra(EXTRA + "STATUS"));

        handle(intent("SAVE", "stale.json"));
        // Sleeping 20 ms makes the file older than the 10 ms maximum age passed below, so the load
        // reports STALE.
        Thread.sleep(20);
        handle(intent("LOAD", "stale.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals(PlaylistStatus.STALE, status());

        // Writes cut-off JSON in private mode (0), so parsing the file fails with ERROR_LOADING.
        FileOutputStream out = Host.app().openFileOutput("damaged.json", 0);
        out.write("{\"tracks\":".getBytes());
        out.close();
        handle(PlaylistManager.createLoadIntent(Host.app(), "damaged.json"));
        assertEquals("ERROR_LOADING", this.last().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandAddsTheAppSounds() throws Exception {
        handle(expandIntent("expanded.json"));

        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        String[] sounds = Host.app().getResources().getStringArray(R.array.sound_files);
        // The expand broadcast is checked as the first one recorded, because others may follow it
        // in the same run.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", this.broadcasts.get(0).getAction());
        // The two starting tracks stay, and every app sound is appended in resource order, so the
        // last track is the last sound.
        assertEquals(2 + sounds.length, expanded.tracks.size());
        assertEquals(sounds[sounds.length - 1], expanded.tracks.get(expanded.tracks.size() - 1).file);
        assertSame(expanded, AudioService.playlist);
        // Reading the file back through Playlist's own loader shows that saving after expanding
        // wrote the expanded list.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(Host.app(), "expanded.json");
        assertEquals(files(expanded), files(new Playlist(loader, Host.app())));

        // With no current playlist there is nothing to expand, which gives ERROR_EXPANDING.
        PlaylistManager.setCurrentPlaylist(null);
        handle(expandIntent("expanded.json"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals(PREFIX + "broadcast.ERROR", this.last().getAction());
    }

    @Test
    public void cancelStopsLoadAndExpand() {
        handle(intent("SAVE", "cancel.json"));
        Intent[] steps = {PlaylistManager.createLoadIntent(Host.app(), "cancel.json"),
                expandIntent("")};
        PlaylistStatus[] outcomes = {PlaylistStatus.CANCELLED_LOADING, PlaylistStatus.CANCELLED_EXPANDING};
        for (int i = 0; i < steps.length; i++) {
            this.broadcasts.clear();
            IntentServiceController<PlaylistManager> manager =
                    Robolectric.buildIntentService(PlaylistManager.class, steps[i]).create();
            // CANCEL goes through onStartCommand before handleIntent runs the step, and the step
            // is then expected to end with the matching cancelled status.
            manager.get().onStartCommand(intent("CANCEL", null), 0, 1);
            manager.handleIntent();
            Host.idle();

            assertEquals(outcomes[i], status());
            // Each cancelled step must send exactly one broadcast, whose STATUS extra is the
            // status's enum name.
            assertEquals(1, this.broadcasts.size());
            assertEquals(outcomes[i].name(), this.last().getStringExtra(EXTRA + "STATUS"));
        }
    }
}
