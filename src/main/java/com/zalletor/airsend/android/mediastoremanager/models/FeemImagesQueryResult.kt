/*
 * Wraps the list of images returned by one query.
 */
package com.zalletor.airsend.android.mediastoremanager.models

data class FeemImagesQueryResult (
    val images: List<FeemImage>
)
