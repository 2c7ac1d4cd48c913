/*
 * Builds the file-browser screen in Compose from state passed in by the caller. A Scaffold shows
 * the current path in its top bar. Its content area shows either a loading indicator or a lazy
 * list of entries, and its bottom bar offers to send the selected items. The composables keep no
 * state of their own: everything is read from LoadingState and FileBrowserUiState, and user
 * actions go back out through the three callbacks. The previews feed fixed sample data to show the
 * list, the plain loading view and the progress bar.
 */
package com.zalletor.airsend.android.filebrowser.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Button
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.zalletor.airsend.android.filebrowser.models.FeemFileOrFolder
import com.zalletor.airsend.android.filebrowser.models.Type
import com.zalletor.airsend.android.filebrowser.viewmodels.FileBrowserUiState
import com.zalletor.airsend.android.filebrowser.viewmodels.LoadingState
import com.zalletor.airsend.android.ui.theme.AndroidTheme

@Composable
fun FileBrowserScreenLayout(
    loadingState: LoadingState,
    uiState: FileBrowserUiState,
    _items: List<FeemFileOrFolder>,
    onClickedCallback: ((FeemFileOrFolder) -> Unit),
    onSelectCallback: ((FeemFileOrFolder) -> Unit),
    onSelectedItemsCallback: ((List<String>) -> Unit),
) {
    // An empty currentPath is shown as "/" so the title is never blank; any other path is shown
    // unchanged.
    val pathName = if (uiState.currentPath == "") "/" else uiState.currentPath

    AndroidTheme(
        dynamicButtons = false,
        highContrast = false,
    ) {

        Scaffold(
            modifier = Modifier
                .statusBarsPadding()
                .navigationBarsPadding()
                .background(Color.Red),
            topBar = {
                FileBrowserTopBar(pathName = pathName)
            },
            bottomBar = {
                BottomBarComponent(uiState, onSelectedItemsCallback)
            },
            content = {
                FileBrowserContent(
                    loadingState,
                    _items,
                    uiState,
                    onClickedCallback,
                    onSelectCallback,
                    Modifier.padding(it)
                )
            }
        )
    }
}

@Composable
fun CurrentPath(uiState: FileBrowserUiState) {
    // Wraps the path text in the same theme settings and a Surface so it can be placed on its own
    // outside the scaffold.
    AndroidTheme(
        dynamicButtons = false,
        highContrast = false,
    ) {
        Surface {
            CurrentPathContent(uiState = uiState)
        }
    }
}

@Composable
fun CurrentPathContent(uiState: FileBrowserUiState) {
    Text(
        text = if (uiState.currentPath == "") "/" else uiState.currentPath,
        modifier = Modifier.padding(10.dp),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

@Composable
fun FileBrowserTopBar(pathName: String) {
    TopAppBar(title = {
        Text(text = pathName, maxLines = 1, overflow = TextOverflow.Ellipsis)
    })
}

/**
 * While loading, shows the progress; a negative progress (the entry count not known yet) spins.
 */
@Composable
fun LoadingProgress(progress: Int, total: Int, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxSize().padding(10.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A total of zero or less also selects the spinner, which keeps the division below from
        // dividing by zero.
        if (progress < 0 || total <= 0) {
            CircularProgressIndicator()
        } else {
            // For example, progress 20 and total 100 give a bar filled to 0.2 and the label "20 /
            // 100".
            LinearProgressIndicator(progress = progress.toFloat() / total, modifier = Modifier.fillMaxWidth())
            Text(text = "$progress / $total")
        }
    }
}

@Composable
fun FileBrowserContent(
    loadingState: LoadingState,
    _items: List<FeemFileOrFolder>,
    uiState: FileBrowserUiState,
    onClickedCallback: ((FeemFileOrFolder) -> Unit),
    onSelectCallback: ((FeemFileOrFolder) -> Unit),
    modifier: Modifier = Modifier,
) {
    // Only one branch is composed at a time, so the list is not built while loading.
    if (loadingState.loading) {
        LoadingProgress(loadingState.progress, loadingState.total, modifier)
    } else {
        LazyColumn(modifier = modifier.fillMaxSize()) {
            // Each row receives the current selectedItems and both callbacks, so a tap or a
            // selection is reported to the caller rather than handled here.
            items(_items) { item ->
                FileOrFolderItem(item, uiState.selectedItems, onClickedCallback, onSelectCallback)
            }
        }
    }
}

@Composable
fun BottomBarComponent(
    uiState: FileBrowserUiState,
    onSelectedItemsCallback: ((List<String>) -> Unit)
) {
    Row(
        modifier = Modifier.padding(2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted spacer takes the free width and pushes the send button to the right end of
        // the row.
        Spacer(Modifier.weight(1f))
        // The button is disabled while nothing is selected; on click it passes a list copy of
        // selectedItems, so the caller gets a plain list of strings.
        Button(onClick = {
            onSelectedItemsCallback(uiState.selectedItems.toList())
        }, enabled = uiState.selectedItems.isNotEmpty()) {
            // The label counts the selection, for example "Send 3" with three items chosen.
            Text(text = "Send ${uiState.selectedItems.size}")
        }
    }
}

@Preview(showBackground = true)
@Composable
fun PreviewFileBrowserScreen() {

    // Sample data: three disks, three folders and five files, 11 entries in all, with loading off
    // so the list branch renders.
    val uiState = FileBrowserUiState("/")
    val fileList = mutableListOf<FeemFileOrFolder>()

    for (i in 1..3) {
        fileList.add(
            FeemFileOrFolder(
                Type.Disk,
                "Disk ${i}",
                0,
                "",
                "/disk/${i}",
                false,
            )
        )
    }

    for (i in 1..3) {
        fileList.add(
            FeemFileOrFolder(
                Type.Folder,
                "Folder ${i}",
                0,
                "",
                "/folder/${i}",
                false,
            )
        )
    }

    for (i in 1..5) {
        fileList.add(
            FeemFileOrFolder(
                Type.File,
                "File ${i}",
                100,
                "File ${i}",
                "/folder/file_${i}.text",
                true,
            )
        )
    }

    FileBrowserScreenLayout(
        LoadingState(false),
        uiState,
        fileList,
        {},
        {},
        {}
    )
}

@Preview(showBackground = true)
@Composable
fun PreviewFileBrowserScreenLoading() {
    val uiState = FileBrowserUiState("/")
    val fileList = mutableListOf<FeemFileOrFolder>()
    // Loading is on and no progress values are given, so the indicator depends on LoadingState's
    // defaults for progress and total.
    FileBrowserScreenLayout(
        LoadingState(true), uiState, fileList, {}, {}, {}
    )
}

@Preview(showBackground = true)
@Composable
fun PreviewFileBrowserScreenProgress() {
    val uiState = FileBrowserUiState("/")
    val fileList = mutableListOf<FeemFileOrFolder>()
    // With progress 20 of total 100, this preview shows the linear bar at one fifth, labeled "20 /
    // 100".
    FileBrowserScreenLayout(
        LoadingState(true, 20, 100), uiState, fileList, {}, {}, {}
    )
}
