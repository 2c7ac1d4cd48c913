/*
 * Holds the file browser's current path and the selected items; as a Set, selectedItems never
 * keeps the same entry twice.
 */
package com.zalletor.airsend.android.filebrowser.viewmodels

data class FileBrowserUiState(
    var currentPath: String = "",
    val selectedItems: Set<String> = setOf()
)
