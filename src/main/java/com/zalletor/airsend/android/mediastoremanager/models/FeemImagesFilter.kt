/*
 * Pairs an album string with a list of dates for filtering images.
 */
package com.zalletor.airsend.android.mediastoremanager.models

import java.time.LocalDate

data class FeemImagesFilter (
    val albumFilter: String,
    val dateFilter: List<LocalDate>,
)
