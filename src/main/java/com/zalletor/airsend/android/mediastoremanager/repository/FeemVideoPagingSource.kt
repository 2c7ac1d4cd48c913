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
            val currentPage = params.key ?: 0
            // videoFilter.value is sampled on every load, so a later page may use a different
            // filter than earlier pages did.
            val data = getVideos(context, currentPage, pageLimit, videoFilter.value)
            // An empty videos list ends appending. Otherwise next key is key plus count (40 + 20 =
            // 60), and itemsBefore is key minus one (39).
            LoadResult.Page(
                data = data.videos,
                prevKey = if (currentPage == 0) null else currentPage - 1,
                nextKey = if (data.videos.isNotEmpty()) currentPage + data.videos.size else null,
                itemsBefore = if (currentPage == 0) 0 else currentPage - 1
            )
        } catch (e: Exception) {
            e.printStackTrace()
            LoadResult.Error(e)
        }

    }
}
