/*
 * Immutable record describing one entry shown in the file browser.
 */
package com.zalletor.airsend.android.filebrowser.models

data class FeemFileOrFolder(
    val type: Type,
    val fileName: String,
    val fileSize: Long,
    val description: String,
    val filePath: String,
    val isCheckable: Boolean,
)
