/*
 * Handles one download at a time on a worker thread and reports by local broadcast: DOWNLOADING
 * first, PROGRESS after every chunk written, then DOWNLOADED or ERROR. The request's Accept header
 * and its list of refused MIME types shape the HTTP exchange. A non-2xx status or a refused type
 * becomes an IOException, so every failure ends in the same cleanup and ERROR reply.
 */
package com.garvalix.ahmedsaidmandour;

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
 * Downloads FROM_URI into TO_PATH. Each local broadcast it sends carries all of the request's
 * extras. A failed download leaves no file at TO_PATH.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra(AudioCacheService.BROADCAST_EXTRA_TO_PATH));
        // Sent before connecting, so even a request that fails at once first reports DOWNLOADING.
        send(reply(intent, "DOWNLOADING"));
        try {
            URL url = new URL(intent.getStringExtra(AudioCacheService.BROADCAST_EXTRA_FROM_URI));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.garvalix.ahmedsaidmandour.extra.ACCEPT_HEADER"));
            try {
                int code = connection.getResponseCode();
                // Integer division keeps the status class: 200 and 206 give 2 and pass, while 404
                // gives 4 and throws "HTTP 404" plus the server's message.
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.garvalix.ahmedsaidmandour.extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type before any ";" is compared, so "text/html; charset=UTF-8"
                // matches a listed "text/html"; with no Content-Type or no list, the check is
                // skipped.
                if (type != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(type.split(";")[0].trim())) {
                    throw new IOException("Unacceptable type " + type);
                }
                // getContentLength returns -1 when the length is unknown, and that -1 is sent
                // unchanged as TOTAL_BYTES.
                long totalBytes = connection.getContentLength();
                long byteCount = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[65536];
                    for (int count; (count = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, count);
                        byteCount += count;
                        // PROGRESS_BYTES is the running total: after reads of 65536 and 1000 bytes
                        // it is 66536.
                        send(reply(intent, "PROGRESS")
                                .putExtra("com.garvalix.ahmedsaidmandour.extra.PROGRESS_BYTES", byteCount)
                                .putExtra("com.garvalix.ahmedsaidmandour.extra.TOTAL_BYTES", totalBytes));
                    }
                }
            } finally {
                connection.disconnect();
            }
            send(reply(intent, "DOWNLOADED"));
        } catch (IOException e) {
            // Deletes whatever lies at TO_PATH, partial or not, so that no failure leaves a file
            // behind.
            file.delete();
            // A null message falls back to the exception's toString, so ERROR_MESSAGE is never
            // null.
            send(reply(intent, "ERROR").putExtra(AudioCacheService.BROADCAST_EXTRA_ERROR_MESSAGE,
                    e.getMessage() != null ? e.getMessage() : e.toString()));
        }
    }

    /**
     * Every reply copies the request's extras, so receivers can match it to its URL, target path
     * and cache file.
     */
    private Intent reply(Intent request, String action) {
        return new Intent("com.garvalix.ahmedsaidmandour.FileDownloader.broadcast." + action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
