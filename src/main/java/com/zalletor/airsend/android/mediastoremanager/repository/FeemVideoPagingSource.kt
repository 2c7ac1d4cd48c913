package com.zalletor.airsend.android.mediastoremanager.repository

import android.content.Context

import androidx.paging.PagingSource
import androidx.paging.PagingState

import com.zalletor.airsend.android.mediastoremanager.models.FeemVideo
import com.zalletor.airsend.android.mediastoremanager.models.FeemVideosFilter
import com.zalletor.airsend.android.mediastoremanager.utils.getVideos

import kotlinx.coroutines.flow.StateFlow

class FeemVideoPagingSource(
    val context: Context,
    private val videoFilter: StateFlow<FeemVideosFilter>
) :
    PagingSource<Int, FeemVideo>() {
    private val pageLimit = 20

    override fun getRefreshKey(state: PagingState<Int, FeemVideo>): Int? {
        val anchorPosition = state.anchorPosition ?: 0
        return ((anchorPosition - (state.config.initialLoadSize / 2)).coerceAtLeast(0))
    }

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, FeemVideo> {
        return try {
            val key = params.key ?: 0
            // A key below 0 comes from prepending before a page that starts under pageLimit: it
            // loads the shorter first page that ends there (key -15 loads 5 items from 0).
            val offset = key.coerceAtLeast(0)
            // videoFilter.value is sampled on every load, so a later page may use a different
            // filter than earlier pages did.
            val data = getVideos(context, offset, pageLimit + key - offset, videoFilter.value)
            // An empty videos list ends appending. Otherwise next key is offset plus count (40 + 20
            // = 60), the previous key is one page back (20), and itemsBefore is the offset (40).
            LoadResult.Page(
                data = data.videos,
                prevKey = if (offset == 0) null else offset - pageLimit,
                nextKey = if (data.videos.isNotEmpty()) offset + data.videos.size else null,
                itemsBefore = offset
            )
        } catch (e: Exception) {
            e.printStackTrace()
            LoadResult.Error(e)
        }

    }
}
