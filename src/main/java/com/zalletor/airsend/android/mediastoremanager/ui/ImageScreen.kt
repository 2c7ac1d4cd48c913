/*
 * Compose screens for a paged image picker driven by MediaStoreViewModel. ImageScreen collects the
 * paged images and the included-item and included-date states, then hands them to ImageGridContent
 * for layout. FeemImageView loads one thumbnail on the IO dispatcher into remembered state and
 * picks one of three looks: a shimmer placeholder while loading, the bitmap with a selection
 * overlay, or an error tile. Taps on a tile or a date checkbox go back to the view model, and the
 * new selection returns through these collected states. The preview functions pass null context
 * and model, so their callbacks do nothing.
 */
package com.zalletor.airsend.android.mediastoremanager.ui

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Checkbox
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.paging.compose.collectAsLazyPagingItems
import com.zalletor.airsend.android.R
import com.zalletor.airsend.android.mediastoremanager.models.FeemImage
import com.zalletor.airsend.android.mediastoremanager.viewmodels.MediaStoreViewModel
import com.zalletor.airsend.android.ui.theme.AndroidTheme
import com.google.accompanist.placeholder.PlaceholderHighlight
import com.google.accompanist.placeholder.placeholder
import com.google.accompanist.placeholder.shimmer
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun ImageScreen(viewModel: MediaStoreViewModel, context: Context) {
    // Paged items load pages on demand as the grid asks for indices, instead of reading the whole
    // image list at once.
    val lazyImages = viewModel.imagesFlow.collectAsLazyPagingItems()
    // collectAsState recomposes the screen whenever the view model emits a new set of included
    // items, which is how selection changes reach the tiles.
    val includedItems = viewModel.includedItemsFlow.collectAsState()
    val includedDates = viewModel.includedImageDatesFlow.collectAsState()

    AndroidTheme {
        Surface {
            // The ImageGridContent instance is built anew on every recomposition of this scope, so
            // it keeps no state of its own between frames.
            ImageGridContent(lazyImages, context, viewModel, includedDates, includedItems).Content()
        }
    }
}

@Composable
fun FeemImageDate(
    context: Context?,
    localDate: LocalDate,
    checked: Boolean,
    model: MediaStoreViewModel?
) {
    // Date header row: the weighted text takes all width left over after the fixed 36dp checkbox.
    Box(modifier = Modifier
        .fillMaxWidth()
        .background(MaterialTheme.colors.background)) {
        Row (verticalAlignment = Alignment.CenterVertically) {
            Text(modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp)
                .weight(1F), text = localDate.toString(), style = MaterialTheme.typography.h5, color = MaterialTheme.colors.onBackground)
            // The checkbox holds no state of its own. It changes only when the caller passes a new
            // checked value after toggleSelectedImageDates updates the view model.
            Checkbox(checked = checked,
                modifier = Modifier.size(36.dp),
                onCheckedChange = {
                if (model != null) {
                    model.toggleSelectedImageDates(context, localDate)
                }
            })
        }
    }
}

@Preview
@Composable
fun FeemImageDatePreview() {
    FeemImageDate(null, LocalDate.of(2022, 1, 2), true, null)
}

/**
 * All parameters are ignored. It always draws a gray placeholder block over the text "a".
 */
@Composable
fun FeemImageViewTest(
    image: FeemImage?,
    imageSize: Dp,
    selected: Boolean,
    context: Context?,
    model: MediaStoreViewModel?
) {
    Text(
        text = "a",
        modifier = Modifier
            .padding(4.dp)
            .placeholder(
                visible = true,
                color = Color.Gray,
                shape = RoundedCornerShape(4.dp)
            )
    )
}

@Preview
@Composable
fun FeemImageViewTestPreview() {
    // Same placeholder as above, with a white shimmer sweep added.
    Text(
        text = "abcdef",
        modifier = Modifier
            .padding(4.dp)
            .placeholder(
                visible = true,
                color = Color.Gray,
                shape = RoundedCornerShape(4.dp),
                highlight = PlaceholderHighlight.shimmer(
                    highlightColor = Color.White,
                )
            )
    )
}

