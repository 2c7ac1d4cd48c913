package com.zalletor.airsend.android.filebrowser.viewmodels

/**
 * Starts in the loading state, with progress at -1 and total at 100.
 */
data class LoadingState(
    val loading: Boolean = true,
    val progress: Int = -1,
    val total: Int = 100
)
