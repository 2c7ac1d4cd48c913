/*
 * Shows a paged list of video entries and separators as a vertical grid whose cell width comes
 * from the screen size. The span callback looks at each item and the one after it so that
 * separators start a fresh full line. VideoGridItemContent draws each cell and is passed the same
 * paging source, view model and selection sets.
 */
package com.zalletor.airsend.android.mediastoremanager.ui

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.paging.compose.LazyPagingItems
import com.zalletor.airsend.android.mediastoremanager.viewmodels.FeemVideoUiModel
import com.zalletor.airsend.android.mediastoremanager.viewmodels.MediaStoreViewModel
import java.time.LocalDate

@Composable
fun VideoGridContent(
    videos: LazyPagingItems<FeemVideoUiModel>,
    context: Context,
    model: MediaStoreViewModel,
    includedDates: State<Set<LocalDate>>,
    includedItems: State<Set<Uri>>
) {
    val configuration = LocalConfiguration.current
    val screenHeight = configuration.screenHeightDp.dp
    val screenWidth = configuration.screenWidthDp.dp
    val maxSize = 100.dp

    // Three cells across the shorter screen side, capped at maxSize
    val availableWidth = min(screenHeight, screenWidth) - 10.dp
    // For example, a 360 by 640 dp screen gives (360 - 10) / 3 ≈ 116.7 dp, which is capped to 100
    // dp.
    val cellSize = (availableWidth / 3f).let { cellSize ->
        if (cellSize > maxSize) maxSize else cellSize
    }


    Column(
        modifier = Modifier
            .fillMaxSize()
    ) {
        Box(
            modifier = Modifier
                .background(MaterialTheme.colors.background)
                .weight(1f)
                .fillMaxWidth()
                .padding(8.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Adaptive fits as many columns of at least cellSize as the padded width allows, so
            // cells may be wider than cellSize.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(cellSize),
                content = {
                    items(
                        count = videos.itemCount,
                        // Separators take a full line; the item before a separator fills the rest of its line
                        span = { index ->
                            val vItem = videos[index]
                            if (vItem == null) {
                                Log.d("FEEM", "vItem span was null $index")
                            }
                            GridItemSpan(
                                if (vItem is FeemVideoUiModel.SeparatorModel) {
                                    // With three columns, [Sep, A, B, Sep] gives the first Sep 3
                                    // cells, A 1 cell, and B the 2 remaining cells so the second
                                    // Sep starts a new line.
                                    maxCurrentLineSpan
                                } else if (index < videos.itemCount - 1) {
                                    if (videos[index + 1] is FeemVideoUiModel.SeparatorModel) {
                                        maxCurrentLineSpan
                                    } else {
                                        1
                                    }
                                } else {
                                    // The last item has no next item to check, so it always takes
                                    // one cell.
                                    1
                                }
                            )
                        },
                        itemContent = { index -> VideoGridItemContent(index, videos, cellSize, context, model, includedDates, includedItems) }
                    )
                }
            )
        }
    }
}
