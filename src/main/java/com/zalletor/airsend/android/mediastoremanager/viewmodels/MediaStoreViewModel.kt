/*
 * Exposes paged MediaStore lists of images, videos, audio and APKs, with date separator rows
 * inside the image and video lists. It also holds the user's selection as one set of URIs plus
 * sets of chosen image and video dates. Toggling a date queries that day's images or videos and
 * adds or removes all of their URIs in the same shared URI set, so date picks and single-item
 * picks both feed one selection. sendAllSelectedItems turns that set into strings, returns them in
 * a result intent and finishes the calling activity.
 */
package com.zalletor.airsend.android.mediastoremanager.viewmodels

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.insertSeparators
import androidx.paging.map
import com.zalletor.airsend.android.mediastoremanager.models.FeemApk
import com.zalletor.airsend.android.mediastoremanager.models.FeemAudio
import com.zalletor.airsend.android.mediastoremanager.models.FeemImagesFilter
import com.zalletor.airsend.android.mediastoremanager.models.FeemVideosFilter
import com.zalletor.airsend.android.mediastoremanager.repository.FeemApkPagingSource
import com.zalletor.airsend.android.mediastoremanager.repository.FeemAudioPagingSource
import com.zalletor.airsend.android.mediastoremanager.repository.FeemImagePagingSource
import com.zalletor.airsend.android.mediastoremanager.repository.FeemVideoPagingSource
import com.zalletor.airsend.android.mediastoremanager.utils.getImages
import com.zalletor.airsend.android.mediastoremanager.utils.getVideos
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

class MediaStoreViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Starts with an empty album and no dates; the flow itself is given to every
     * FeemImagePagingSource the pager creates.
     */
    private val imagesFilter = MutableStateFlow(
        FeemImagesFilter(
            albumFilter = "",
            dateFilter = listOf(),
        )
    )

    private val videosFilter = MutableStateFlow(
        FeemVideosFilter(
            albumFilter = "",
            dateFilter = listOf(),
        )
    )

    /**
     * Each image is wrapped as FeemImageModel, then a SeparatorModel goes before the first item
     * and wherever the date changes. Example: dates A, A, B give separator A, item, item,
     * separator B, item, with nothing after the last item.
     */
    val imagesFlow: Flow<PagingData<FeemImageUiModel>> = Pager(
        config = PagingConfig(pageSize = 20),
        pagingSourceFactory = { FeemImagePagingSource(application, imagesFilter) }
    ).flow
        .map { pagingData ->
            pagingData
                .map { FeemImageUiModel.FeemImageModel(it) }
                .insertSeparators { before: FeemImageUiModel.FeemImageModel?, after: FeemImageUiModel.FeemImageModel? ->
                    if (before == null && after != null) {
                        // header
                        FeemImageUiModel.SeparatorModel(after.image.date)
                    } else if (after == null || before == null || after.image.date == before.image.date) {
                        // footer or both are from same date
                        null
                    } else {
                        // Neighbours differ in date, so the separator takes the later item's date
                        // and heads the group that follows it.
                        FeemImageUiModel.SeparatorModel(after.image.date)
                    }
                }
        }

    val imagesCountFlow = MutableStateFlow(0)
    val videosCountFlow = MutableStateFlow(0)

    /**
     * Same separator scheme as the image list, keyed on each video's date.
     */
    val videosFlow: Flow<PagingData<FeemVideoUiModel>> = Pager(
        config = PagingConfig(pageSize = 20),
        pagingSourceFactory = {
            FeemVideoPagingSource(application, videosFilter)
        }
    ).flow
        .map { pagingData ->
            pagingData
                .map { FeemVideoUiModel.FeemVideoModel(it) }
                .insertSeparators { before: FeemVideoUiModel.FeemVideoModel?, after: FeemVideoUiModel.FeemVideoModel? ->
                    if (before == null && after != null) {
                        // header
                        FeemVideoUiModel.SeparatorModel(after.video.date)
                    } else if (after == null || before == null || after.video.date == before.video.date) {
                        // footer or both are from same date
                        null
                    } else {
                        FeemVideoUiModel.SeparatorModel(after.video.date)
                    }
                }
        }

    /**
     * Audio and APK lists are paged as plain models, with no filter and no separators.
     */
    val audiosFlow: Flow<PagingData<FeemAudio>> = Pager(
        config = PagingConfig(pageSize = 20),
        pagingSourceFactory = { FeemAudioPagingSource(application) }
    ).flow

    val apksFlow: Flow<PagingData<FeemApk>> = Pager(
        config = PagingConfig(pageSize = 20),
        pagingSourceFactory = { FeemApkPagingSource(application) }
    ).flow

    /**
     * Only this URI set is sent by sendAllSelectedItems; the two date sets just record which date
     * headers are toggled on.
     */
    val includedItemsFlow = MutableStateFlow<Set<Uri>>(emptySet())
    val includedImageDatesFlow = MutableStateFlow<Set<LocalDate>>(emptySet())
    val includedVideoDatesFlow = MutableStateFlow<Set<LocalDate>>(emptySet())

    /**
     * A new set is built and assigned instead of changing the current one in place, because
     * StateFlow emits only when the assigned value differs from the old one.
     */
    fun toggleSelectedItem(uri: Uri) {
        val exists = includedItemsFlow.value.contains(uri)

        val newSet = includedItemsFlow.value.toMutableSet()
        if (exists) {
            newSet.remove(uri)
        } else {
            newSet.add(uri)
        }
        includedItemsFlow.value = newSet
    }

    /**
     * Loads every image on the given date from offset 0 with a large limit. A null context yields
     * an empty URI list, so only the date set changes.
     */
    fun toggleSelectedImageDates(context: Context?, date: LocalDate) {
        val exists = includedImageDatesFlow.value.contains(date)
        val imageUris = context?.let { getImages(
            it,
            offset = 0,
            limit = 1000000,
            filter = FeemImagesFilter(
                albumFilter = "",
                dateFilter = listOf(date)
            )
        ) }?.images?.map { it.uri } ?: listOf<Uri>()

        val newSet = includedImageDatesFlow.value.toMutableSet()
        val newSetImages = includedItemsFlow.value.toMutableSet()
        // The toggle direction follows the date set alone. Clearing a date removes all of that
        // day's URIs, including ones picked one by one before the date was chosen.
        if (exists) {
            newSet.remove(date)
            newSetImages.removeAll(imageUris.toSet())
        } else {
            newSet.add(date)
            newSetImages.addAll(imageUris.toSet())
        }
        // These are two separate writes, so a collector can briefly see the new date set alongside
        // the old URI set.
        includedImageDatesFlow.value = newSet
        includedItemsFlow.value = newSetImages
    }

    /**
     * Mirrors toggleSelectedImageDates, using getVideos and the video date set.
     */
    fun toggleSelectedVideoDates(context: Context?, date: LocalDate) {
        val exists = includedVideoDatesFlow.value.contains(date)
        val videoUris = context?.let { getVideos(
            it,
            offset = 0,
            limit = 1000000,
            filter = FeemVideosFilter(
                albumFilter = "",
                dateFilter = listOf(date)
            )
        ) }?.videos?.map { it.uri } ?: listOf<Uri>()

        val newSet = includedVideoDatesFlow.value.toMutableSet()
        val newSetVideos = includedItemsFlow.value.toMutableSet()
        if (exists) {
            newSet.remove(date)
            newSetVideos.removeAll(videoUris.toSet())
        } else {
            newSet.add(date)
            newSetVideos.addAll(videoUris.toSet())
        }
        includedVideoDatesFlow.value = newSet
        includedItemsFlow.value = newSetVideos
    }

    /**
     * Empties all three sets, so both item and date highlights reset together.
     */
    fun cancelAllSelectedItems() {
        includedItemsFlow.value = setOf()
        includedImageDatesFlow.value = setOf()
        includedVideoDatesFlow.value = setOf()
    }

    fun sendAllSelectedItems(activity: Activity, destination: String) {
        val intent = Intent()
        val uris = includedItemsFlow.value.map { includedUri ->
            var uri = includedUri
            try {
                // Taking a persistable grant throws when the URI carries no persistable grant; the
                // exception is swallowed and the URI is still sent.
                activity.contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            } catch (ignored: Exception) {
            }
            // From Android 10 on, with media location permission, content URIs are wrapped by
            // setRequireOriginal so that readers get the original file, location metadata
            // included, instead of a redacted copy.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.ACCESS_MEDIA_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                if (ContentResolver.SCHEME_CONTENT == uri.scheme) {
                    uri = MediaStore.setRequireOriginal(uri)
                }
            }

            uri.toString()
        }

        // The count extra always equals the length of the uris string array.
        intent.putExtra("count", uris.size)
        intent.putExtra("uris", uris.toTypedArray())
        intent.putExtra("destination", destination)

        // The result is set before finish so that the caller receives RESULT_OK with these extras;
        // the selection sets are left as they are.
        activity.setResult(Activity.RESULT_OK, intent)
        activity.finish()
    }

}
