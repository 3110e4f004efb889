/*
 * Keeps an in-memory AudioCacheMap of downloaded audio items and coordinates helper services that
 * download files (FileDownloader), save and load the map (AudioCacheSaver, AudioCacheLoader) and
 * record downloads into other cache files (AudioCacheUpdater). Requests arrive as start intents or
 * direct calls through a LocalBinder. Each helper answers with local broadcasts, which four inner
 * receivers match against shared state (currentFilename, loadingFilename, savingFilename,
 * pendingDownloads) and turn into this service's own BROADCAST_ actions. A static registry maps
 * cache file names to maps so a helper can reach a map by name. A foreground notification is
 * reference-counted across active downloads, and change and save timestamps decide whether the map
 * needs saving.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound and started service that implements AudioCacheController by forwarding to the current map.
 * It also answers broadcasts from its helper services, so the receivers it registers in onCreate
 * must be unregistered in onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Capacity given to every AudioCacheMap this service creates: the field initializer, onCreate
     * and openCache all use this one value.
     */
    static int getDefaultCacheSize() { return 1024; }
    // Actions that can be sent to this service (Intent.setAction)
    public static final String ACTION_DOWNLOAD = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.AudioCache.action.DOWNLOAD";                      // download a file
    public static final String ACTION_DELETE = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.AudioCache.action.DELETE";                          // delete a file
    public static final String ACTION_START = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.AudioCache.action.START";                            // start audio cache manager
    /**
     * Accepted by onStartCommand but ignored there. Items are set through setItem on a bound
     * instance.
     */
    public static final String ACTION_SET_ITEM = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.AudioCache.action.SET_ITEM";
    public static final String ACTION_SAVE_CACHE = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.AudioCache.action.SAVE_CACHE";                  // write cache to file
    public static final String ACTION_LOAD_CACHE = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.AudioCache.action.LOAD_CACHE";                  // load cache from file
    // Extras that can be attached to Intent (putExtra)
    public static final String EXTRA_AUTOPLAY = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.extra.AUTOPLAY";                                            // autoplay after downloading
    public static final String EXTRA_AUTOPLAY_INTENT = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.extra.AUTOPLAY_INTENT";                            // pending intent to call when download completed
    public static final String EXTRA_FILE = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.extra.FILE";                                                  // file the broadcast refers to
    public static final String EXTRA_FILENAME = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.extra.FILENAME";                                          // audio cache file
    public static final String EXTRA_FROM_URI = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.extra.FROM_URI";                                          // address to download the file from
    public static final String EXTRA_KEY = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.extra.KEY";                                                    // key of the cache item
    public static final String EXTRA_MERGE_AND_DELETE = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.extra.MERGE_AND_DELETE";                        // merge contents into current cache and delete file
    public static final String EXTRA_ONLY_IF_CHANGED = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.extra.ONLY_IF_CHANGED";                            // only save if cache has changed
    public static final String EXTRA_OVERWRITE = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.extra.OVERWRITE";                                        // overwrite file if it exists
    public static final String EXTRA_PATH = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.extra.PATH";                                                  // path to file
    public static final String EXTRA_STATUS = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.extra.STATUS";                                              // status of the file
    public static final String EXTRA_TIMESTAMP = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.extra.TIMESTAMP";                                        // time the download was requested
    public static final String EXTRA_TO_PATH = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.extra.TO_PATH";                                            // path to save the downloaded file to
    /**
     * The package-private extras below travel between this service and its helper services rather
     * than to outside callers.
     */
    static final String EXTRA_ERROR_MESSAGE = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.extra.ERROR_MESSAGE";                                // error message
    static final String EXTRA_ACCEPT_HEADER = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.extra.ACCEPT_HEADER";                                // accept header value for download
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.extra.AUDIO_CACHE_FILENAME";                // audio cache file the download belongs to
    static final String EXTRA_PROGRESS_BYTES = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.extra.PROGRESS_BYTES";                            // file download progress (bytes)
    static final String EXTRA_TOTAL_BYTES = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.extra.TOTAL_BYTES";                                  // file total size (bytes)
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.extra.UNACCEPTABLE_MIME_TYPES";          // mime types to reject
    // Broadcasts that can be sent by this service (Intent.setAction)
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.AudioCache.broadcast.ALREADY_IN_CACHE";      // file already in cache
    public static final String BROADCAST_CANCELLED = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.AudioCache.broadcast.CANCELLED";                    // cancelled loading or saving a cache file
    public static final String BROADCAST_DELETED = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.AudioCache.broadcast.DELETED";                        // deleted a file
    public static final String BROADCAST_DOWNLOADED = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.AudioCache.broadcast.DOWNLOADED";                  // finished downloading a file
    public static final String BROADCAST_DOWNLOADING = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.AudioCache.broadcast.DOWNLOADING";                // a file is being downloaded
    public static final String BROADCAST_ERROR = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.AudioCache.broadcast.ERROR";                            // an error occurred
    public static final String BROADCAST_LOADED = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.AudioCache.broadcast.LOADED";                          // finished loading cache from a file
    public static final String BROADCAST_SAVED = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.AudioCache.broadcast.SAVED";                            // finished saving cache to a file
    public static final String BROADCAST_STATUS_CHANGE = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.AudioCache.broadcast.STATUS_CHANGE";           // a file's status has changed

    /**
     * In-process broadcast bus. Both the helper services' results and this service's own notices
     * travel over it, so nothing here leaves the app process.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static and shared by every instance. It is created lazily on the first registerCache call,
     * so getCache returns null until something has been registered. Keys are cache file names.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Wall-clock milliseconds of the last item status change, set by markChanged. Compared with
     * lastSaveTime in isCacheChanged.
     */
    private long lastChangeTime;
    /**
     * Copied from saveStartTime only when a save is confirmed. It stays 0 until then, so the map
     * counts as unsaved once any change has been marked.
     */
    private long lastSaveTime;
    /**
     * Taken when a saver is started, before the save runs.
     */
    private long saveStartTime;
    /**
     * Name of the cache file whose load is in flight, or "" when none. loadCacheFile skips a
     * request for this same name, and loader results are matched against it.
     */
    private String loadingFilename;
    /**
     * Name of the cache file whose save is in flight, or "" when none. Saver results for any other
     * name are ignored.
     */
    private String savingFilename;
    /**
     * Name of the file the in-memory cache belongs to. Downloads are tagged with it so their
     * results can be told apart from downloads made for other cache files.
     */
    String currentFilename = "";
    /**
     * File to load once the running save ends. The saver receiver consumes it and resets it to "".
     */
    private String queuedFilename = "";
    /**
     * Keys with a download in flight. Set to null whenever it becomes empty, so every reader must
     * check for null first.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the foreground notification. Raised by
     * startForegroundNotification, lowered by finishDownload and clamped at 0.
     */
    private int activeDownloadCount;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Optional listener from a bound client. It is called after the internal status listener has
     * marked the change and broadcast it.
     */
    private AudioCacheController.StatusListener externalStatusListener;

    /**
     * Turns the map's delete results into a DELETED broadcast on success, or an ERROR broadcast
     * that carries a message naming the path on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String filePath, boolean
                success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, filePath);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Field initializers run in declaration order, so deleteListener above is already set when
     * this map is built. Moving this line above it would hand null to the map.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
    /**
     * Attached to each map the service adopts. Every status change marks the cache as changed,
     * which lets the next conditional save run.
     */
    private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.ItemStatus status) {
            AudioCacheService.this.markChanged();
            AudioCacheService.this.broadcastStatusChange(key, status);
            if (AudioCacheService.this.externalStatusListener != null) {
                AudioCacheService.this.externalStatusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Prepares the notification channel, makes sure a usable map exists with the status listener
     * attached, and registers the four helper receivers. Each receiver is registered only if its
     * field is still null, so it is not registered twice.
     */
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        // Initialize download notifications
        this.notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. Before that, the builder's channel
        // id "audio_cache" is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id "audio_cache" must match the one passed to NotificationCompat.Builder in
            // getNotificationBuilder.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }

        // Initialize audio map
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
        }
        this.cache.statusListener = this.statusListener;

        // Create downloader receiver
        if (this.downloaderReceiver == null) {
            // Matches FileDownloader's five result actions. With the category added, intents that
            // carry CATEGORY_DEFAULT, as this service's own broadcasts do, still match.
            IntentFilter intentFilter = new IntentFilter("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }

        // Create saver receiver
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // Starting with "" means the first startSaver call is never mistaken for a
                // duplicate.
                this.savingFilename = "";
            }
        }

        // Create loader receiver
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                // Same reason as for savingFilename: no load is in flight yet.
                this.loadingFilename = "";
            }
        }

        // Create updater receiver
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers go first, then a save is started if anything changed, then the map's listeners are
     * detached. startSaver registers the map in the static registry, so the saver can still reach
     * it after this.cache is cleared. Its result broadcasts are no longer received here.
     */
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Cleared before saveCurrentCache, so an in-flight save of the same file cannot make
            // startSaver skip this final save.
            this.savingFilename = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Must run while this.cache is still set, because startSaver hands it to the registry.
        this.saveCurrentCache();
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }

        this.cache = null;
        super.onDestroy();
    }

    public IBinder onBind(Intent intent) {
        // Clients get direct access to this instance through the binder and call its public
        // methods on it.
        return new LocalBinder<>(this);
    }

    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds instead of onBind.
        return true;
    }

    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action, which must be non-null because equals is called on it. When
     * no filename extra is given, save and load fall back to currentFilename; if that is empty
     * too, startSaver and loadCacheFile ignore the request.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        String intentAction = intent.getAction();
        boolean onlyIfChanged;
        if (intentAction.equals(ACTION_START)) {
            // Nothing to do
        } else if (intentAction.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }
            }
            onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With ONLY_IF_CHANGED the save is skipped unless a change is newer than the start of
            // the last confirmed save.
            if (!onlyIfChanged || this.isCacheChanged()) {
                this.saveCache(filename);
            }
        } else if (intentAction.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }
            }
            this.loadCacheFile(filename);
        } else if (intentAction.equals(ACTION_SET_ITEM)) {
            // Not handled here
        } else if (intentAction.equals(ACTION_DOWNLOAD)) {
            // For downloads, the source address in EXTRA_FROM_URI is also the cache key.
            this.download(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
           }
        else if (intentAction.equals(ACTION_DELETE)) {
            // Delete requests name the item by its key in EXTRA_FROM_URI, the same extra the
            // download request uses.
            this.deleteItem(intent.getStringExtra(EXTRA_FROM_URI));
        }

        // The system does not restart the service with a null intent after killing it. Downloads
        // that were in flight are not resumed by this service.
        return START_NOT_STICKY;
    }

    /**
     * Each call adds one to the count, even though startForeground with the same id only replaces
     * the one notification. Every call must be matched by one finishDownload.
     */
    private void startForegroundNotification(Notification notification) {
        ++this.activeDownloadCount;
            this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * One builder is reused for the whole service life. Progress updates change it in place, so
     * download() resets the content text before building.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = (new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache"))
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * The service leaves the foreground only when the last counted download ends. Example: two
     * downloads raise the count to 2; the first finish leaves 1 and stays in the foreground; the
     * second reaches 0, saves if changed and removes the notification. Extra calls are clamped at
     * 0.
     */
    private void finishDownload() {
        --this.activeDownloadCount;
        if (this.activeDownloadCount <= 0) {
            this.activeDownloadCount = 0;
            this.saveCurrentCache();
            this.stopForeground(true);
        }
    }

    /**
     * Asks AudioCacheUpdater to record a finished download in a cache file other than the current
     * one. Nothing is sent unless the file name, key and path are all non-empty.
     */
    private void requestUpdate(String filename, String key, String path, Intent originalIntent) {
        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
            Intent intent = new Intent("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.getApplicationContext(), AudioCacheUpdater.class);
            if (originalIntent != null) {
                // The downloader's extras, such as autoplay and its pending intent, travel along.
                // The three puts below come after this copy, so they override any extras with the
                // same keys.
                intent.putExtras(originalIntent.getExtras());
            }

            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
            intent.putExtra(EXTRA_KEY, key);
            intent.putExtra(EXTRA_PATH, path);
            // Started as a foreground service, so it can still start when the app is in the
            // background.
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Maps a file name to a map, or removes the entry when the map is null. A null or empty name
     * is ignored.
     */
    public static void registerCache(String filename, AudioCacheMap audioCache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }

            if (cacheRegistry != null) {
                if (audioCache != null) {
                    cacheRegistry.put(filename, audioCache);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    // Set a flag in app shared preferences to signify that file was not found
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    // write notfound flag
                    editor.putBoolean("notfound_" + filename, true);

                    // apply changes
                    editor.apply();
                }
            }
        }
    }

    /**
     * A save for the name already being saved is dropped. Saving another file replaces
     * savingFilename, so results of the earlier save no longer match and are ignored by the saver
     * receiver.
     */
    private void startSaver(String filename, AudioCacheMap audioCache) {
        if (filename != null && filename.length() > 0 && audioCache != null && !filename.equals(this.savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The saver gets only the file name in its intent, so the map must be in the registry
            // before the service starts.
            registerCache(filename, audioCache);
            intent.putExtra(EXTRA_FILENAME, filename);
            this.savingFilename = filename;
            // Taken before the saver starts, so changes made while the save runs stay newer than
            // the time markSaved records.
            this.saveStartTime = System.currentTimeMillis();
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when no map is registered
     * under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        return filename != null && filename.length() > 0 && cacheRegistry != null ? cacheRegistry.get(filename) : null;
    }

    /**
     * Adopts the map loaded under another file name as the current cache. It calls merge on that
     * map with the current one, registers it under currentFilename, deletes the source file in the
     * background, flags it as not found and drops its registry entry. Returns false, changing
     * nothing, for the current file's own name or when no map is registered under the name.
     */
    private boolean mergeCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.currentFilename)) {
            AudioCacheMap mergeCache = getCache(filename);
            if (mergeCache != null) {
                // Listeners are switched before the merge, so status changes the merge causes
                // reach this service.
                mergeCache.deleteListener = this.deleteListener;
                mergeCache.statusListener = this.statusListener;
                if (mergeCache != this.cache && this.cache != null) {
                    mergeCache.merge(this.cache);
                }

                this.cache = mergeCache;
                // The merged map now stands for the current file, so a later save of
                // currentFilename writes the merged content.
                registerCache(this.currentFilename, this.cache);

                File mergeCacheFile = this.getFileStreamPath(filename);
                String mergeCacheFilePath = mergeCacheFile.getAbsolutePath();
                if (mergeCacheFile.exists()) {
                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        // The delete result is not used.
                        public final void onDeleteFinished(boolean success) {
                        }
                    });

                    fileDeleteTask.execute(mergeCacheFilePath);
                }

                // The not-found flag is set even when there was no file to delete.
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                    cacheRegistry.remove(filename);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Saves the current file only when a change is newer than the last confirmed save. An empty
     * currentFilename makes startSaver do nothing.
     */
    private void saveCurrentCache() {
        if (this.isCacheChanged()) {
            this.startSaver(this.currentFilename, this.cache);
        }
    }

    /**
     * Saves even when nothing changed. Used by ACTION_SAVE_CACHE when the only-if-changed extra is
     * false.
     */
    final void saveCache(String filename) {
        this.startSaver(filename, this.cache);
    }

    private void markChanged() {
        this.lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Stamped with the time the save started, so changes made while it ran still count as unsaved.
     */
    private void markSaved() {
        this.lastSaveTime = this.saveStartTime;
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the save start counts as
     * saved.
     */
    private boolean isCacheChanged() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Switches to the map for a file. If none is registered, it starts from an empty map,
     * registers it and loads the file; the loader's LOADED reply calls back here and now finds the
     * registered map. With isMergeChange, merge is called on the found map with the current one.
     * currentFilename is set last in both cases, and the loader receiver accepts results only for
     * that name.
     */
    final void openCache(String filename, boolean isMergeChange) {
        AudioCacheMap audioCache = getCache(filename);
        if (audioCache == null) {
            this.cache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
            this.cache.statusListener = this.statusListener;
            registerCache(filename, this.cache);
            this.loadCacheFile(filename);
        } else {
            audioCache.deleteListener = this.deleteListener;
            audioCache.statusListener = this.statusListener;
            if (isMergeChange &&
                    this.cache != null &&
                    audioCache != this.cache) {
                audioCache.merge(this.cache);
            }

            this.cache = audioCache;
        }

        this.currentFilename = filename;
    }

    /**
     * Starts AudioCacheLoader unless the same file is already loading. loadingFilename is cleared
     * by the loader receiver, not here.
     */
    final void loadCacheFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            this.loadingFilename = filename;
            // Started with startService, unlike the saver and updater, which are started as
            // foreground services.
            this.startService(intent);
            // A queued name that is now loading is removed, so it is not loaded a second time when
            // the running save ends.
            if (filename.equals(this.queuedFilename)) {
                this.queuedFilename = "";
            }
        }
    }

    /**
     * The set is created on first use because removePendingDownload drops it when it becomes
     * empty.
     */
    private void addPendingDownload(String downloadKey) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new android.support.v4.util.ArraySet<>();
        }

        this.pendingDownloads.add(downloadKey);
    }

    private void removePendingDownload(String downloadKey) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(downloadKey);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    final boolean isPendingDownload(String downloadKey) {
        // False for a null key and whenever no download is pending.
        return pendingDownloads != null && downloadKey != null && pendingDownloads.contains(downloadKey);
    }

    /**
     * Returns the text after the last '/' or, if there is none, after the last '\'. Example:
     * "a/b/song.mp3" gives "song.mp3"; a path without either separator is returned whole, and null
     * gives "".
     */
    private static String getFileName(String path) {
        if (path == null) {
            return "";
        }

        int fileNamePos = path.lastIndexOf('/');
        if (fileNamePos < 0) {
            fileNamePos = path.lastIndexOf('\\');
        }

        if (fileNamePos >= 0) {
            path = path.substring(fileNamePos + 1);
        }

        return path;
    }

    /**
     * Returns true when the download is already pending, the file is already cached, or the
     * request was queued. Returns false, after undoing the foreground count, when there is no map,
     * the key is empty or the device is offline.
     */
    public final boolean download(String key, boolean forceDownload, boolean autoPlay, PendingIntent autoPlayIntent) {
        // A pending key returns before the foreground count is raised, so one download is counted
        // only once.
        if (this.isPendingDownload(key)) {
            return true;
        }

        Notification notification = this.getNotificationBuilder()
                .setContentText("")
                .build();
        // Foreground is entered before any other check, so the already-cached and offline returns
        // below end the raised count again with finishDownload. Being in the foreground also lets
        // startService below launch FileDownloader under background start limits.
        this.startForegroundNotification(notification);
        if (this.cache != null && key != null && key.length() > 0) {
            // A cached item is reused only when its file still exists. If the file is gone, the
            // item is downloaded again.
            if (!forceDownload && this.cache.isDownloaded(key)) {
                String filename = cache.getPath(key);
                File file = new File(filename);
                if (file.exists()) {
                    this.cache.setStatus(key, CacheItem.ItemStatus.READY);
                    this.broadcastAlreadyInCache(key, filename);
                    this.finishDownload();
                    return true;
                }
            }

            if (NetworkChecker.isConnected()) {
                this.cache.setStatus(key, CacheItem.ItemStatus.QUEUED);
                (new File(this.cache.getDirectory())).mkdirs();
                String filename = this.cache.createFileName(key);
                this.cache.setFileName(key, filename);
                Intent queueDownloadIntent = new Intent(this, FileDownloader.class);
                queueDownloadIntent.putExtra(EXTRA_FROM_URI, key);
                queueDownloadIntent.putExtra(EXTRA_TO_PATH, this.cache.getPath(key));
                queueDownloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                queueDownloadIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                // Tags the download with the cache file it belongs to. If another file is opened
                // before it finishes, the downloader receiver sends the result through
                // requestUpdate instead.
                queueDownloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFilename);
                queueDownloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    queueDownloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                }

                queueDownloadIntent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                queueDownloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                this.startService(queueDownloadIntent);
                // Added only after the downloader was started. The DOWNLOADING broadcast adds the
                // key again, which has no effect because it is a set.
                this.addPendingDownload(key);
                return true;
            }
        }

        this.finishDownload();
        return false;
    }

    /**
     * Same as download with no forced download, no autoplay and no pending intent.
     */
    public final boolean download(String key) {
        return this.download(key, false, false, null);
    }

    /**
     * Returns true once the item is downloaded, the map exists and the device is connected, even
     * when the path turns out to be empty and nothing is done. The file is deleted in the
     * background.
     */
    public final boolean deleteItem(final String key) {
        if (this.cache != null && key != null && key.length() > 0 && NetworkChecker.isConnected() && this.cache.isDownloaded(key)) {
            final String path = this.cache.getPath(key);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        public final void onDeleteFinished(boolean success) {
                            if (success) {
                                // Uses the map held when the delete finishes. This is the same map
                                // unless openCache or mergeCache replaced it in the meantime.
                                AudioCacheService.this.cache.setUsable(key, false);
                                AudioCacheService.this.cache.setStatus(key, CacheItem.ItemStatus.READY);
                                AudioCacheService.this.broadcastDeleted(key, path);
                                return;
                            }
                            AudioCacheService.this.broadcastErrorMessage(key,
                                    AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                } else {
                    // The file is already gone, so the item is reset at once and no DELETED
                    // broadcast is sent.
                    this.cache.setUsable(key, false);
                    this.cache.setStatus(key, CacheItem.ItemStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * These controller methods act on the current map. While it is null, after onDestroy, setters
     * do nothing and getters return empty values.
     */
    public final void setItemSize(String key, int size) {
        if (this.cache != null) {
            this.cache.setSize(key, size);
        }
    }

    public final void setItem(String key, int size, CacheItem.ItemStatus status) {
        if (this.cache != null) {
            this.cache.setItem(key, size, status);
        }
    }

    public final void setStatus(String key, CacheItem.ItemStatus status) {
        if (this.cache != null) {
            this.cache.setStatus(key, status);
        }
    }

    public final void setUsable(String key, boolean usable) {
        if (this.cache != null) {
            this.cache.setUsable(key, usable);
        }
    }

    public final void setStatusListener(AudioCacheController.StatusListener statusListener) {
        this.externalStatusListener = statusListener;
    }

    public final String getCacheDirectory() {
        if (this.cache != null) {
            return this.cache.getDirectory();
        }
        return "";
    }

    public final CacheItem getItem(String key) {
        if (this.cache != null) {
            return this.cache.getItem(key);
        }
        // Callers get CacheItem.empty() rather than null while there is no map.
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (this.cache != null) {
            return this.cache.contains(key);
        }
        return false;
    }

    public final boolean isDownloaded(String key) {
        if (this.cache != null) {
            return this.cache.isDownloaded(key);
        }
        return false;
    }

    public final String getPath(String key) {
        if (this.cache != null) {
            return this.cache.getPath(key);
        }
        return "";
    }

    public final String getItemFileName(String key) {
        if (this.cache != null) {
            return this.cache.getFileName(key);
        }
        return "";
    }

    /**
     * Item broadcasts carry the key in EXTRA_FROM_URI and the file path in EXTRA_TO_PATH, the same
     * extras the download request used.
     */
    private void broadcastAlreadyInCache(String downloadKey, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, downloadKey);
        intent.putExtra(EXTRA_TO_PATH, path);
        this.broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloaded(String downloadKey, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, downloadKey);
        intent.putExtra(EXTRA_TO_PATH, path);
        this.broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String downloadKey, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, downloadKey);
        intent.putExtra(EXTRA_TO_PATH, path);
        this.broadcastManager.sendBroadcast(intent);
    }
    /**
     * Error without a message: the file extra is "", so receivers cannot tell which item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        this.broadcastManager.sendBroadcast(intent);
    }
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, file);
        this.broadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }
    /**
     * The first parameter is the item key and is sent in EXTRA_FILE. The status must be non-null
     * because its name is read.
     */
    final void broadcastStatusChange(String filename, CacheItem.ItemStatus status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, filename);
        this.broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloading(String downloadKey, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, downloadKey);
        intent.putExtra(EXTRA_TO_PATH, path);
        this.broadcastManager.sendBroadcast(intent);
    }
    /**
     * Handles AudioCacheSaver results. Only a result whose file name equals savingFilename counts,
     * so results of replaced or unknown saves are dropped. Each accepted outcome clears
     * savingFilename and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        AudioCacheSaverReceiver() { }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a confirmed save moves lastSaveTime. After a cancel or error the cache
                    // still counts as changed and will be saved again.
                    markSaved();
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction(AudioCacheService.BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCacheFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCacheFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCacheFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheLoader results. A result with the merge flag merges that file into the
     * current cache. Otherwise LOADED is accepted only for currentFilename, and the other outcomes
     * only for loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        AudioCacheLoaderReceiver() { }
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        if (mergeCache(filename)) {
                            markChanged();
                            broadcastLoaded(filename);
                        }
                    } else {
                        if (filename.equals(currentFilename)) {
                            // Finds the map registered for the file and, through the merge flag,
                            // merges the map that was current before into it.
                            openCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }

                            // The loaded content counts as changed, so the next conditional save
                            // writes it.
                            markChanged();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    // A missing merge source is only recorded as not found. No error is broadcast.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors while loading a file for merging are ignored.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. A result is applied to the current map when its download was
     * tagged with currentFilename or the map already holds the key, so results of downloads for
     * other cache files can still update items held here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        FileDownloaderReceiver() { }
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean isCurrentFileName = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);
            String fromUri;
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFileName || cache.contains(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);
                    // Also covers downloads this instance did not queue, so their later result can
                    // release the foreground count. Adding a key that is already there has no
                    // effect.
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFileName || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setUsable(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);
                        // For another cache file, the updater's SAVED result below autoplays and
                        // broadcasts DOWNLOADED, so that is done once.
                        boolean autoPlay = isCurrentFileName && intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {

                                }
                            }
                        }

                        // Read before the key is removed below. A download for the current file is
                        // finished even when its key is no longer pending.
                        boolean isPending = isCurrentFileName || isPendingDownload(fromUri);
                        removePendingDownload(fromUri);
                        if (isCurrentFileName) {
                            broadcastDownloaded(fromUri, toPath);
                        }
                        if (isPending) {
                            finishDownload();
                        }
                    }

                    // Downloads for another cache file are recorded in that file
                    if (!isCurrentFileName) {
                        // Runs even when the current map does not hold the key. The updater's
                        // SAVED reply then broadcasts DOWNLOADED and releases the pending entry.
                        requestUpdate(audioCacheFilename, fromUri, intent.getStringExtra(EXTRA_TO_PATH), intent);
                    }
                }
            } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFileName || cache.contains(fromUri))) {
                    // Missing extras default to 0. The byte counts are narrowed to int for
                    // setProgress.
                    long totalBytesRead = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0L);
                    long totalBytesToRead = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0L);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    if (toPath != null) {
                        // Only the file name is shown in the notification text.
                        toPath = AudioCacheService.getFileName(toPath);
                    } else {
                        toPath = "";
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(toPath)
                            .setProgress((int)totalBytesToRead, (int)totalBytesRead, false)
                            .build();
                    // Uses the foreground notification's id, so the download notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFileName || cache.contains(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.ItemStatus.CANCELLED);
                    // Same rule as for DOWNLOADED: only a download of the current file, or a
                    // pending one, releases a foreground count.
                    if (isCurrentFileName || isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        finishDownload();
                    }
                }
            } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFileName || cache.contains(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.ItemStatus.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // Forwards the downloader's message with the key as EXTRA_FILE. Without a
                        // message, a plain error with an empty file extra is sent.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        errorIntent.putExtra(EXTRA_FILE, fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    if (isCurrentFileName || isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        finishDownload();
                    }
                }
            }

        }
    }
    /**
     * Handles AudioCacheUpdater replies for downloads recorded in another cache file. SAVED
     * autoplays if asked and broadcasts DOWNLOADED. Every outcome releases the foreground count
     * only for a pending key.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        AudioCacheUpdaterReceiver() { }
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    // The autoplay extras are read from the updater's reply; requestUpdate
                    // forwarded them with the request.
                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    String toPath = intent.getStringExtra(EXTRA_PATH);
                    if (autoPlay) {
                        PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {

                            }
                        }
                    }

                    if (AudioCacheService.this.isPendingDownload(key)) {
                        AudioCacheService.this.removePendingDownload(key);
                        AudioCacheService.this.broadcastDownloaded(key, toPath);
                        AudioCacheService.this.finishDownload();
                    } else {
                        // Not pending here, for example after the service was recreated, so only
                        // the broadcast is sent and the count is left alone.
                        AudioCacheService.this.broadcastDownloaded(key, toPath);
                    }
                }
            } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra(EXTRA_KEY);
                // A cancelled or failed update sends no broadcast. It only settles the pending
                // entry and the foreground count.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPendingDownload(key)) {
                    AudioCacheService.this.removePendingDownload(key);
                    AudioCacheService.this.finishDownload();
                }
            } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && AudioCacheService.this.isPendingDownload(key)) {
                    removePendingDownload(key);
                    finishDownload();
                }
            }

        }
    }
}
