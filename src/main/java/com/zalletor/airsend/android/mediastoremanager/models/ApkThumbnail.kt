/*
 * Pairs a thumbnail kind with either a bitmap or a drawable resource id.
 */
package com.zalletor.airsend.android.mediastoremanager.models

import android.graphics.Bitmap

data class ApkThumbnail(
    val type: ApkThumbnailType,
    val bitmap: Bitmap?,
    val drawableResource: Int,
)
