/*
 * Pairs an album string with a list of dates for filtering videos.
 */
package com.zalletor.airsend.android.mediastoremanager.models

import java.time.LocalDate

data class FeemVideosFilter (
    val albumFilter: String,
    val dateFilter: List<LocalDate>,
)
