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
            val key = params.key ?: 0
            // A key below 0 comes from prepending before a page that starts under pageLimit: it
            // loads the shorter first page that ends there (key -15 loads 5 items from 0).
            val offset = key.coerceAtLeast(0)
            // The filter value is read on each load, so every page uses whatever filter is current
            // at that moment.
            val data = getImages(context, offset, pageLimit + key - offset, imageFilter.value)
            // Next key adds the returned image count (20 + 20 = 40), the previous key is one page
            // back (0 for offset 20), and itemsBefore is the offset.
            LoadResult.Page(
                data = data.images,
                prevKey = if (offset == 0) null else offset - pageLimit,
                nextKey = if (data.images.isNotEmpty()) offset + data.images.size else null,
                itemsBefore = offset
            )
        } catch (e: Exception) {
            e.printStackTrace()
            LoadResult.Error(e)
        }

    }
}
