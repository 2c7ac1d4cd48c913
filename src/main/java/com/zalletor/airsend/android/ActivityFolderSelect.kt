/*
 * Shows FolderSelectScreen for the target in the intent's "destination" extra, and finishes at
 * once when that extra is missing or empty. Otherwise the view model gets updateFiles with an
 * empty string, and the screen receives the model, the destination and this activity.
 */
package com.zalletor.airsend.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.zalletor.airsend.android.folderselect.ui.FolderSelectScreen
import com.zalletor.airsend.android.folderselect.viewmodels.FolderSelectViewModel
import com.zalletor.airsend.android.ui.theme.AndroidTheme

class ActivityFolderSelect : ComponentActivity() {

    private val folderSelectViewModel: FolderSelectViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val destination = intent.getStringExtra("destination")
        if (destination.isNullOrEmpty()) {
            finish()
            return
        }

        // Runs on every onCreate, including recreation, because viewModels() hands back the same
        // model that survived the configuration change.
        folderSelectViewModel.updateFiles("")

        setContent {
            AndroidTheme {
                FolderSelectScreen(folderSelectViewModel, destination, this)
            }
        }
    }
}
