/*
 * Describes one browsable entry: its kind from Type, plus a file name, a description and a file
 * path.
 */
package com.zalletor.airsend.android.folderselect.models

data class FeemFileOrFolder(
    val type: Type,
    val fileName: String,
    val description: String,
    val filePath: String
)
