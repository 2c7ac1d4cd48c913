/*
 * Tells which field of an ApkThumbnail holds the image.
 */
package com.zalletor.airsend.android.mediastoremanager.models

enum class ApkThumbnailType {
    BITMAP,
    DRAWABLE_RESOURCE
}
