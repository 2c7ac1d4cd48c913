/*
 * Renders one row of a file-or-folder picker list: a type icon, the item's name with an optional
 * description, and a forward arrow for items that can be opened. For Folder and Disk entries, taps
 * on both the icon and the text column go to the callback. For any other type only the text column
 * reports taps, because that icon has no click handler. Two previews show sample Folder and Disk
 * rows with a no-op callback.
 */
package com.zalletor.airsend.android.folderselect.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.FilePresent
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Storage
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.zalletor.airsend.android.folderselect.models.FeemFileOrFolder
import com.zalletor.airsend.android.folderselect.models.Type
import com.zalletor.airsend.android.ui.theme.AndroidTheme

@Composable
fun FileOrFolderItem(f: FeemFileOrFolder, onClickedCallback: (f: FeemFileOrFolder) -> Unit) {
    // Each row wraps itself in AndroidTheme and a Surface, so the MaterialTheme colors and
    // typography below come from that theme even if the row is placed outside a themed screen.
    AndroidTheme {
        Surface {
            Row(modifier = Modifier
                .background(color = MaterialTheme.colors.background)
                .padding(2.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // Only Folder and Disk get their own branch; every other Type value falls through
                // to the plain file icon.
                when (f.type) {
                    Type.Folder -> {
                        Icon(
                            Icons.Filled.Folder,
                            contentDescription = "Folder",
                            modifier = Modifier
                                .size(36.dp)
                                .clickable {
                                    onClickedCallback(f)
                                }
                        )
                    }
                    Type.Disk -> {
                        Icon(
                            Icons.Filled.Storage,
                            contentDescription = "Disk",
                            modifier = Modifier
                                .size(36.dp)
                                .clickable {
                                    onClickedCallback(f)
                                }
                        )
                    }
                    else -> {
                        Icon(
                            Icons.Filled.FilePresent,
                            contentDescription = "File",
                            modifier = Modifier
                                .size(36.dp)
                        )
                    }
                }

                // weight(1f) gives the text column all width left after the fixed 36dp icon and
                // the optional arrow, so the arrow stays at the row's end and the clickable area
                // spans the whole middle.
                Column(modifier = Modifier
                    .weight(1f)
                    .clickable {
                        onClickedCallback(f)
                    }, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(text = f.fileName, style = MaterialTheme.typography.subtitle1)
                    // An empty description is skipped, so for example a row with description ""
                    // shows only its name on a single text line.
                    if (f.description.isNotEmpty()) {
                        Text(text = f.description, style = MaterialTheme.typography.subtitle2)
                    }
                }

                // The arrow appears for the same two types whose icon is clickable, marking rows
                // that can be opened.
                if (f.type == Type.Folder || f.type == Type.Disk) {
                    Icon(
                        Icons.Filled.ArrowForward,
                        contentDescription = "Arrow",
                        modifier = Modifier.size(ButtonDefaults.IconSize)
                    )
                }
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
fun FileOrFolderItemPreview() {
    // Sample folder row with a description; the empty lambda means taps do nothing in the preview.
    val f = FeemFileOrFolder(Type.Folder, "Internal Storage", "5 GB left", "")
    FileOrFolderItem(f) {}
}

@Preview(showBackground = true)
@Composable
fun DiskFileOrFolderItemPreview() {
    // Same data as the folder preview but with Type.Disk, so the storage icon is shown instead.
    val f = FeemFileOrFolder(Type.Disk, "Internal Storage", "5 GB left", "")

    FileOrFolderItem(f) {}
}
