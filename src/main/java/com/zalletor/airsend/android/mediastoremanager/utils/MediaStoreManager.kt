/*
 * Reads one page of images, videos or audio rows from MediaStore, and one page of launchable apps
 * from PackageManager, turning each row into a model object. Each media function picks a content
 * URI and a query form by SDK level. On Q and later, limit, offset, sort and the optional date
 * selection go into a Bundle; earlier, LIMIT and OFFSET are appended to the sort-order string. The
 * cursor is then read from its first row to its last inside a try/finally that closes it. The
 * functions share only the projection arrays and keep no state between calls, so a caller pages by
 * advancing offset by limit.
 */
package com.zalletor.airsend.android.mediastoremanager.utils

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import com.zalletor.airsend.android.mediastoremanager.models.FeemApk
import com.zalletor.airsend.android.mediastoremanager.models.FeemAudio
import com.zalletor.airsend.android.mediastoremanager.models.FeemImage
import com.zalletor.airsend.android.mediastoremanager.models.FeemImagesFilter
import com.zalletor.airsend.android.mediastoremanager.models.FeemImagesQueryResult
import com.zalletor.airsend.android.mediastoremanager.models.FeemVideo
import com.zalletor.airsend.android.mediastoremanager.models.FeemVideosFilter
import com.zalletor.airsend.android.mediastoremanager.models.FeemVideosQueryResult
import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date
import java.util.TimeZone

/**
 * Columns fetched for each image row; getImages looks each one up by name, so their order here
 * does not matter.
 */
private val projectionImages = arrayOf (
    MediaStore.Images.Media.DISPLAY_NAME,
    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
    MediaStore.Images.Media._ID,
    MediaStore.Images.Media.DATE_ADDED
)
private val projectionVideos = arrayOf(
    MediaStore.Video.Media.DISPLAY_NAME,
    MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
    MediaStore.Video.Media._ID,
    MediaStore.Video.Media.DURATION,
    MediaStore.Video.Media.SIZE,
    MediaStore.Video.Media.DATE_ADDED
)
/**
 * The Video constants here give the same column names as their Audio counterparts, so getAudios
 * finds them through its Audio constants.
 */
private val projectionAudios = arrayOf(
    MediaStore.Audio.Media.DISPLAY_NAME,
    MediaStore.Audio.Media.ALBUM,
    MediaStore.Audio.Media.ARTIST,
    MediaStore.Video.Media._ID,
    MediaStore.Video.Media.DURATION,
    MediaStore.Video.Media.SIZE,
)

/**
 * Returns up to limit images, skipping offset rows, newest first, keeping only the local days in
 * filter.dateFilter when that list is not empty.
 */
