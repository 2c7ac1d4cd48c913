/*
 * Shows the view model's paged audio list as a lazy grid of rows, each with a square thumbnail
 * beside the audio's name and artist. AudioScreen collects the paging flow and the selected-URI
 * set, then picks per position between a full row and a placeholder row for positions with no
 * item. Each full row loads its own thumbnail on the IO dispatcher into remembered state, showing
 * a shimmer until the load ends and then cover art or a music icon. Tapping a row passes its URI
 * to the view model, and a check mark is drawn whenever that URI is in the collected selection
 * set.
 */
package com.zalletor.airsend.android.mediastoremanager.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.paging.compose.collectAsLazyPagingItems
import com.zalletor.airsend.android.R
import com.zalletor.airsend.android.mediastoremanager.models.FeemAudio
import com.zalletor.airsend.android.mediastoremanager.viewmodels.MediaStoreViewModel
import com.zalletor.airsend.android.ui.theme.AndroidTheme
import com.google.accompanist.placeholder.PlaceholderHighlight
import com.google.accompanist.placeholder.placeholder
import com.google.accompanist.placeholder.shimmer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun AudioScreen(viewModel: MediaStoreViewModel, context: Context) {
    // Reading an item by index later in the grid also tells the paging library which positions are
    // in view, so further pages load as the user scrolls.
    val lazyAudios = viewModel.audiosFlow.collectAsLazyPagingItems()
    // Collected as state so any change to the selected set recomposes the visible rows and moves
    // their check marks.
    val includedItems by viewModel.includedItemsFlow.collectAsState()


    AndroidTheme {
        Surface {
            // Configuration values are in dp and change on rotation, so the column count is worked
            // out again for the new size.
            val configuration = LocalConfiguration.current
            val screenHeight = configuration.screenHeightDp.dp
            val screenWidth = configuration.screenWidthDp.dp

            // One column per 300dp of the shorter screen side
            val size = minOf(screenHeight, screenWidth) - 10.dp
            // The division truncates; a 411x891dp phone gives (411 - 10) / 300 = 1.33, so 1
            // column, and an 800x1280dp tablet gives 790 / 300 = 2.63, so 2 columns.
            val numberOfColumns = (size.value / 300).toInt()

            // A short side under 310dp truncates to 0 columns, which GridCells.Fixed cannot take,
            // so the count is raised to 1; for example 280dp gives 270 / 300 = 0.9, then 1.
            val columns =
                if (numberOfColumns < 1) {
                    1
                } else {
                    numberOfColumns
                }

            val columnSize = size / columns

            Column(Modifier.fillMaxSize()) {
                LazyVerticalGrid(columns = GridCells.Fixed(columns)) {
                    // A position whose page is not loaded yet returns null from lazyAudios, so the
                    // item count can cover more rows than there are loaded audios.
                    items(lazyAudios.itemCount) { index ->
                        val audio = lazyAudios[index]
                        if (audio == null) {
                            // Null positions still get a row of the same height, so the grid keeps
                            // its layout until the real item arrives.
                            FeemNullAudioView(
                                selected = false,
                                context = context,
                                model = viewModel
                            )
                        } else {
                            FeemAudioView(
                                audio = audio,
                                selected = includedItems.contains(audio.uri),
                                context = context,
                                model = viewModel
                            )
                        }

                    }
                }
            }
        }
    }
}

/**
 * Draws one audio row, with state moving from loading to a finished load with or without a bitmap;
 * context and model are nullable, and without them the row skips the thumbnail load and taps do
 * nothing.
 */
