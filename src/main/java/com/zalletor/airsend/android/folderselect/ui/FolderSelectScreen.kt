/*
 * Shows a folder picker built from three view-model state flows handed to the layout. Tapping an
 * item asks the view model to open that path. Choosing a folder returns it, with the passed-in
 * destination, to the calling activity and closes the screen.
 */
package com.zalletor.airsend.android.folderselect.ui

import android.app.Activity
import android.content.Intent

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

import com.zalletor.airsend.android.folderselect.viewmodels.FolderSelectViewModel

@Composable
fun FolderSelectScreen(
    folderSelectViewModel: FolderSelectViewModel,
    destination: String,
    activity: ComponentActivity
) {
    val uiState by folderSelectViewModel.uiState.collectAsState()
    val fileOrFoldersList by folderSelectViewModel.fileOrFoldersList.collectAsState()
    val loadingState by folderSelectViewModel.loadingState.collectAsState()
    FolderSelectScreenLayout(
        loadingState = loadingState,
        uiState = uiState,
        fileOrFolders = fileOrFoldersList,
        onItemClick = { item -> folderSelectViewModel.gotoFolder(item.filePath) },
        onSelectFolder = { selectedFolder ->
            sendSelectedFolder(selectedFolder, destination, activity)
        }
    )
}

/**
 * Puts the folder and the unchanged destination in the result intent under "selectedFolder" and
 * "destination". setResult has to come before finish, or the caller never gets them.
 */
fun sendSelectedFolder(selectedFolder: String, destination: String, activity: ComponentActivity) {
    val resultIntent = Intent()
    resultIntent.putExtra("selectedFolder", selectedFolder)
    resultIntent.putExtra("destination", destination)
    activity.setResult(Activity.RESULT_OK, resultIntent)
    activity.finish()
}
