package com.zalletor.airsend.android.mediastoremanager.viewmodels

import com.zalletor.airsend.android.mediastoremanager.models.FeemImage
import java.time.LocalDate

/**
 * One entry of the image grid: an image, or a date header put before the first image of each day.
 */
sealed class FeemImageUiModel {
    data class FeemImageModel(val image: FeemImage) : FeemImageUiModel()
    data class SeparatorModel(val date: LocalDate) : FeemImageUiModel()
}
