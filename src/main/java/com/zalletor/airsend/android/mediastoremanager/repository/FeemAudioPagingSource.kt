/*
 * Pages FeemAudio items from getAudios, using item offsets as keys in steps of pageLimit.
 * getRefreshKey and load share the same offset keys, so a refresh restarts half an initial load
 * before the anchor.
 */
package com.zalletor.airsend.android.mediastoremanager.repository

import android.content.Context

import androidx.paging.PagingSource
import androidx.paging.PagingState

import com.zalletor.airsend.android.mediastoremanager.models.FeemAudio
import com.zalletor.airsend.android.mediastoremanager.utils.getAudios

class FeemAudioPagingSource(val context: Context) :
    PagingSource<Int, FeemAudio>() {
    private val pageLimit = 20

    override fun getRefreshKey(state: PagingState<Int, FeemAudio>): Int? {
        val anchorPosition = state.anchorPosition ?: 0
        // Anchor 10 with initialLoadSize 60 gives -20, which is clamped to 0.
        return ((anchorPosition - (state.config.initialLoadSize / 2)).coerceAtLeast(0))
    }

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, FeemAudio> {
        return try {
            val key = params.key ?: 0
            // A key below 0 comes from prepending before a page that starts under pageLimit: it
            // loads the shorter first page that ends there (key -15 loads 5 items from 0).
            val offset = key.coerceAtLeast(0)
            // Key 40 loads items from 40. A final short page of 7 gives nextKey 47, and an empty
            // result there ends appending with a null key.
            val data = getAudios(context, offset, pageLimit + key - offset)
            LoadResult.Page(
                data = data,
                prevKey = if (offset == 0) null else offset - pageLimit,
                nextKey = if (data.isNotEmpty()) offset + data.size else null
            )
        } catch (e: Exception) {
            e.printStackTrace()
            // Exceptions come back as an error result and are not thrown out of load.
            LoadResult.Error(e)
        }

    }
}
