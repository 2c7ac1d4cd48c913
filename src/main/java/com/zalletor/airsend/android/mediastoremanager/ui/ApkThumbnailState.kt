/*
 * Holds an optional ApkThumbnail and a flag for whether it is still loading.
 */
package com.zalletor.airsend.android.mediastoremanager.ui

import com.zalletor.airsend.android.mediastoremanager.models.ApkThumbnail

data class ApkThumbnailState(val thumbnail: ApkThumbnail?, val loading: Boolean)
