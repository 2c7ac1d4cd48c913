package com.zalletor.airsend.android.folderselect.viewmodels

/**
 * Defaults to loading with no progress: progress -1 of max 100.
 */
data class LoadingState(
    val loading: Boolean = true,
    val progress: Int = -1,
    val max: Int = 100,
)
