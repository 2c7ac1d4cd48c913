/*
 * Binds the file browser view model to its layout and hands chosen paths back to the calling
 * activity. Three view-model flows are collected as Compose state, so a change to any one of them
 * recomposes the layout. The item callbacks forward the item's path to gotoFolder or
 * toggleSelectedItems, and the send callback passes its list to sendAllSelectedItems.
 */
package com.zalletor.airsend.android.filebrowser.ui

import android.app.Activity
import android.content.Intent

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

import com.zalletor.airsend.android.filebrowser.viewmodels.FileBrowserViewModel

@Composable
fun FileBrowserScreen(
    fileBrowserViewModel: FileBrowserViewModel,
    destination: String,
    activity: ComponentActivity,
) {
    val uiState by fileBrowserViewModel.uiState.collectAsState()
    val fileOrFoldersList by fileBrowserViewModel.fileOrFoldersList.collectAsState()
    val loadingState by fileBrowserViewModel.loadingState.collectAsState()

    FileBrowserScreenLayout(
        loadingState,
        uiState,
        fileOrFoldersList,
        { item -> fileBrowserViewModel.gotoFolder(item.filePath) },
        { item -> fileBrowserViewModel.toggleSelectedItems(item.filePath) },
        { items ->
            sendAllSelectedItems(destination, uris = items, activity)
        },
    )
}

fun sendAllSelectedItems(
    destination: String,
    uris: List<String>,
    activity: ComponentActivity,
) {
    val intent = Intent()
    intent.putExtra("count", uris.size)
    intent.putExtra("uris", uris.toTypedArray())
    intent.putExtra("destination", destination)
    // The result must be set before finish so that the caller receives these extras.
    activity.setResult(Activity.RESULT_OK, intent)
    activity.finish()
}
