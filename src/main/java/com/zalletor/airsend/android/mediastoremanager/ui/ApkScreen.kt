/*
 * Shows the app's APK files as a paged, selectable grid and formats their sizes for display.
 * ApkScreen collects the view model's paged apk list and its set of included URIs. It picks a
 * column count from the smaller screen side and hands each slot to FeemApkView with a selected
 * flag. FeemApkView loads its thumbnail off the main thread into remembered state keyed by the
 * apk's URI, and shows a shimmer until then. A tap asks the view model to toggle the URI, which
 * comes back through the included set and redraws the tick overlay.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.paging.compose.collectAsLazyPagingItems
import com.zalletor.airsend.android.R
import com.zalletor.airsend.android.mediastoremanager.models.ApkThumbnailType
import com.zalletor.airsend.android.mediastoremanager.models.FeemApk
import com.zalletor.airsend.android.mediastoremanager.viewmodels.MediaStoreViewModel
import com.zalletor.airsend.android.ui.theme.AndroidTheme
import com.google.accompanist.placeholder.PlaceholderHighlight
import com.google.accompanist.placeholder.placeholder
import com.google.accompanist.placeholder.shimmer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun ApkScreen(viewModel: MediaStoreViewModel, context: Context) {
    // The grid asks for items by index, and reading an index triggers paging to load around it. An
    // index whose page has not arrived yet returns null, so FeemApkView must accept a null apk.
    val apks = viewModel.apksFlow.collectAsLazyPagingItems()
    // Holds the selected URIs. Each change recomposes the grid, so every tile re-checks its
    // selected flag.
    val includedItems by viewModel.includedItemsFlow.collectAsState()
    AndroidTheme {
        Surface {
            val configuration = LocalConfiguration.current
            val screenWidth = configuration.screenWidthDp.dp
            val screenHeight = configuration.screenHeightDp.dp
            // Basing the layout on the shorter side keeps the column count the same in portrait
            // and landscape.
            val minDimen = if ( screenHeight >= screenWidth ) {
                screenWidth
            } else {
                screenHeight
            }
            val itemWidth = minDimen - 10.dp
            // Counts the whole 300dp units left after a 10dp margin, with a minimum of 1. For
            // example, a 411×891dp phone gives 401/300 = 1.33, so 1 column. An 800×1280dp tablet
            // gives 790/300 = 2.63, so 2 columns.
            var itemPerLine = (itemWidth / 300.dp).toInt()
            if ( itemPerLine < 1 ) {
                itemPerLine = 1
            }
            // Gives each column its share of the width, for example 790/2 = 395dp on that tablet.
            val imageSize = itemWidth / itemPerLine
            Column(modifier = Modifier.fillMaxSize()) {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(itemPerLine),
                ) {
                    items(apks.itemCount) { index ->
                        val apk = apks[index]
                        // Selection is matched by URI, so the tick follows the apk rather than its
                        // position in the grid.
                        val selected = includedItems.contains(apk?.uri)
                        FeemApkView(
                            apk = apk,
                            gridSize = imageSize,
                            selected = selected,
                            context = context,
                            model = viewModel,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Every parameter is nullable. A null apk or context leaves the thumbnail in the fallback box, and
 * a null model makes taps do nothing.
 */
