/*
 * Pairs an optional thumbnail bitmap with a loading flag.
 */
package com.zalletor.airsend.android.mediastoremanager.ui

import android.graphics.Bitmap

data class ThumbnailState(val thumbnail:Bitmap?,val loading:Boolean)
