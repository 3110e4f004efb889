/*
 * Handles one download per intent: it checks the target, opens an HttpURLConnection, rejects
 * non-2xx replies and refused content types, then streams the body to the file. result builds each
 * broadcast from the request, so every state reports the same extras.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads the requested files one at a time on its worker thread. Every broadcast carries the
 * request's extras: DOWNLOADING, PROGRESS as bytes arrive, then DOWNLOADED, or ERROR with a message
 * when the request fails, the reply's type is refused or the file may not be overwritten.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly.FileDownloader.broadcast.";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // EXTRA_TO_PATH is required, because a missing extra makes new File(null) throw
        // NullPointerException.
        File file = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // DOWNLOADING goes out before the overwrite check, so a refused overwrite shows as
        // DOWNLOADING followed by ERROR.
        this.broadcast(this.result("DOWNLOADING", request));
        // This refusal returns before the try, so the existing file is not deleted by the catch
        // below.
        if (file.exists() && !request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            this.broadcast(this.result("ERROR", request)
                    .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, "File exists: " + file.getPath()));
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER));
            // getResponseCode sends the request. Any code outside 200 to 299 becomes an
            // IOException handled below. For example, 404 / 100 is 4, which is not 2.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes = request.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim())) {
                throw new IOException("Unacceptable type " + contentType);
            }
            // getContentLength gives -1 when the reply has no length, and that -1 reaches
            // receivers unchanged as the total.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                // One PROGRESS broadcast goes out per read of up to 8192 bytes, so a 1048576-byte
                // reply sends at least 128 of them. The loop ends when read returns -1.
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    this.broadcast(this.result("PROGRESS", request)
                            .putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, progressBytes)
                            .putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, totalBytes));
                }
            } finally {
                out.close();
                in.close();
            }
        } catch (IOException e) {
            // Any failure after the check deletes the target, including a file that was allowed to
            // be overwritten, so no partial file is left. Deleting a file that was never created
            // just returns false.
            file.delete();
            this.broadcast(this.result("ERROR", request)
                    .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString()));
            // Returning here skips DOWNLOADED, while the finally block still disconnects.
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Sent only after both streams are closed, so receivers can open the finished file.
        this.broadcast(this.result("DOWNLOADED", request));
    }

    private Intent result(String action, Intent request) {
        return new Intent(BROADCAST + action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