fun getImages(context: Context, offset: Int, limit: Int, filter: FeemImagesFilter): FeemImagesQueryResult {
    val imagesUnsorted = mutableListOf<FeemImage>()
    // getOffset gives milliseconds east of UTC at the current moment, daylight saving included, so
    // UTC+2 gives 7200000 ms and then 7200 s. That single offset is used for every row in the
    // selection.
    val timezoneOffsetInSeconds = TimeZone.getDefault().getOffset(Date().time) / 1000
    Log.i("FEEM", "timezoneOffsetInSeconds is $timezoneOffsetInSeconds")

    // From Q the URI is built for the external volume by name; older releases use the fixed
    // external URI.
    val imgUri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
    } else {
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    }
    val cursor: Cursor? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        Log.d("FEEM_QUERY", "uri is $imgUri and projection is $projectionImages")
        val resolver = context.contentResolver
        val queryArgs: Bundle = Bundle().also {
            // Match images whose local day (epoch day) is one of the filter dates
            val selection = if (filter.dateFilter.isNotEmpty())  {
                // date_added holds seconds since the epoch in UTC, so adding the offset and
                // integer-dividing by 86400 gives a local epoch day. For example, 1700000000 +
                // 3600 = 1700003600, and 1700003600 / 86400 = 19675. Two dates give "... in (
                // 19675 , 19676)".
                var ss = "((date_added + ${timezoneOffsetInSeconds} )/60/60/24) in ( "

                for((index, d) in filter.dateFilter.withIndex()) {
                    if (index > 0) {
                        ss += " ,"
                    }
                    ss += ' ' + d.toEpochDay().toString()
                }
                ss += ")"

                ss
            } else {
                null
            }
            Log.d("FEEM_MEDIA_QUERY", "$selection")
            // A null selection puts no condition on the query, so every image is a candidate for
            // the page.
            it.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
            it.putInt(ContentResolver.QUERY_ARG_LIMIT, limit)
            it.putInt(ContentResolver.QUERY_ARG_OFFSET, offset)
            it.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, arrayOf(MediaStore.Images.Media.DATE_MODIFIED))
            it.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING)
        }
        // The Bundle form carries limit, offset and sort as separate arguments; the cursor may
        // come back null.
        resolver.query(imgUri, projectionImages, queryArgs, null)
    } else {
        // Before Q there is no separate limit or offset argument, so both are appended after the
        // ORDER BY term. This branch orders by DATE_ADDED, while the Q branch orders by
        // DATE_MODIFIED.
        val sortOrder = "${MediaStore.Images.Media.DATE_ADDED} DESC LIMIT $limit OFFSET $offset"
        val selection = if (filter.dateFilter.isNotEmpty())  {
            var ss = "((date_added + ${timezoneOffsetInSeconds} )/60/60/24) in ( "

            for((index, d) in filter.dateFilter.withIndex()) {
                if (index > 0) {
                    ss += " ,"
                }
                ss += ' ' + d.toEpochDay().toString()
            }
            ss += ")"

            ss
        } else {
            null
        }

        val resolver = context.contentResolver
        resolver.query(
            imgUri, // Uri
            projectionImages, // Projection
            selection, // Selection
            null, // Selection args (none).
            sortOrder  // Sort order with limit and offset
        )
    }
    if (cursor == null) {
        Log.d("FEEM", "null cursor")
    }

    if (cursor != null && cursor.count == 0) {
        Log.d("FEEM", "empty cursor")
    }

    // The cursor is closed whatever happens below: no rows, rows read, or a row that throws.
    try {
        // A null or empty cursor skips the loop, and the result is an empty list.
        if (cursor != null && cursor.count > 0) {
            if (cursor.moveToFirst()) {
                // Get the columns index and the actual name
                val imgNameColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)
                val idColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID)
                val dateAddedColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED)

                val albums = mutableSetOf<String>()
                do {
                    // Each URI is built from the fixed external images URI plus the row's _ID, on
                    // every SDK level.
                    val contentUri = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        cursor.getInt(idColumnIndex).toLong()
                    )

                    val unknownAlbum = "unknown-album"

                    // The bucket name falls back to "unknown-album" both when the column is
                    // missing and when its value is null.
                    val albumColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
                    val albumName = if (albumColumnIndex > -1) {
                        cursor.getString(albumColumnIndex) ?: unknownAlbum
                    } else {
                            unknownAlbum
                    }
                    // A null display name becomes an empty string, so the model always gets a
                    // non-null name.
                    var imgName = cursor.getString(imgNameColumnIndex)
                    if (imgName == null) {
                        imgName = ""
                    }
                    val timestamp = cursor.getLong(dateAddedColumnIndex)

                    // The row's own instant is converted with the system zone's rules at that
                    // instant. The filter instead used today's offset, so near a daylight-saving
                    // change the two can disagree by a day.
                    val date = LocalDateTime
                        .ofInstant(
                            Instant.ofEpochSecond(timestamp, 0),
                            ZoneId.systemDefault()
                        )
                        .toLocalDate()

                    albums.add(albumName)
                    imagesUnsorted += FeemImage(contentUri, imgName, date)
                } while (cursor.moveToNext())
            }
        }
    } finally {
        // Runs on every path, including an exception thrown while reading a row.
        cursor?.close()
    }

    Log.d("FEEM", "calling getImages with offset $offset and limit $limit; number of images found is ${imagesUnsorted.size} ")

    return FeemImagesQueryResult(imagesUnsorted)
}


/**
 * Same paging, date filter and cursor handling as getImages, with the duration column added to
 * each model.
 */
