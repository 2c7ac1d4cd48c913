/*
 * Renders one cell of a paged image grid, choosing the view by the kind of item at index: a
 * placeholder, a date header or an image tile. The checked and selected flags come from reading
 * the two State sets during composition, so the cell recomposes when those sets change.
 */
package com.zalletor.airsend.android.mediastoremanager.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import androidx.paging.compose.LazyPagingItems
import com.zalletor.airsend.android.mediastoremanager.viewmodels.FeemImageUiModel
import com.zalletor.airsend.android.mediastoremanager.viewmodels.MediaStoreViewModel
import java.time.LocalDate

@Composable
fun LazyGridItemScope.FeemImageGridItem(
    index: Int,
    lazyImages: LazyPagingItems<FeemImageUiModel>,
    gridSize: Dp,
    context: Context?,
    viewModel: MediaStoreViewModel,
    includedDates: State<Set<LocalDate>>,
    includedItems: State<Set<Uri>>,
) {
    // Indexing LazyPagingItems can trigger loading more pages and returns null for a placeholder
    // not yet loaded, which is why the null branch is needed.
    when (val model = lazyImages[index]) {
        null -> FeemNullImageView(gridSize, false, context, viewModel)
        is FeemImageUiModel.SeparatorModel -> {
            FeemImageDate(
                context = context,
                localDate = model.date,
                checked = model.date in includedDates.value,
                model = viewModel
            )
        }
        is FeemImageUiModel.FeemImageModel -> {
            FeemImageView(
                image = model.image,
                imageSize = gridSize,
                selected = model.image.uri in includedItems.value,
                context = context,
                model = viewModel
            )
        }
    }
}
