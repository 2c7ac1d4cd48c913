/*
 * Shows FileBrowserScreen for the target named in the intent's "destination" extra, and finishes
 * at once if that extra is missing or empty. Otherwise it calls updateFiles with an empty string
 * on the view model, then passes the model, the destination and this activity to the screen.
 */
package com.zalletor.airsend.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.zalletor.airsend.android.filebrowser.ui.FileBrowserScreen
import com.zalletor.airsend.android.filebrowser.viewmodels.FileBrowserViewModel
import com.zalletor.airsend.android.ui.theme.AndroidTheme

class ActivityFileBrowser : ComponentActivity() {
    private val fileBrowserViewModel: FileBrowserViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        val destination = intent.getStringExtra("destination")
        if (destination.isNullOrEmpty()) {
            finish()
            // The return lets destination be used as a non-null String below, and keeps setContent
            // from running for a finished activity.
            return
        }
        fileBrowserViewModel.updateFiles("")

        setContent {
            AndroidTheme {
                FileBrowserScreen(fileBrowserViewModel, destination, this)
            }
        }
    }
}