fun getVideos(context: Context, offset: Int, limit: Int, filter: FeemVideosFilter): FeemVideosQueryResult {
    val videosUnsorted = mutableListOf<FeemVideo>()

    // Milliseconds to seconds, as in getImages. For example, UTC-5 gives -18000000 ms and then
    // -18000 s.
    val timezoneOffsetInSeconds = TimeZone.getDefault().getOffset(Date().time) / 1000
    Log.i("FEEM", "timezoneOffsetInSeconds is $timezoneOffsetInSeconds")

    val videoUri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
    } else {
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    }
    val cursor: Cursor? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val resolver = context.contentResolver
        val queryArgs: Bundle = Bundle().also {

            // Match videos whose local day (epoch day) is one of the filter dates
            val selection = if (filter.dateFilter.isNotEmpty())  {
                // Same local epoch-day test as the image query. An offset of -18000 subtracts five
                // hours before the division.
                var ss = "((date_added + ${timezoneOffsetInSeconds})/60/60/24) in ( "

                for((index, d) in filter.dateFilter.withIndex()) {
                    if (index > 0) {
                        ss += " ,"
                    }
                    ss += ' ' + d.toEpochDay().toString()
                }
                ss += ")"

                ss
            } else {
                null
            }
            it.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
            it.putInt(ContentResolver.QUERY_ARG_LIMIT, limit)
            it.putInt(ContentResolver.QUERY_ARG_OFFSET, offset)
            // The Images constant names the same date_modified column that the video table has.
            it.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, arrayOf(MediaStore.Images.Media.DATE_MODIFIED))
            it.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING)
        }
        resolver.query(videoUri, projectionVideos, queryArgs, null)
    } else {
        // The pre-Q sort string carries the paging. For example, limit 20 and offset 40 give
        // "date_added DESC LIMIT 20 OFFSET 40".
        val sortOrder = "${MediaStore.Video.Media.DATE_ADDED} DESC LIMIT $limit OFFSET $offset"
        val selection = if (filter.dateFilter.isNotEmpty())  {
            var ss = "((date_added + ${timezoneOffsetInSeconds})/60/60/24) in ( "

            for((index, d) in filter.dateFilter.withIndex()) {
                if (index > 0) {
                    ss += " ,"
                }
                ss += ' ' + d.toEpochDay().toString()
            }
            ss += ")"

            ss
        } else {
            null
        }

        val resolver = context.contentResolver
        resolver.query(
            videoUri, // Uri
            projectionVideos, // Projection
            selection, // Selection
            null, // Selection args (none).
            sortOrder  // Sort order with limit and offset
        )
    }

    if (cursor == null) {
        Log.d("FEEM", "null cursor")
    }
    if (cursor != null && cursor.count == 0) {
        Log.d("FEEM", "empty cursor")
    }
    try {
        if (cursor != null && cursor.count > 0) {
            if (cursor.moveToFirst()) {
                // Get the columns index and the actual name
                val displayNameColumnIndex = cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME)
                val idColumnIndex = cursor.getColumnIndex(MediaStore.Video.Media._ID)
                val durationColumnIndex = cursor.getColumnIndex(MediaStore.Video.Media.DURATION)
                // The Images DATE_ADDED constant is the same date_added column name used in the
                // video table.
                val dateAddedColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED)

                Log.d("FEEM", "display column name is $displayNameColumnIndex")

                val albums = mutableSetOf<String>()
                do {
                    val contentUri = ContentUris.withAppendedId(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        cursor.getInt(idColumnIndex).toLong()
                    )

                    val unknownAlbum = "unknown-album"

                    // Looked up inside the loop, with the same "unknown-album" fallback as for
                    // images.
                    val albumColumnIndex = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME)
                    val albumName = if (albumColumnIndex > -1) {
                        cursor.getString(albumColumnIndex) ?: unknownAlbum
                    } else {
                        unknownAlbum
                    }
                    var displayName = cursor.getString(displayNameColumnIndex)
                    if (displayName == null) {
                        displayName = ""
                    }
                    // MediaStore stores duration in milliseconds; it is read here as an Int.
                    val duration = cursor.getInt(durationColumnIndex)

                    val timestamp = cursor.getLong(dateAddedColumnIndex)

                    val date = LocalDateTime
                        .ofInstant(
                            Instant.ofEpochSecond(timestamp, 0),
                            ZoneId.systemDefault()
                        )
                        .toLocalDate()

                    albums.add(albumName)
                    videosUnsorted += FeemVideo(contentUri, displayName, duration, date)
                }  while (cursor.moveToNext())
            }
        }
    } finally {
        cursor?.close()
    }

    return FeemVideosQueryResult(videosUnsorted)
}

/**
 * Returns one page of audio rows sorted by modification date, newest first, with no date filter
 * and so no selection.
 */
