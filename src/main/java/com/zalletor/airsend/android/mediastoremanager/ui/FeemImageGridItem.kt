package com.zalletor.airsend.android.mediastoremanager.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.paging.compose.LazyPagingItems
import com.zalletor.airsend.android.mediastoremanager.viewmodels.FeemImageUiModel
import com.zalletor.airsend.android.mediastoremanager.viewmodels.MediaStoreViewModel
import java.time.LocalDate
import kotlin.jvm.internal.Ref

@Composable
fun LazyGridItemScope.FeemImageGridItem(
    index: Int,
    lazyImages: LazyPagingItems<FeemImageUiModel>,
    gridSize: Ref.FloatRef,
    context: Context?,
    viewModel: MediaStoreViewModel,
    includedDates: State<Set<LocalDate>>,
    includedItems: State<Set<Uri>>,
) {
    // Indexing LazyPagingItems can trigger loading more pages; null means the item at this
    // position is not loaded yet.
    when (val model = lazyImages[index]) {
        null -> FeemNullImageView(gridSize.element, false, context, viewModel)
        is FeemImageUiModel.SeparatorModel -> {
            // Reading the included sets through State means a change to the selection recomposes
            // this item.
            FeemImageDate(
                context = context,
                date = model.date,
                isIncluded = model.date in includedDates.value,
                viewModel = viewModel
            )
        }
        is FeemImageUiModel.FeemImageModel -> {
            // The current gridSize element is read at each composition.
            FeemImageView(
                image = model.image,
                gridSize = gridSize.element,
                isIncluded = model.image.uri in includedItems.value,
                context = context,
                viewModel = viewModel
            )
        }
    }
}
