package com.zalletor.airsend.android.mediastoremanager.viewmodels

import com.zalletor.airsend.android.mediastoremanager.models.FeemVideo
import java.time.LocalDate

/**
 * One entry of the video grid: a video, or a date header put before the first video of each day.
 */
sealed class FeemVideoUiModel {
    data class FeemVideoModel(val video: FeemVideo) : FeemVideoUiModel()
    data class SeparatorModel(val date: LocalDate) : FeemVideoUiModel()
}
