/*
 * Shows the device's videos as a paged grid of thumbnail tiles, with date header rows, and lets
 * the user select them. VideoScreen collects the view model's paged video flow and its
 * included-items and included-video-dates flows, then hands them, inside the app theme, to
 * VideoGridContent. Each FeemVideoView tile loads its own thumbnail in the background and draws
 * one of three states: a shimmer placeholder, the cropped thumbnail with duration and check mark,
 * or an error tile. Taps on a tile or on a date checkbox go back to the view model, but only when
 * a model is passed.
 */
package com.zalletor.airsend.android.mediastoremanager.ui

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.paging.compose.collectAsLazyPagingItems
import com.zalletor.airsend.android.R
import com.zalletor.airsend.android.mediastoremanager.models.FeemVideo
import com.zalletor.airsend.android.mediastoremanager.viewmodels.MediaStoreViewModel
import com.zalletor.airsend.android.ui.theme.AndroidTheme
import com.google.accompanist.placeholder.PlaceholderHighlight
import com.google.accompanist.placeholder.placeholder
import com.google.accompanist.placeholder.shimmer
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun VideoScreen(viewModel: MediaStoreViewModel, context: Context) {
    // The paging flow becomes LazyPagingItems, which loads further pages as the grid asks for
    // items by index.
    val lazyVideos = viewModel.videosFlow.collectAsLazyPagingItems()
    // The State holders themselves are passed down, not their values, so this function never reads
    // them.
    val includedItems = viewModel.includedItemsFlow.collectAsState()

    val includedDates = viewModel.includedVideoDatesFlow.collectAsState()

    AndroidTheme {
        Surface {
            VideoGridContent(lazyVideos, context, viewModel, includedDates, includedItems)
        }
    }
}

@Composable
fun FeemVideoView(
    video: FeemVideo,
    size: Dp,
    checked: Boolean,
    context: Context?,
    model: MediaStoreViewModel?
) {
    // remember keeps this state across recompositions, so the load result survives redraws. It
    // starts in the loading state with no thumbnail, and again when the slot gets another video.
    val state = remember(video.uri) { mutableStateOf(ThumbnailState(null, true)) }

    // Load the thumbnail off the main thread
    LaunchedEffect(video.uri) {
        // The child coroutine belongs to the effect's scope, so leaving composition cancels the
        // load. Because the effect is keyed on the video, passing a different video to the same
        // slot starts a new load.
        launch(Dispatchers.IO) {
            // The tile learns about the load only through state: once a new ThumbnailState is set,
            // the branches below are recomposed.
            loadFeemVideoThumbnail(context, video, state)
        }
    }

    Column {
        // There are three cases. While loading, the shimmer placeholder shows. When loading is
        // done with a bitmap, the thumbnail shows. When loading is done with no bitmap, the error
        // tile shows.
        if (state.value.loading) {
            Box(
                modifier = Modifier
                    .size(size)
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colors.surface)
                    .padding(4.dp)
                    .placeholder(
                        visible = true,
                        color = Color.Gray,
                        shape = RoundedCornerShape(4.dp),
                        highlight = PlaceholderHighlight.shimmer(
                            highlightColor = Color.White,
                        ),
                    )
            )
        } else if (state.value.thumbnail != null) {
            // Modifier order matters here. The clickable comes first, so the whole tile takes
            // taps. The 8 dp padding comes after the clip, so the background and content sit
            // inside the rounded area.
            Box(
                modifier = Modifier
                    .clickable {
                        // With a null model the tile still draws but a tap does nothing.
                        if (model != null) {
                            model.toggleSelectedItem(video.uri)
                        }
                    }
                    .size(size)
                    .clip(RoundedCornerShape(12.dp))
                    .padding(8.dp)
                    .background(MaterialTheme.colors.surface)) {
                // ContentScale.Crop fills the square tile and trims the long side of non-square
                // frames.
                Image(
                    state.value.thumbnail!!.asImageBitmap(),
                    contentDescription = video.name,
                    modifier = Modifier
                        .size(size)
                        .clip(RoundedCornerShape(12.dp))
                        .padding(2.dp),
                    contentScale = ContentScale.Crop
                )

                // The gradient is transparent down to 50 px from the top and then darkens toward
                // black at the bottom, so the white duration text stays readable on bright frames.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                listOf(Color.Transparent, Color.Black),
                                startY = 50f
                            )
                        )
                )

                // BottomStart alignment with 12 dp padding puts the duration and check mark in the
                // lower-left corner, above the darkest part of the gradient.
                Box(modifier = Modifier
                    .fillMaxSize()
                    .padding(12.dp), contentAlignment = Alignment.BottomStart) {
                    Row {
                        Text(video.durationToString(), style = TextStyle(color = Color.White, fontSize = 16.sp))

                        if (checked) {
                            // The weighted spacer takes up the row's leftover width and pushes the
                            // check icon to the far end. When the tile is unchecked, no spacer is
                            // added and the duration stands alone.
                            Spacer(Modifier.weight(1f))
                            Image(
                                painter = painterResource(id = R.drawable.ic_baseline_check_24),
                                contentDescription = ""
                            )
                        }
                    }
                }
            }
        } else {
            // This branch is reached when loading finished but no thumbnail was produced.
            Box(
                modifier = Modifier
                    .size(size)
                    .background(MaterialTheme.colors.error)
            ) {
                Image(
                    painter = painterResource(R.drawable.ic_baseline_video_library_24),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(2.dp)
                )
            }
        }
    }
}

@Composable
fun FeemNullVideoView(
    size: Dp,
    checked: Boolean,
    context: Context?,
    model: MediaStoreViewModel?
) {
    Column {
        // This draws the same error tile as the failed-load branch of FeemVideoView, but without
        // starting any load.
        Box(
            modifier = Modifier
                .size(size)
                .background(MaterialTheme.colors.error)
        ) {
            Image(
                painter = painterResource(R.drawable.ic_baseline_video_library_24),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(2.dp)
            )
        }
    }
}

@Composable
fun FeemVideoDate(context: Context?, localDate: LocalDate, checked: Boolean, model: MediaStoreViewModel?) {
    Box(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colors.background)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // LocalDate.toString gives the ISO year-month-day form.
            Text(localDate.toString(),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp)
                    .weight(1f),
                color = MaterialTheme.colors.onBackground,
                style = MaterialTheme.typography.h5)

            // The checkbox is controlled: its tick follows the checked argument, and the new value
            // from onCheckedChange is ignored. It only changes when the caller recomposes with an
            // updated checked after the model toggles the date.
            Checkbox(checked = checked, onCheckedChange =  {
                if (model != null) {
                    model.toggleSelectedVideoDates(context, localDate)
                }
            }, modifier = Modifier.size(36.dp))
        }
    }
}
