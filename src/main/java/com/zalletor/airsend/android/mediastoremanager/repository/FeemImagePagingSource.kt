package com.zalletor.airsend.android.mediastoremanager.repository

import android.content.Context

import androidx.paging.PagingSource
import androidx.paging.PagingState

import com.zalletor.airsend.android.mediastoremanager.models.FeemImage
import com.zalletor.airsend.android.mediastoremanager.models.FeemImagesFilter
import com.zalletor.airsend.android.mediastoremanager.utils.getImages

import kotlinx.coroutines.flow.StateFlow

class FeemImagePagingSource(val context: Context, private val imageFilter: StateFlow<FeemImagesFilter>) :
    PagingSource<Int, FeemImage>() {
    private val pageLimit = 20

    override fun getRefreshKey(state: PagingState<Int, FeemImage>): Int? {
        val anchorPosition = state.anchorPosition ?: 0
        return ((anchorPosition - (state.config.initialLoadSize / 2)).coerceAtLeast(0))
    }

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, FeemImage> {
        return try {
            val currentPage = params.key ?: 0
            // The filter value is read on each load, so every page uses whatever filter is current
            // at that moment.
            val data = getImages(context, currentPage, pageLimit, imageFilter.value)
            // Next key adds the returned image count (20 + 20 = 40). itemsBefore is 0 at key 0,
            // otherwise key minus one, e.g. 19 for key 20.
            LoadResult.Page(
                data = data.images,
                prevKey = if (currentPage == 0) null else currentPage - 1,
                nextKey = if (data.images.isNotEmpty()) currentPage + data.images.size else null,
                itemsBefore = if (currentPage == 0) 0 else currentPage - 1
            )
        } catch (e: Exception) {
            e.printStackTrace()
            LoadResult.Error(e)
        }

    }
}
