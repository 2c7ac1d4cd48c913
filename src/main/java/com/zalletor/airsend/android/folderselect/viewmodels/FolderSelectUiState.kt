/*
 * Holds the screen's current path, which is empty by default.
 */
package com.zalletor.airsend.android.folderselect.viewmodels

data class FolderSelectUiState(
    val currentPath: String = "",
)
