package com.zalletor.airsend.android.mediastoremanager.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.Dp
import androidx.paging.compose.LazyPagingItems
import com.zalletor.airsend.android.mediastoremanager.viewmodels.FeemVideoUiModel
import com.zalletor.airsend.android.mediastoremanager.viewmodels.MediaStoreViewModel
import java.time.LocalDate
import kotlin.jvm.internal.Ref

/**
 * Content for one grid cell: picks a view from the paging item at index and marks it using the
 * included dates or items.
 */
internal class VideoGridItemContent(
    private val lazyVideos: LazyPagingItems<FeemVideoUiModel>,
    private val gridSize: Ref.FloatRef,
    private val context: Context,
    private val viewModel: MediaStoreViewModel,
    private val includedDates: State<Set<LocalDate>>,
    private val includedItems: State<Set<Uri>>,
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyGridItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        var dirty = changed
        // Record whether the index changed unless the caller already did
        if ((changed and 0x30) == 0) {
            // 0x20 records the index as changed, 0x10 as unchanged.
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // Skips only when the index is unchanged and the composer permits skipping.
        if ((dirty and 0x91) == 0x90 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1701094951,
                    dirty,
                    -1,
                    "com.zalletor.airsend.android.mediastoremanager.ui.VideoScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (VideoScreen.kt:129)",
                )
            }
            // Reading through the paging items tells paging about the access, so nearby pages may
            // load; placeholders come back null.
            val video = lazyVideos[index]
            if (video == null) {
                composer.startReplaceableGroup(1442028120)
                // gridSize is read here and is not snapshot state, so changing it alone does not
                // recompose the cell.
                FeemNullVideoView(Dp(gridSize.element), false, context, viewModel, composer, 0x30)
                composer.endReplaceableGroup()
            } else {
                composer.startReplaceableGroup(1442378017)
                if (video is FeemVideoUiModel.SeparatorModel) {
                    composer.startReplaceableGroup(1442499692)
                    val dateIncluded = includedDates.value.contains(video.date)
                    FeemVideoDate(context, video.date, dateIncluded, viewModel, composer, 0)
                    composer.endReplaceableGroup()
                } else if (video is FeemVideoUiModel.FeemVideoModel) {
                    composer.startReplaceableGroup(1442802810)
                    val embeddedIncluded = includedItems.value.contains(video.video.uri)
                    FeemVideoView(video.video, Dp(gridSize.element), embeddedIncluded, context,
                            viewModel, composer, 0)
                    composer.endReplaceableGroup()
                } else {
                    // Other subtypes still open and close a group, so the group structure matches
                    // across branches.
                    composer.startReplaceableGroup(1443062280)
                    composer.endReplaceableGroup()
                }
                composer.endReplaceableGroup()
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
