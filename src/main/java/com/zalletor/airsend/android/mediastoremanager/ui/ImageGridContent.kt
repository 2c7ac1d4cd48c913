/*
 * Shows a paged list of image items as a lazy vertical grid that fills the screen. Cell width
 * comes from the shorter screen side. Each item's span depends on its own type and on the next
 * item's type, so separators fill a whole row and the image before a separator stretches to end
 * its row. Each cell is drawn by FeemImageGridItem, which gets the view model and the shared date
 * and item selection state.
 */
package com.zalletor.airsend.android.mediastoremanager.ui

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.paging.compose.LazyPagingItems
import com.zalletor.airsend.android.mediastoremanager.viewmodels.FeemImageUiModel
import com.zalletor.airsend.android.mediastoremanager.viewmodels.MediaStoreViewModel
import java.time.LocalDate
import kotlin.math.min

class ImageGridContent(
    val lazyImages: LazyPagingItems<FeemImageUiModel>,
    val context: Context,
    val viewModel: MediaStoreViewModel,
    val includedDates: State<Set<LocalDate>>,
    val includedItems: State<Set<Uri>>,
    ) {
    @Composable
    fun Content() {
        val configuration = LocalConfiguration.current
        val floatSpacingDp = 10
        val paddingDp = 8
        // Example: a 360x800dp screen gives 360dp here, so width is 350dp and a third of it is
        // about 116.7dp, which is then capped to 100dp.
        val baseScreenDim = min(configuration.screenHeightDp, configuration.screenWidthDp).dp
        val width = baseScreenDim - floatSpacingDp.dp
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.fillMaxSize()
        ) {

            // With weight(1f, false) the box may take up to the remaining height but need not fill
            // it.
            Box(
                modifier = Modifier
                    .background(MaterialTheme.colors.background)
                    .weight(1f, false)
                    .fillMaxWidth()
                    .padding(paddingDp.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Cells are a third of the shorter screen side, capped at 100dp
                var minWidth = (width)/3F
                if(minWidth > 100.dp) { minWidth = 100.dp }
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minWidth)
                ) {
                    items(
                        count = lazyImages.itemCount,
                        span = { index ->
                            val vItem = lazyImages[index]
                            if (vItem == null) {
                                Log.d("FEEM", "vItem span was null ${index}")
                                // A null entry is a page not yet loaded, so it keeps a single
                                // cell.
                                GridItemSpan(1)
                            } else if (vItem is FeemImageUiModel.SeparatorModel) {
                                // maxCurrentLineSpan is whatever is left in the current row, which
                                // is the full width because the item before always ends its row.
                                GridItemSpan(maxCurrentLineSpan)
                            } else if (index < lazyImages.itemCount - 1 && lazyImages[index + 1] is FeemImageUiModel.SeparatorModel) {
                                // Example: with three columns, an image in the second slot gets
                                // span 2, so the separator after it starts on a fresh row.
                                GridItemSpan(maxCurrentLineSpan)
                            } else {
                                GridItemSpan(1)
                            }
                        }
                    ) { index ->
                        FeemImageGridItem(index, lazyImages, minWidth, context, viewModel, includedDates, includedItems)
                    }
                }

            }
        }
    }
}
