/*
 * Gives callers id-based reading of local files and content URIs. open resolves a string to an
 * input stream, stores it under a random UUID and returns that id, which offset, readBytes and
 * close then use to find the stream. All methods are static synchronized, so they serialize on the
 * class lock around the shared map, and errors are reported to Crashlytics instead of being
 * thrown.
 */
package com.zalletor.airsend.android;

import android.content.Context;
import android.net.Uri;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.UUID;

public class ContentUriResourceSender {
    /**
     * Open streams keyed by the UUID returned from open; an entry stays here until its close
     * succeeds.
     */
    static HashMap<String, InputStream> mapUriInputStreams = new HashMap<>();

    static synchronized String open(Context context, String urlToLoad) {
        InputStream inputStream;
        try {
            Uri uri = Uri.parse(urlToLoad);
            // A string without an authority, such as a plain path like /sdcard/a.txt, is treated
            // as a local file.
            if (uri.getAuthority() == null) {
                uri = Uri.fromFile(new File(urlToLoad));
            }
            inputStream = context.getContentResolver().openInputStream(uri);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCustomKey("content_uri_resource_sender_open", urlToLoad);
            crashlytics.recordException(e);
            return "";
        }

        String ret = UUID.randomUUID().toString();
        mapUriInputStreams.put(ret, inputStream);

        return ret;
    }

    static synchronized boolean close(Context context, String id) {
        if (!mapUriInputStreams.containsKey(id))
            return true;

        try {
            InputStream inputStream = mapUriInputStreams.get(id);
            // The entry is removed only after close succeeds, so a stream whose close throws stays
            // in the map; true is returned either way.
            inputStream.close();
            mapUriInputStreams.remove(id);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCustomKey("content_uri_resource_sender_close", id);
            crashlytics.recordException(e);
        }
        return true;
    }

    static synchronized boolean offset(Context context, String id, long offset) {
        if (!mapUriInputStreams.containsKey(id))
            return false;

        try {
            InputStream inputStream = mapUriInputStreams.get(id);
            // skip moves forward from the current position, so offsets are relative; the result is
            // false when fewer bytes were skipped, for example past the end of the stream.
            return inputStream.skip(offset) == offset;
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCustomKey("content_uri_resource_sender_offset", id);
            crashlytics.recordException(e);
            return false;
        }
    }

    static synchronized long readBytes(Context context, String id, byte[] buffer) {
        if (!mapUriInputStreams.containsKey(id))
            return 0;

        try {
            InputStream inputStream = mapUriInputStreams.get(id);
            if (inputStream == null) return 0;
            // Returns the count read, or -1 at end of stream; an unknown id or a failed read gives
            // 0, so 0 does not mean the data has ended.
            return inputStream.read(buffer);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCustomKey("content_uri_resource_sender_read_bytes", id);
            crashlytics.recordException(e);
        }
        return 0;
    }
}
