/*
 * Lists the three kinds of entry that a FeemFileOrFolder can carry in its type field.
 */
package com.zalletor.airsend.android.folderselect.models

enum class Type {
    Disk, Folder, File
}
