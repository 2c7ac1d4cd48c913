/*
 * Wraps a single album filter string.
 */
package com.zalletor.airsend.android.mediastoremanager.models

data class FeemApkFilter(val albumFilter: String)