@Composable
fun FeemApkView(apk: FeemApk?, gridSize: Dp, selected: Boolean, context: Context?, model: MediaStoreViewModel?) {

    // Starts in the loading state, so the shimmer placeholder shows until the effect below
    // replaces it; both start over when the slot is given another apk.
    val thumbnailState = remember(apk?.uri) { mutableStateOf(ApkThumbnailState(null, true)) }

    val thumbnailSize = 100.dp
    // Restarts whenever the URI changes and cancels any unfinished load for the previous apk. The
    // state write for the old apk happens in a child coroutine that is cancelled along with it.
    LaunchedEffect(apk?.uri) {
        // Runs the thumbnail call on the IO dispatcher so it stays off the main thread.
        launch(Dispatchers.IO) {
            if ( apk != null && context != null ) {
                val loadedThumbnail = apk.thumbnail(context)
                // This child inherits the IO context. Writing snapshot state from a background
                // thread is allowed and schedules a recomposition.
                launch {
                    thumbnailState.value = ApkThumbnailState(loadedThumbnail, false)
                }
            }
            else {
                launch {
                    thumbnailState.value = ApkThumbnailState(null, false)
                }
            }
        }
    }

    Row(
        modifier = Modifier.clickable {
            // Only toggles the URI in the view model. The new selection reaches this tile through
            // includedItemsFlow in ApkScreen.
            if ( apk != null && apk.uri != null && model != null ) {
                model.toggleSelectedItem(apk.uri)
            }
        },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column {
            val thumbnail = thumbnailState.value.thumbnail
            // Once loading ends there are three outcomes: a bitmap, a drawable resource, or the
            // fallback box.
            if ( thumbnailState.value.loading ) {
                Box(modifier = Modifier
                    .size(thumbnailSize)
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
            }
            else if ( thumbnail != null && thumbnail.type == ApkThumbnailType.BITMAP ) {
                // Only this branch draws the selection overlay, so a selected apk with a resource
                // or fallback thumbnail shows no tick.
                Box(modifier = Modifier
                    .size(thumbnailSize)
                    .clip(RoundedCornerShape(12.dp))
                    .padding(8.dp)
                    .background(MaterialTheme.colors.surface),
                    contentAlignment = Alignment.TopStart) {
                    // The image is drawn only when both the bitmap and the apk exist. The apk's
                    // name serves as the content description.
                    thumbnail.bitmap?.let { bitmap ->
                        apk?.let {
                            Image(
                                bitmap = bitmap.asImageBitmap(),
                                contentDescription = it.name,
                                modifier = Modifier
                                    .size(thumbnailSize)
                                    .clip(RoundedCornerShape(12.dp))
                                    .padding(2.dp),
                                contentScale = ContentScale.Crop
                            )
                        }
                    }
                    if(selected) {
                        // The gradient starts 50 pixels below the top of the box. Above that it is
                        // transparent, and below it darkens to black toward the bottom, behind the
                        // tick.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(
                                    Brush.verticalGradient(
                                        listOf(
                                            Color.Transparent,
                                            Color.Black
                                        ),
                                        50f
                                    )
                                )
                        )
                        Box(
                            modifier = Modifier.fillMaxSize().padding(12.dp),
                            contentAlignment = Alignment.BottomStart
                        ) {
                            Row (verticalAlignment = Alignment.Top) {
                                // The weighted spacer pushes the tick to the end of the row, and
                                // BottomStart puts the row at the bottom, so the tick lands in the
                                // bottom-end corner.
                                Spacer(modifier = Modifier.weight(1.0f))
                                Image(
                                    painter = painterResource(id = R.drawable.ic_baseline_check_24),
                                    contentDescription = ""
                                )
                            }
                        }
                    }
                }
            }
            else if ( thumbnail != null && thumbnail.type == ApkThumbnailType.DRAWABLE_RESOURCE ) {
                Box(
                    modifier = Modifier
                        .size(thumbnailSize)
                        .clip(RoundedCornerShape(12.dp))
                        .background(MaterialTheme.colors.surface)
                        .padding(4.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Icon(imageVector = ImageVector.vectorResource(id = R.drawable.ic_baseline_library_music_24), contentDescription = "Audio icon", modifier = Modifier.size(thumbnailSize), tint = Color.Gray)
                }
            }
            else {
                // Reached when the thumbnail is null, because there was no apk or context, or when
                // its type is neither of the two above.
                Box(
                    modifier = Modifier
                        .size(thumbnailSize)
                        .background(MaterialTheme.colors.error),
                    contentAlignment = Alignment.TopStart
                ) {
                    Image(painter = painterResource(id = R.drawable.ic_baseline_library_music_24), contentDescription = null, modifier = Modifier.fillMaxSize().padding(2.dp))
                }
            }
        }
        Column {
            // Name, package name and version appear only when non-null, but the size line always
            // appears for a loaded apk.
            apk?.let {
                it.name?.let {
                    Text(text = it, style = MaterialTheme.typography.subtitle1)
                }
                it.packageName?.let {
                    Text(text = it, style = MaterialTheme.typography.subtitle2)
                }
                Row(verticalAlignment = Alignment.Top) {
                    // Because the size goes through humanReadableByteCountBin, a negative filesize
                    // shows "N/A".
                    Text(
                        text = humanReadableByteCountBin(it.filesize),
                        style = MaterialTheme.typography.subtitle2
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(text = " \u00B7 ")
                    it.version?.let {
                        Text(text = "v$it", style = MaterialTheme.typography.subtitle2)
                    }
                    Spacer(modifier = Modifier.width(4.dp))
                }
            }
        }
    }
}

/**
 * Formats a byte count in binary units. It picks the unit by comparing against descending right
 * shifts of one constant, then divides by the matching power of 1024. String.format uses the
 * default locale, so the decimal separator may be a comma.
 */
private fun humanReadableByteCountBin(bytes: Long): String {
    // Negative counts give "N/A", and counts under 1024 print exactly, for example 512 gives "512
    // B".
    return if (bytes == Long.MIN_VALUE || bytes < 0) "N/A"
    else if (bytes < 1024L) "$bytes B"
    else if (bytes <= 0xfffccccccccccccL shr 40) {
        // For example, 1536 bytes gives 1536/1024 = 1.5, shown as "1.5 KiB".
        String.format("%.1f KiB", bytes.toDouble() / (1 shl 10))
    } else if (bytes <= 0xfffccccccccccccL shr 30) {
        String.format("%.1f MiB", bytes.toDouble() / (1 shl 20))
    } else if (bytes <= 0xfffccccccccccccL shr 20) {
        String.format("%.1f GiB", bytes.toDouble() / (1 shl 30))
    } else if (bytes <= 0xfffccccccccccccL shr 10) {
        String.format("%.1f TiB", bytes.toDouble() / (1L shl 40))
    } else if (bytes <= 0xfffccccccccccccL) {
        // Shifting by 10 before converting and then dividing by 2^40 gives the same result as
        // dividing by 2^50, the size of a PiB. The last branch likewise divides by 2^60 for EiB.
        String.format("%.1f PiB", (bytes shr 10).toDouble() / (1L shl 40))
    } else {
        String.format("%.1f EiB", (bytes shr 20).toDouble() / (1L shl 40))
    }
}
