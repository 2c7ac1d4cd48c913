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
        val name: String?
        super.onCreate(savedInstanceState)

        val query = intent.getStringExtra("destination")
        // With no usable "destination" the activity finishes and returns before any content is
        // set.
        if (query.isNullOrEmpty()) {
            finish()
            return
        }

        name = query
        folderSelectViewModel.updateFiles("")

        setContent {
            AndroidTheme {
                // The !! cannot throw, since name is only reached after the null-or-empty check
                // returned.
                FolderSelectScreen(folderSelectViewModel, name!!, this)
            }
        }
    }
}
