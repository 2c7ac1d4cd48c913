/*
 * Kinds of entry a file browser item can represent.
 */
package com.zalletor.airsend.android.filebrowser.models

enum class Type {
    Disk,
    Folder,
    File,
}
