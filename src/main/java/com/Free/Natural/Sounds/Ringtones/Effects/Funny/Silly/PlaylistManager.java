/*
 * Runs playlist steps chosen by intent action. LOAD reads a saved file through
 * Playlist.PlaylistLoader and checks its age. EXPAND appends tracks from string-array resources to
 * the static currentPlaylist through Playlist.PlaylistExpander, and may then save. SAVE writes
 * currentPlaylist. Every step moves status through setStatus before its outcome goes out as a
 * local broadcast on one of the BROADCAST_ names. A CANCEL is caught on the main thread in
 * onStartCommand and reaches the worker through the cancelled flag and the loader and expander
 * fields. Loads and expands also hand their playlist to AudioService.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared playlist one intent at a time on its
 * worker thread. Each step's status is kept both in this instance and in shared preferences, so
 * other components can read it with the static helpers.
 */
public class PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts share the getPrefix() namespace. Senders and receivers must use these
     * exact strings.
     */
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /**
     * Shared by every failed or cancelled load, expand and save.
     */
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ran without a cancel but gave no playlist, which leaves status at STALE,
     * NOT_FOUND or ERROR_LOADING.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * A different key from AudioCacheService.EXTRA_FILENAME, so the two services' intents do not
     * mix.
     */
    private static final String EXTRA_FILENAME = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.PlaylistManager.extra.STATUS";

    /**
     * Must be put as a long. An int value fails the long lookup, so it reads as the one-day
     * default.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Each of these four holds an int resource id of a string array, read only by EXPAND.
     */
    private static final String EXTRA_FILES_RES_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The preference key under which setStatus stores the status name and readStatus reads it.
     */
    private static final String STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load and each save, and by each expand for the expander, so a CANCEL or
     * onDestroy reaches the step now running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by CANCEL and never reset. Once set on this instance, every later LOAD ends as
     * CANCELLED_LOADING and every later EXPAND is skipped.
     */
    private volatile boolean cancelled;

    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast method can use
     * it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it lives beyond one service instance. EXPAND and SAVE work on whatever was last
     * set here.
     */
    private static Playlist currentPlaylist;


    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * A max age of 0 turns off the freshness check, so a load from here accepts a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component makes the intent reach this service whatever its action.
        Intent i = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns the playlist only if it loaded, was not cancelled and is fresh enough. Otherwise it
     * returns null, with status set to STALE, NOT_FOUND or ERROR_LOADING where those apply.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stored in the field before loading, so a CANCEL that arrives during the load can mark
        // this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before loading, so the time spent loading does not count toward
                // the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null from here without setting a status, and the caller
                // then sets CANCELLED_LOADING.
                if (!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.LoaderState.FAILED) {
                    long age = (now - loader.timestamp);
                    // A zero or negative max age accepts any age. A negative age (timestamp after
                    // now) counts as stale. For example, with a max of 86400000 ms, a file saved
                    // two days earlier has an age of 172800000 and is STALE.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        Playlist playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before the caller checks for a
                        // cancel. A cancel noticed afterwards still ends in an error broadcast,
                        // but AudioService keeps the playlist.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when nothing has been stored
     * yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The same preferences file and STATUS key that saveStatus writes.
        SharedPreferences prefs = context.getSharedPreferences(
                "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.Audioplayer_1598812678_10458a507a.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            // A stored name that is not a PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The static action and broadcast names call this when they are initialized, so changing it
     * renames all of them together.
     */
    public static String getPrefix() {
        return "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.Audioplayer_1598812678_10458a507a.PlaylistManager.";
    }

    /**
     * The loaded and expanded broadcasts also call this, before sending.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and ends as ERROR_SAVING with
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set here as well as by the SAVE action, because EXPAND also reaches this method.
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from a load, so onDestroy, which spares the loader while
            // status is SAVING, sees this one. save never looks at the state, so a CANCEL does not
            // stop a save already under way.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here means the error tail below runs only when the save was skipped or
                // threw IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // With a null filename, the broadcast carries no filename extra.
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory field and the stored value in step. Broadcasts read the field, so set
     * the status before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first, so a broadcast sent right after reads the new status even before
        // the preferences write returns.
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Every call passes STATUS as the key.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.Audioplayer_1598812678_10458a507a.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is current before the next
                // step runs.
                editor.commit();
            }
        }
    }

    /**
     * Both parameters are optional. Each is added only when it is not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set last, which tells receivers which step failed.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads preferences, not the field, so the status left by an earlier instance still counts
     * until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched once per instance and used by every broadcast method.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while status is SAVING, so a save still in progress is
        // left alone.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.state == Playlist.PlaylistLoader.LoaderState.PENDING
                        || loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Unlike the loader, a running expander is cancelled whatever the status.
        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
                || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * CANCEL is handled here on the main thread because onHandleIntent runs queued intents one at
     * a time. It takes effect during a running load or expand instead of waiting its turn.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag catches a cancel that arrives before the worker has created a loader or
                // expander for the current step.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf stops this service, whose onDestroy repeats the cancels. The step
                // already running learns of the cancel only through the flags it checks.
                stopSelf();
            }
        }
        // CANCEL is still queued after this. onHandleIntent matches no branch for it and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String filename = null;
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so an empty name moves the status
                // from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                // A missing max-age extra defaults to one day. createLoadIntent always sends 0.
                filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel may arrive through the flag, the loader or the expander. Any of
                    // them turns the result into CANCELLED_LOADING, even if a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // broadcastPlaylistLoaded also makes this playlist the current one for
                            // later EXPAND and SAVE steps.
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING makes both isLoading and isSaving true while this step runs.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    // Kept in a local so the error broadcasts below name the playlist that was
                    // expanded, even if currentPlaylist changes meanwhile.
                    String playlistId = playlist.id;
                    // Each res-id extra must name a string array. The default 0 is not a valid
                    // resource id, and getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving after the expand.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist;
                    // A cancel that arrives before the expand starts skips the work entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                    } else {
                        expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId,
                                trackTypesResId);
                    }

                    // This is checked after the work, so a cancel during the expand wins over a
                    // built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (!cancelled) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the new playlist before the broadcast and before
                            // any save, so receivers and the save see the same playlist.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            broadcastPlaylistExpanded(expandedPlaylist);
                            if (saveAfterExpanding) {
                                // The save sends its own SAVED or error broadcast after EXPANDED,
                                // and the stored status then shows the save's outcome.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // SAVE always writes currentPlaylist. A null current playlist ends as ERROR_SAVING
                // with an error broadcast.
                savePlaylist(PlaylistManager.currentPlaylist, filename);
            }
        }
    }

    /**
     * Builds a new playlist from the given one plus the tracks in the four string-array resources.
     * Returns null if there is no playlist or no resources.
     */
    private Playlist expandPlaylist(Playlist playlist, final int filesResId, final int titlesResId,
                                    final int descriptionsResId, final int trackTypesResId) {
        if (playlist == null) {
            return null;
        }
        Resources resources = getResources();
        if (resources == null) {
            return null;
        }
        // Stored in the field before any work, so a CANCEL can reach it while addTracks runs.
        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
        Playlist expandedPlaylist;
        if (expander != null) {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            // The expander starts from the current tracks, shuffle, index and repeat settings, so
            // playback state carries over to the expanded playlist.
            expander.tracks = playlist.tracks;
            expander.shuffleMode = playlist.shuffleMode;
            expander.currentIndex = playlist.currentIndex;
            expander.repeatMode = playlist.repeatMode;
            // addTracks copies the list before appending, so the old Playlist keeps its tracks.
            // For example, 10 tracks plus arrays of 3 give a playlist of 13 with the same
            // currentIndex.
            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
        } else {
            expandedPlaylist = null;
        }
        return expandedPlaylist;
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before the broadcast is sent, so a receiver that calls
            // getCurrentPlaylist gets this playlist.
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            // The filename and playlist id let receivers tell which load this was.
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // On this path status is STALE, NOT_FOUND or ERROR_LOADING, telling receivers why nothing
        // was loaded.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, as in broadcastPlaylistLoaded, so a receiver that calls
            // getCurrentPlaylist gets the expanded playlist.
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

}
