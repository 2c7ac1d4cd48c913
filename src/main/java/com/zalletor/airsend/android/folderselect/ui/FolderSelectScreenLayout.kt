package com.zalletor.airsend.android.folderselect.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Button
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalletor.airsend.android.filebrowser.ui.FileBrowserTopBar
import com.zalletor.airsend.android.filebrowser.ui.LoadingProgress
import com.zalletor.airsend.android.folderselect.models.FeemFileOrFolder
import com.zalletor.airsend.android.folderselect.viewmodels.FolderSelectUiState
import com.zalletor.airsend.android.folderselect.viewmodels.LoadingState
import com.zalletor.airsend.android.ui.theme.AndroidTheme

/**
 * Top bar shows the path, the content lists the items, and the bottom button picks the current
 * folder (there is none on the disk list).
 */
@Composable
fun FolderSelectScreenLayout(
    loadingState: LoadingState,
    uiState: FolderSelectUiState,
    fileOrFolders: List<FeemFileOrFolder>,
    onItemClick: (FeemFileOrFolder) -> Unit,
    onSelectFolder: (String) -> Unit,
) {
    AndroidTheme(
        dynamicButtons = false,
        highContrast = false,
    ) {
        Scaffold(
            modifier = Modifier
                .statusBarsPadding()
                .navigationBarsPadding(),
            topBar = {
                FileBrowserTopBar(pathName = if (uiState.currentPath == "") "/" else uiState.currentPath)
            },
            bottomBar = {
                Row(
                    modifier = Modifier.padding(2.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Spacer(Modifier.weight(1f))
                    Button(onClick = {
                        onSelectFolder(uiState.currentPath)
                    }, enabled = uiState.currentPath != "" && !loadingState.loading) {
                        Text(text = "Select")
                    }
                }
            },
            content = {
                if (loadingState.loading) {
                    LoadingProgress(loadingState.progress, loadingState.max, Modifier.padding(it))
                } else {
                    LazyColumn(modifier = Modifier.padding(it).fillMaxSize()) {
                        items(fileOrFolders) { item ->
                            FileOrFolderItem(item, onItemClick)
                        }
                    }
                }
            }
        )
    }
}
