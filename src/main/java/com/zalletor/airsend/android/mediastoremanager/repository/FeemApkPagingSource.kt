/*
 * Pages FeemApk items for the Paging library, keyed by item offset. load asks getApks for up to
 * pageLimit items from that offset and works out the neighbouring keys. getRefreshKey picks the
 * offset to reload from after invalidation.
 */
package com.zalletor.airsend.android.mediastoremanager.repository

import android.content.Context

import androidx.paging.PagingSource
import androidx.paging.PagingState

import com.zalletor.airsend.android.mediastoremanager.models.FeemApk
import com.zalletor.airsend.android.mediastoremanager.utils.getApks

class FeemApkPagingSource(val context: Context) :
    PagingSource<Int, FeemApk>() {
    private val pageLimit = 20

    override fun getRefreshKey(state: PagingState<Int, FeemApk>): Int? {
        val anchorPosition = state.anchorPosition ?: 0
        // Centres the reload on the anchor: anchor 50 with initialLoadSize 60 gives key 20, and
        // any anchor below 30 gives 0.
        return ((anchorPosition - (state.config.initialLoadSize / 2)).coerceAtLeast(0))
    }

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, FeemApk> {
        try {
            val key = params.key ?: 0
            // A key below 0 comes from prepending before a page that starts under pageLimit: it
            // loads the shorter first page that ends there (key -15 loads 5 items from 0).
            val offset = key.coerceAtLeast(0)
            // For any non-negative key the offset equals the key, so the count stays 20.
            val data = getApks(context, offset, pageLimit + key - offset)
            return LoadResult.Page(
                data = data,
                prevKey = if (offset == 0) null else offset - pageLimit,
                nextKey = if (data.isNotEmpty()) offset + data.size else null
            )
        } catch (e: Exception) {
            e.printStackTrace()
            // Returning the failure as an error result lets Paging report it as a load error
            // instead of throwing.
            return LoadResult.Error(e)
        }
    }
}