@Composable
fun FeemAudioView(
    audio: FeemAudio,
    selected: Boolean,
    context: Context?,
    model: MediaStoreViewModel?
) {
    // This starts in the loading state so the shimmer shows until the background load finishes,
    // and starts over when the slot is given another audio.
    val thumbnailState = remember(audio.uri) {
        mutableStateOf(
            AudioThumbnailState(
                thumbnail = null,
                loading = true
            )
        )
    }

    val thumbnailSize = 100.dp

    // Keyed on the audio, so the load runs when this view enters composition or is given another
    // audio, and is cancelled when it leaves.
    LaunchedEffect(audio.uri) {
        // Building the thumbnail can block, so it runs on the IO dispatcher, and the nested launch
        // writes the finished state from a child coroutine of that same job, which is cancelled
        // with the effect.
        launch(Dispatchers.IO) {
            // Without a context no load is tried and the state ends as not loading with no bitmap,
            // which leads to the music icon branch below.
            if (context != null) {
                val bmp = audio.thumbnail(context)
                launch { thumbnailState.value = AudioThumbnailState(thumbnail = bmp, loading = false) }
            } else {
                launch { thumbnailState.value = AudioThumbnailState(thumbnail = null, loading = false) }
            }

        }
    }

    // The whole row, thumbnail and text together, is the tap target for selection.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.clickable {
            model?.toggleSelectedItem(audio.uri)
        }
    ) {
        Column {
            // Box with rounded corners for the Image
            if (thumbnailState.value.loading) {
                // Placeholder box the size of the finished thumbnail, so the row does not change
                // height when the load completes.
                Box(
                    modifier = Modifier
                        .size(thumbnailSize)
                        .clip(RoundedCornerShape(12.dp)) // Rounded corners
                        .background(MaterialTheme.colors.surface)
                        .padding(4.dp)
                        .placeholder(true, color = Color.Gray, RoundedCornerShape(4.dp), highlight = PlaceholderHighlight.shimmer(highlightColor = Color.White))
                )
            } else {
                if (thumbnailState.value.thumbnail != null) {
                    // State is read again here because a smart cast does not carry over a property
                    // read through the state object, so the non-null check above has to be
                    // asserted.
                    val bmp: Bitmap = thumbnailState.value.thumbnail!!
                    Box(
                        modifier = Modifier
                            .size(thumbnailSize)
                            .clip(RoundedCornerShape(12.dp))
                            .padding(8.dp)
                            .background(MaterialTheme.colors.surface)
                    ) {
                        // Crop scaling fills the square even when the cover art has another aspect
                        // ratio, cutting off the overflow.
                        Image(
                            bitmap = bmp.asImageBitmap(),
                            contentDescription = audio.name,
                            modifier = Modifier
                                .size(thumbnailSize)
                                .clip(RoundedCornerShape(12.dp)) // Rounded corners
                                .padding(2.dp),
                            contentScale = ContentScale.Crop
                        )
                        // The gradient starts 50 pixels down and ends black at the bottom, so the
                        // white duration text on the lower edge stays readable over light artwork.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(
                                    Brush.verticalGradient(
                                        colors = listOf(Color.Transparent, Color.Black), // Fading effect
                                        startY = 50f
                                    )
                                )
                        )
                        // Overlay drawn last so it sits above the image and the gradient, holding
                        // the duration and the optional check mark in the bottom-left corner.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(12.dp),
                            contentAlignment = Alignment.BottomStart
                        ) {
                            Row(verticalAlignment = Alignment.Top) {
                                Text(
                                    text = audio.durationToString(),
                                    style = TextStyle(color = Color.White, fontSize = 16.sp),
                                )

                                // Conditional rendering based on selected
                                if (selected) {
                                    // Push image to the right using Spacer with weight
                                    Spacer(modifier = Modifier.weight(1f))
                                    // Check Image
                                    Image(
                                        painter = painterResource(id = R.drawable.ic_baseline_check_24),
                                        contentDescription = "",
                                    )
                                }
                            }
                        }
                    }
                } else {
                    // Used when loading finished with no bitmap, whether because there was no
                    // context or because the thumbnail call returned null.
                    Box(
                        modifier = Modifier
                            .size(thumbnailSize)
                            .clip(RoundedCornerShape(12.dp)) // Rounded corners
                            .background(MaterialTheme.colors.surface)
                            .padding(4.dp)
                    ) {
                        Icon(
                            imageVector = ImageVector.vectorResource(id = R.drawable.ic_baseline_library_music_24),
                            contentDescription = "Audio icon",
                            modifier = Modifier.size(thumbnailSize),
                            tint = Color.Gray
                        )
                        // Without cover art the check mark sits on the music icon.
                        if (selected) {
                            Image(
                                painter = painterResource(id = R.drawable.ic_baseline_check_24),
                                contentDescription = "",
                                modifier = Modifier.align(Alignment.BottomEnd)
                            )
                        }
                    }
                }
            }
        }
        // Name and artist sit beside the thumbnail and are centred on it vertically by the row's
        // alignment.
        Column {
            Text(
                text = audio.name,
                style = MaterialTheme.typography.subtitle1
            )
            Text(
                text = audio.artist,
                style = MaterialTheme.typography.subtitle2
            )
        }
    }
}

@Composable
fun FeemNullAudioView(selected: Boolean, context: Context?, model: MediaStoreViewModel?) {
    val thumbnailSize = 100.dp


    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.clickable { }
    ) {
        Column {
            Box(
                modifier = Modifier
                    .size(thumbnailSize)
                    .background(MaterialTheme.colors.error)
            ) {
                Image(
                    painter = painterResource(id = R.drawable.ic_baseline_library_music_24),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(2.dp),
                )
            }
        }
        Column {
            // Fixed labels stand in for the name and artist lines, so the placeholder row keeps
            // the same two-line shape as a loaded row.
            Text(text = "Unknown", style = MaterialTheme.typography.subtitle1)
            Text(text = "Unknown", style = MaterialTheme.typography.subtitle2)
        }
    }
}
