package com.zalletor.airsend.android;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileUtil {
    private static final String TAG = "FEEM_FILE_UTIL";

    public static boolean isLocal(String url) {
        if (url != null && !url.startsWith("http://") && !url.startsWith("https://"))
            return true;
        return false;
    }

    /**
     * True only for a tree URI that is not also a document URI, that is, the top of a granted tree
     * rather than a document inside it.
     */
    public static boolean isRoot(Context context, String uriString)
    {
        Uri uri = Uri.parse(uriString);
        boolean isDocument = DocumentsContract.isDocumentUri(context, uri);
        boolean isTree = DocumentsContract.isTreeUri(uri);
        return isTree && !isDocument;
    }

    public static String[] folderContentFullUris(Context context, String uriString) {
        // Non-folders, including null and unreadable URIs, give an empty array.
        if (!isFolder(context, uriString))
            return new String[0];
        Uri fileUri = Uri.parse(uriString);
        try {
            if ("file".equals(fileUri.getScheme())) {
                File folder = new File(new URI(uriString));
                return Arrays.stream(folder.list()).map(child -> uriString + "/" + Uri.encode(child)).toList().toArray(new String[0]);
            } else if ("content".equals(fileUri.getScheme())) {
                ArrayList<Uri> childUris = new ArrayList<>();

                ContentResolver contentResolver = context.getContentResolver();

                // getDocumentId needs a document URI, so a bare tree root is listed through
                // DocumentFile, while deeper folders ask the provider for their child document
                // ids.
                if (isRoot(context, uriString)) {
                    Context thisContext = context.getApplicationContext();
                    DocumentFile folder = DocumentFile.fromTreeUri(thisContext, fileUri);
                    for (DocumentFile file : folder.listFiles())
                    {
                        childUris.add(file.getUri());
                    }
                }
                else
                {
                    Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(fileUri,
                            DocumentsContract.getDocumentId(fileUri));
                    Cursor c = null;
                    try {
                        // A failed query is only logged, leaving the list empty or partial, and
                        // the cursor is closed in every case.
                        c = contentResolver.query(childrenUri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null);
                        while (c.moveToNext()) {
                            final String documentId = c.getString(0);
                            // Each child id is built against the parent's tree URI, so the child
                            // URIs stay inside the same tree.
                            childUris.add(DocumentsContract.buildDocumentUriUsingTree(fileUri, documentId));
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Failed query: " + e);
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                }
                List<String> childUriStrings = new ArrayList<>();
                for (Uri u: childUris)
                {
                    if (u == null)
                        continue;
                    childUriStrings.add(u.toString());
                }

                return childUriStrings.toArray(new String[0]);

            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCustomKey("folder_content", uriString);
            crashlytics.recordException(ex);
        }
        // Schemes other than file and content, and any error reported above, end here with an
        // empty array.
        return new String[0];
    }

    public static boolean isFolder(Context context, String uriString) {
        if (uriString == null)
            return false;
        try {
            Uri fileUri = Uri.parse(uriString);
            if ("file".equals(fileUri.getScheme())) {
                return new File(new URI(uriString)).isDirectory();
            } else if ("content".equals(fileUri.getScheme())) {
                // Tree roots count as folders without asking the resolver; other content URIs are
                // folders only when the provider reports the directory MIME type.
                if (isRoot(context, uriString))
                    return true;
                ContentResolver contentResolver = context.getContentResolver();
                String mimeType = contentResolver.getType(fileUri);
                // An unknown type is turned into an exception so that it is reported before false
                // is returned.
                if (mimeType == null)
                    throw new Exception("unknown mime type");
                return DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCustomKey("is_folder", uriString);
            crashlytics.recordException(ex);
        }
        // null, other schemes and every caught error give false.
        return false;
    }

    public static String getFileName(Context context, String fileUrl) throws Exception {
        try {
            Uri returnUri = Uri.parse(fileUrl);
            String fileName = null;
            if ("content".equalsIgnoreCase(returnUri.getScheme())) {
                // Tree roots take their name from DocumentFile instead of from a provider query.
                if (isRoot(context, fileUrl)) {
                    DocumentFile documentFile = DocumentFile.fromTreeUri(context, returnUri);
                    return documentFile.getName();
                }

                Cursor cursor = context.getContentResolver().query(returnUri, null, null, null, null);
                try
                {
                    // Name sources are tried in order: display name, then the video title column,
                    // then the last path segment; a null or empty cursor leaves the name null.
                    if (cursor != null && cursor.moveToFirst())
                    {
                        int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (columnIndex >= 0) {
                            fileName = cursor.getString(columnIndex);
                        }

                        if (fileName == null)
                        {
                            columnIndex = cursor.getColumnIndex(MediaStore.Video.Media.TITLE);
                            if (columnIndex >= 0) {
                                fileName = cursor.getString(columnIndex);
                            }
                        }

                        if (fileName == null)
                        {
                            fileName = returnUri.getLastPathSegment();
                        }
                    }
                    else
                        Log.d(TAG, "didn't find cursor for " + returnUri.toString());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    throw e;
                }
                finally {
                    if (cursor != null)
                        cursor.close();
                }
                // A null name is returned as is, skipping the prefix and extension steps.
                if (fileName == null)
                    return fileName;
                // Names starting with IMG get a device-specific prefix, e.g. IMG_1.jpg becomes
                // feem_ plus the device id from its fourth character on, an underscore and
                // IMG_1.jpg.
                if (fileName.startsWith("IMG"))
                    fileName = "feem_"
                            + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).substring(3)
                            + "_" + fileName;
                // A name without a dot gets the extension of the provider's MIME type, e.g. report
                // with application/pdf becomes report.pdf; with no known extension it stays
                // unchanged.
                if (!fileName.contains("."))
                {
                    String extension = getFileExtension(context, returnUri);
                    if (extension != null)
                        fileName = fileName + "." + extension;
                }
            } else if ("file".equalsIgnoreCase(returnUri.getScheme())) {
                // File URIs use the last segment of their path, and strings with no scheme use the
                // last segment of the string itself.
                fileName = new File(returnUri.getPath()).getName();
            } else if ("apk".equalsIgnoreCase(returnUri.getScheme())) {
                fileName = returnUri.toString().substring("apk://".length());
            } else if (returnUri.getScheme() == null) {
                fileName = new File(fileUrl).getName();
            } else {
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.setCustomKey("fileSelectCallback", "singlefile");
                crashlytics.setCustomKey("fileuri", returnUri.toString());
                crashlytics.recordException(new Exception("unknown_authority: " + returnUri.getAuthority()));
                Log.d("FEEM", "Bad file type " + fileUrl);
                throw new Exception("unknown_file: " + returnUri.getAuthority());
            }
            return fileName;
        } catch (Exception ex) {
            // Every failure, including the unknown-scheme case, is reported with the URL and
            // rethrown wrapped in a new Exception.
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCustomKey("fileSelectCallback", "singlefile_getname");
            crashlytics.setCustomKey("fileuri", fileUrl);
            crashlytics.recordException(ex);
            Log.d("FEEM", "Bad file type " + fileUrl);
            throw new Exception(ex);
        }
    }

    public static long getFileSize(Context context, String fileUrl) throws Exception {
        long size = 0;
        if (fileUrl == null)
            return size;
        try {
            Uri returnUri = Uri.parse(fileUrl);
            // Absolute paths without a scheme become file URIs, so the scheme-less branch below
            // only sees paths not starting with a slash.
            if (returnUri.getScheme() == null && fileUrl.length() > 0 && fileUrl.startsWith("/")) {
                returnUri = Uri.fromFile(new File(fileUrl));
            }

            if ("content".equalsIgnoreCase(returnUri.getScheme())) {
                Cursor cursor = context.getContentResolver().query(returnUri, null, null, null, null);
                try {
                    // Size comes from the provider's SIZE column and stays 0 when the cursor is
                    // null, empty or lacks that column.
                    if (cursor != null && cursor.moveToFirst()) {
                        // get file size info
                        int columnIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                        if (columnIndex >= 0) {
                            size = cursor.getLong(columnIndex);
                        }
                    }
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            } else if ("file".equalsIgnoreCase(returnUri.getScheme())) {
                Log.d(TAG, "is file " + returnUri.toString());
                File file = new File(returnUri.getPath());
                size = file.length();
            } else if ("apk".equalsIgnoreCase(returnUri.getScheme())) {
                Log.d(TAG, "is file " + returnUri.toString());
                String uriLabel = returnUri.toString();
                Pattern p = Pattern.compile("apk://(.*?)__(.*?)__(.*?)__.apk");
                Matcher m = p.matcher(uriLabel);
                if (!m.find())
                    return size;
                String packageName = m.group(2);
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
                String apkPath = applicationInfo.publicSourceDir;
                File file = new File(apkPath);
                size = file.length();
                return size;
            } else if (returnUri.getScheme() == null) {
                File file = new File(fileUrl);
                // Paths not starting with a slash, and the empty string, are measured as files; a
                // missing file gives 0 from File.length.
                size = file.length();
            } else {
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.setCustomKey("fileSelectCallback", "singlefile");
                crashlytics.recordException(new Exception("unknown_authority: " + returnUri.getAuthority()));
                throw new Exception("unknown_file: " + returnUri.getAuthority());
            }

            return size;
        } catch (Exception ex) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCustomKey("fileSelectCallback", "singlefile_getsize");
            crashlytics.setCustomKey("fileuri", fileUrl);
            crashlytics.recordException(ex);
            Log.d("FEEM", "Bad file type " + fileUrl);
            throw new Exception(ex);
        }
    }
    /**
     * Returns seconds since the epoch, or 0 for null, unknown schemes or missing data.
     */
    public static long getFileModificationTime(Context context, String fileUrl) throws Exception {
        if (fileUrl == null)
            return 0;
        try {
            Uri returnUri = Uri.parse(fileUrl);
            if (returnUri.getScheme() == null && fileUrl.length() > 0 && fileUrl.startsWith("/")) {
                returnUri = Uri.fromFile(new File(fileUrl));
            }

            if ("content".equalsIgnoreCase(returnUri.getScheme())) {
                // Query MediaStore for the date taken or last modified
                String[] projection = new String[] {
                        "datetaken", // Best choice for photos/videos
                        "date_modified" // Fallback
                };

                Cursor cursor = null;
                try {
                    cursor = context.getContentResolver().query(returnUri, projection, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        // Try to get date taken first (best for videos/photos)
                        int dateTakenIndex = cursor.getColumnIndex("datetaken");
                        long dateTaken = 0;
                        // datetaken is used only when present and positive, e.g. 5000 gives 5; a
                        // null, zero or negative value falls through to date_modified, and with
                        // neither the result is 0.
                        if (dateTakenIndex >= 0 && !cursor.isNull(dateTakenIndex)) {
                            long rawDateTaken = cursor.getLong(dateTakenIndex);
                            if (rawDateTaken > 0) {
                                // Convert from milliseconds to seconds for consistency with file.lastModified()
                                dateTaken = rawDateTaken / 1000;
                            }
                        }

                        // Fall back to date modified
                        if (dateTaken == 0) {
                            int dateModifiedIndex = cursor.getColumnIndex("date_modified");
                            if (dateModifiedIndex >= 0 && !cursor.isNull(dateModifiedIndex)) {
                                // date_modified is already in seconds
                                return cursor.getLong(dateModifiedIndex);
                            }
                        }
                        return dateTaken;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else if ("file".equalsIgnoreCase(returnUri.getScheme())) {
                // File.lastModified is 0 for a missing file, so a missing path also yields 0 here
                // and in the branches below.
                File file = new File(returnUri.getPath());
                // Convert milliseconds to seconds for consistency
                return file.lastModified() / 1000;
            } else if ("apk".equalsIgnoreCase(returnUri.getScheme())) {
                String uriLabel = returnUri.toString();
                Pattern p = Pattern.compile("apk://(.*?)__(.*?)__(.*?)__.apk");
                Matcher m = p.matcher(uriLabel);
                if (!m.find())
                    return 0;
                String packageName = m.group(2);
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
                String apkPath = applicationInfo.publicSourceDir;
                File file = new File(apkPath);
                // Convert milliseconds to seconds for consistency
                return file.lastModified() / 1000;
            } else if (returnUri.getScheme() == null) {
                File file = new File(fileUrl);
                // Convert milliseconds to seconds for consistency
                return file.lastModified() / 1000;
            }

            // Reached for a null or empty cursor and for schemes that have no branch.
            return 0;
        } catch (Exception ex) {
            // Errors are only logged; the caller gets 0
            Log.d("FEEM", "Error getting file modification time for " + fileUrl);
            return 0;
        }
    }

    /**
     * These helpers compare authorities only and never query the provider.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }
    public static String getFileExtension(Context context, Uri uri) {
        ContentResolver contentResolver = context.getContentResolver();
        // The result is null when the map has no extension for the type; getFileName then leaves
        // the name unchanged.
        String mimeType = contentResolver.getType(uri);
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        return mime.getExtensionFromMimeType(mimeType);
    }

    public static boolean uriMayHaveDisplayName(Uri uri) {
        // Exact match against six fixed authorities; a null authority gives false.
        return Arrays.asList("com.android.providers.media.documents", "media", "com.android.providers.downloads.documents", "com.google.android.apps.docs.storage", "com.android.externalstorage.documents", "com.google.android.apps.photos.contentprovider").contains(uri.getAuthority());
    }
    public static boolean isMediaDocument(Uri uri) {
        return ("com.android.providers.media.documents".equals(uri.getAuthority()) || "media".equals(uri.getAuthority()));
    }

    /**
     * Matches only this exact authority; the .contentprovider authority listed in
     * uriMayHaveDisplayName is not included.
     */
    public static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    /**
     * Returns the DATA column of the first row after logging the whole cursor through dumpCursor;
     * a null cursor, no row, a missing column or a null value all end in a bare Exception.
     */
    public static String getDataColumn(Context context, Uri uri, String selection,
            String[] selectionArgs) throws Exception {

        Cursor cursor = null;
        final String column = MediaStore.Video.Media.DATA;
        final String[] projection = {
                column
        };

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                DatabaseUtils.dumpCursor(cursor);
                final int column_index = cursor.getColumnIndexOrThrow(column);
                String data = cursor.getString(column_index);
                if (data != null)
                    return data;
            }
        } catch (Exception ex) {
            // reported by the exception thrown below
        } finally {
            if (cursor != null)
                cursor.close();
        }

        throw new Exception();
    }

    /**
     * Pairs a name with a URL; equals and hashCode both use the two fields null-safely, so equal
     * pairs collapse to one entry in hash sets and maps.
     */
    static class UploadFile
    {
        public String filename;
        public String fileurl;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            UploadFile that = (UploadFile) o;
            return Objects.equals(filename, that.filename) && Objects.equals(fileurl, that.fileurl);
        }

        @Override
        public int hashCode() {
            return Objects.hash(filename, fileurl);
        }
    }
}