fun getAudios(context: Context, offset: Int, limit: Int) : List<FeemAudio> {
    val songsUnsorted = mutableListOf<FeemAudio>()

    val audioUri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
    } else {
        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
    }
    val cursor: Cursor? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val resolver = context.contentResolver
        val queryArgs: Bundle = Bundle().also {
            it.putInt(ContentResolver.QUERY_ARG_LIMIT, limit)
            it.putInt(ContentResolver.QUERY_ARG_OFFSET, offset)
            // The Images DATE_MODIFIED constant names the same date_modified column in the audio
            // table.
            it.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, arrayOf(MediaStore.Images.Media.DATE_MODIFIED))
            it.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING)
        }
        resolver.query(audioUri, projectionAudios, queryArgs, null)
    } else {
        // Before Q, paging rides on the sort string, just as for images and videos.
        val sortOrder = "${MediaStore.Audio.Media.DATE_MODIFIED} DESC LIMIT $limit OFFSET $offset"
        val resolver = context.contentResolver
        resolver.query(
            audioUri, // Uri
            projectionAudios, // Projection
            null, // Selection
            null, // Selection args (none).
            sortOrder  // Sort order with limit and offset
        )
    }

    if (cursor == null) {
        Log.d("FEEM", "null cursor")
    }
    if (cursor != null && cursor.count == 0) {
        Log.d("FEEM", "empty cursor")
    }
    try {
        if (cursor != null && cursor.count > 0) {
            if (cursor.moveToFirst()) {
                // Get the columns index and the actual name
                val artistColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)
                val albumColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)
                val displayNameColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)
                val idColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID)
                // All indices come from projectionAudios. This loop reads the artist and album
                // columns, not the bucket name.
                val durationColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)

                Log.d("FEEM", "display column name is $displayNameColumnIndex")

                do {
                    val contentUri = ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        cursor.getInt(idColumnIndex).toLong()
                    )

                    var displayName = cursor.getString(displayNameColumnIndex)
                    if (displayName == null) {
                        displayName = ""
                    }
                    val duration = cursor.getInt(durationColumnIndex)
                    // A null artist or album becomes an empty string.
                    val artist = cursor.getString(artistColumnIndex) ?: ""
                    val album = cursor.getString(albumColumnIndex) ?: ""

                    Log.d("FEEM", "display name is $displayName and artist is $artist and album is $album")
                    songsUnsorted += FeemAudio(contentUri, displayName, duration, artist, album)
                }  while (cursor.moveToNext())
            }
        }
    } finally {
        cursor?.close()
    }

    Log.d("FEEM", "calling getAudio with offset $offset and limit $limit; number of images found is ${songsUnsorted.size}")

    return songsUnsorted
}

/**
 * Lists launchable activities through PackageManager and returns the window from offset to offset
 * + limit as FeemApk models. Paging happens in memory after the full list has been fetched.
 */
fun getApks(context: Context, offset: Int, limit: Int): List<FeemApk> {
    val apks = mutableListOf<FeemApk>()
    val pm = context.packageManager

    val mainIntent = Intent(Intent.ACTION_MAIN, null)
    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)
    // One ResolveInfo comes back per launcher activity, so a package with two launcher activities
    // yields two entries.
    val allApps = pm.queryIntentActivities(mainIntent, 0)

    // offset & limit

    var i = 0
    // i counts entries seen. For example, offset 10 and limit 5 skip indices 0 to 9, take 10 to
    // 14, and break when i reaches 15.
    for (ri in allApps) {
        if (i < offset) {
            i++
            continue
        }
        if (i >= offset + limit) {
            break
        }
        // The counter also advances for packages whose applicationInfo is null, so such entries
        // still use up a slot in the window.
        i++

        val pi = pm.getPackageInfo(ri.activityInfo.packageName, 0)
        if (pi.applicationInfo != null) {
            val ai = pi.applicationInfo!!
            // publicSourceDir is the path of the package's base APK. File.length() returns 0 when
            // the file cannot be read.
            val path = ai.publicSourceDir
            Log.d("FEEMAPK", path)
            val file = File(path)
            Log.d("FEEMAPK", path + " ;; size = " + file.length())
            val label = ri.loadLabel(pm).toString()
            val apk = FeemApk(
                uri = Uri.parse("apk://" + label.replace(' ', '-') + "__" + ri.activityInfo.packageName + "__v" + pi.versionName + "__.apk"),
                path!!,
                filesize = file.length(),
                packageName = ri.activityInfo.packageName,
                name = ri.loadLabel(pm).toString(),
                version = pi.versionName,
                icon = ri.loadIcon(pm)
            )
            apks.add(apk)

        }
    }

    return apks
}
