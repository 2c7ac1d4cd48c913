/*
 * Holds a single album string used to filter audio items.
 */
package com.zalletor.airsend.android.mediastoremanager.models

data class FeemAudioFilter (
    val albumFilter: String,
)
