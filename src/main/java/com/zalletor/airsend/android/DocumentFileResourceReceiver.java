/*
 * Writes incoming files into a granted document tree. Paths are given relative to a tree URI and
 * walked one segment at a time through DocumentFile. OpenForWriteStreamInParentFolder creates
 * missing folders and the file, then hands back a UUID that WriteBytes and
 * CloseWriteStreamInParentFolder use to reach the stream. The other methods query, size or rename
 * existing entries, and all of them are static synchronized around one shared stream map.
 */
package com.zalletor.airsend.android;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.UUID;

public class DocumentFileResourceReceiver {
    /**
     * Open output streams by UUID; an entry is removed only when its close succeeds.
     */
    static HashMap<String, OutputStream> mapUriOutputStreams = new HashMap<>();

    /**
     * Walks the tree from its root by name, so "a/b.txt" resolves as
     * root.findFile("a").findFile("b.txt"); the result is null when targetUri is not a tree URI or
     * any segment is missing.
     */
    static synchronized DocumentFile findDocumentFile(Context context, String targetUri, String relativePath) {
        String[] split = relativePath.split("/");
        DocumentFile documentFile = null;

        Uri uri = Uri.parse(targetUri);
        if (!DocumentsContract.isTreeUri(uri))
            return null;

        documentFile = DocumentFile.fromTreeUri(context, uri);
        for (int i = 0; i < split.length; i++) {
            documentFile = documentFile.findFile(split[i]);
            if (documentFile == null)
                break;
        }

        return documentFile;
    }

    static synchronized boolean PathExistsInParentFolder(Context context, String targetUri, String relativePath) {
        return findDocumentFile(context, targetUri, relativePath) != null;
    }

    static synchronized long FileSizeInParentFolder(Context context, String targetUri, String relativePath) {
        DocumentFile documentFile = findDocumentFile(context, targetUri, relativePath);
        // A missing path and an empty file both give 0.
        if (documentFile == null)
            return 0;
        return documentFile.length();
    }

    static synchronized String OpenForWriteStreamInParentFolder(Context context, String targetUri, String relativePath) {
        String[] split = relativePath.split("/");
        DocumentFile documentFile = null;

        Uri uri = Uri.parse(targetUri);
        // A non-tree URI returns null, while a failed folder creation or open returns an empty
        // string, so callers must treat both as failure.
        if (!DocumentsContract.isTreeUri(uri))
            return null;

        DocumentFile parentFile = DocumentFile.fromTreeUri(context, uri);
        String fileName = split[split.length - 1];
        DocumentFile fileInDir = parentFile;
        // Every segment but the last is a folder: for "x/y/z.bin", x and x/y are found or created
        // before z.bin is looked up.
        for (int i = 0; i < split.length - 1; i++) {
            documentFile = fileInDir.findFile(split[i]);
            if (documentFile == null)
                documentFile = fileInDir.createDirectory(split[i]);
            if (documentFile == null)
                return "";
            fileInDir = documentFile;
        }

        try
        {
            DocumentFile destinationDocument = fileInDir.findFile(fileName);
            if (destinationDocument == null)
                destinationDocument = fileInDir.createFile("*/*", fileName);
            // Mode "wa" appends, so an existing file keeps its bytes and new writes go after them;
            // if createFile returned null, getUri throws and the catch yields an empty string.
            OutputStream outputStream = context.getContentResolver().openOutputStream(destinationDocument.getUri(), "wa");
            String ret = UUID.randomUUID().toString();
            mapUriOutputStreams.put(ret, outputStream);
            return ret;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }

    static synchronized boolean CloseWriteStreamInParentFolder(Context context, String id) {
        if (!mapUriOutputStreams.containsKey(id))
            return true;

        try {
            OutputStream outputStream = mapUriOutputStreams.get(id);
            outputStream.close();
            mapUriOutputStreams.remove(id);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCustomKey("CloseWriteStreamInParentFolder", id);
            crashlytics.recordException(e);
        }
        return true;
    }

    static synchronized long WriteBytes(Context context, String id, byte[] buffer, int length) {
        if (!mapUriOutputStreams.containsKey(id))
            return 0;

        try {
            OutputStream outputStream = mapUriOutputStreams.get(id);
            if (outputStream == null) return 0;
            // length must not exceed buffer.length; on success exactly length is reported, and an
            // unknown id or a failed write gives 0.
            outputStream.write(buffer, 0, length);
            return length;
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCustomKey("content_uri_resource_sender_read_bytes", id);
            crashlytics.recordException(e);
        }
        return 0;
    }

    static synchronized boolean RenameInParentFolder(Context context, String targetUri, String relativePath, String newName) {
        DocumentFile documentFile = findDocumentFile(context, targetUri, relativePath);
        if (documentFile == null)
            return false;
        // Only the last segment of newName is used, so "dir/new.txt" renames the entry in place to
        // new.txt rather than moving it.
        String[] split = newName.split("/");

        return documentFile.renameTo(split[split.length - 1]);
    }
}
