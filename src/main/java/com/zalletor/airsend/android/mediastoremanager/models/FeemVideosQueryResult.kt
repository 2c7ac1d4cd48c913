/*
 * Wraps the list of videos returned by one query.
 */
package com.zalletor.airsend.android.mediastoremanager.models

data class FeemVideosQueryResult (
    val videos: List<FeemVideo>
)
