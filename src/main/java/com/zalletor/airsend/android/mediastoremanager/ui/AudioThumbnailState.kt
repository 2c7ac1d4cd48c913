/*
 * Pairs an optional audio Bitmap thumbnail with a loading flag.
 */
package com.zalletor.airsend.android.mediastoremanager.ui

import android.graphics.Bitmap

data class AudioThumbnailState(val thumbnail: Bitmap?, val loading: Boolean)