@Composable
fun FeemImageView(
    image: FeemImage,
    imageSize: Dp,
    selected: Boolean,
    context: Context?,
    model: MediaStoreViewModel?
) {
    // remember keeps the result across recompositions. Otherwise every redraw would recreate the
    // state and start another load. Keyed on the image, so a slot given another image starts over.
    val state = remember(image.uri) { mutableStateOf(ThumbnailState(null, true)) }

    // Keyed on the image, so the load runs once per entry into composition or new image, and is
    // cancelled when the item leaves it.
    LaunchedEffect(image.uri) {
        // Decoding a thumbnail can block, so it runs on IO. As a child of the LaunchedEffect
        // scope, it is cancelled when that effect is.
        launch(Dispatchers.IO) {
            loadFeemImageThumbnail(context, image, state)
        }
    }

    Column {
        // While loading is true, the tile is the placeholder. Once loading is false, a non-null
        // thumbnail shows the image, and a null one falls through to the error tile.
        if (state.value.loading) {
            // no need to have any content, it's the loading screen pattern
            Box(
                modifier = Modifier
                    .size(imageSize)
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colors.surface)
                    .padding(4.dp)
                    .placeholder(
                        visible = true,
                        color = Color.Gray,
                        shape = RoundedCornerShape(4.dp),
                        highlight = PlaceholderHighlight.shimmer(
                            highlightColor = Color.White,
                        )
                    )
            )
        } else if (state.value.thumbnail != null) {
            // state.value is a property read through MutableState, so the null check above does
            // not smart-cast it, and the value is asserted here.
            val thumbnail = state.value.thumbnail!!
            // Padding comes before background, so the surface color fills only the area inside the
            // 8dp inset. The click area covers the full imageSize.
            Box(
                modifier = Modifier
                    .clickable {
                        // Selection is keyed by uri. The selected flag only changes after the
                        // caller passes the updated value back.
                        model?.toggleSelectedItem(image.uri)
                    }
                    .size(imageSize)
                    .clip(RoundedCornerShape(12.dp))
                    .padding(8.dp)
                    .background(MaterialTheme.colors.surface)

            ) {
                Image(
                    bitmap = thumbnail.asImageBitmap(),
                    contentDescription = image.name,
                    modifier = Modifier
                        .size(imageSize)
                        .clip(RoundedCornerShape(12.dp))
                        .padding(2.dp),
                    contentScale = ContentScale.Crop
                )

                // The dark gradient and the check icon are drawn on top of the thumbnail only for
                // selected tiles.
                if (selected) {
                    // verticalGradient works in pixels. Above y = 50 the tile stays transparent,
                    // then it darkens toward black at the bottom edge.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(
                                Brush.verticalGradient(
                                    colors = listOf(Color.Transparent, Color.Black),
                                    startY = 50f
                                )
                            )
                    )

                    // The 12dp padding with BottomEnd alignment puts the check icon in the
                    // lower-right corner of the tile.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(12.dp),
                        contentAlignment = Alignment.BottomEnd
                    ) {
                        Image(
                            painter = painterResource(id = R.drawable.ic_baseline_check_24),
                            contentDescription = ""
                        )
                    }
                }
            }
        } else {
            // Loading finished without a bitmap, so an error-colored square of the same size keeps
            // the grid aligned.
            Box(modifier = Modifier
                .size(imageSize)
                .background(MaterialTheme.colors.error)) {
                Image(
                    painter = painterResource(id = R.drawable.ic_baseline_image_24),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(2.dp)
                )
            }
        }
    }
}


/**
 * Draws the same error tile as the failed branch above, ignoring selected, context and model.
 */
@Composable
fun FeemNullImageView(
    imageSize: Dp,
    selected: Boolean,
    context: Context?,
    model: MediaStoreViewModel?
) {
    Column {
        Box(modifier = Modifier
            .size(imageSize)
            .background(MaterialTheme.colors.error)) {
            Image(
                painter = painterResource(id = R.drawable.ic_baseline_image_24),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(2.dp)
            )
        }
    }
}



@Preview
@Composable
fun FeemImageViewPreview() {
    // Renders the error tile at 120dp with nulls for context and model.
    FeemNullImageView(120.dp, true, null, null)
}
