package com.zalletor.airsend.android.folderselect.viewmodels

/**
 * Defaults to loading with no progress: current -1 of total 100.
 */
data class LoadingState(
    val loading: Boolean = true,
    val current: Int = -1,
    val total: Int = 100,
)
