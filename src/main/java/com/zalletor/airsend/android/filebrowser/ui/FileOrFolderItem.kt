/*
 * Renders one row of a file browser list for a FeemFileOrFolder: an optional checkbox, a type
 * icon, and the name with an optional description. The row holds no selection state of its own.
 * The caller passes the set of selected paths, and the row shows whether the entry's filePath is
 * in that set and reports taps through the two callbacks. Folder and Disk icons open the entry
 * through onClickedCallback, and the text column does so for every type. Two previews show a
 * checkable Folder and a checkable Disk with nothing selected.
 */
package com.zalletor.airsend.android.filebrowser.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Checkbox
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.zalletor.airsend.android.filebrowser.models.FeemFileOrFolder
import com.zalletor.airsend.android.filebrowser.models.Type
import com.zalletor.airsend.android.ui.theme.AndroidTheme

/**
 * Each row applies AndroidTheme and a Surface itself, and lays out its parts in a single
 * vertically centred Row with 10dp padding.
 */
@Composable
fun FileOrFolderItem(f: FeemFileOrFolder, selectedPaths: Set<String>, onClickedCallback: (f: FeemFileOrFolder) -> Unit, onSelectCallback: (f: FeemFileOrFolder) -> Unit){
    AndroidTheme {
        Surface {
            Row(modifier = Modifier
                .background(color = MaterialTheme.colors.background)
                .padding(10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // Entries that are not checkable get no checkbox, so their icon starts at the
                // row's left edge.
                if(f.isCheckable){
                    // Checked state is found by path membership, so any entries sharing a filePath
                    // show the same state.
                    val checked = f.filePath in selectedPaths
                    // The box never toggles itself. onCheckedChange ignores the new value and
                    // calls onSelectCallback, so the caller must update selectedPaths before the
                    // box changes.
                    Checkbox(
                        checked = checked,
                        onCheckedChange = { onSelectCallback(f) },
                        modifier = Modifier.size(36.dp)
                    )
                }
                // Folder and Disk draw the same folder icon and differ only in contentDescription.
                // Any other type falls to the document icon.
                when(f.type) {
                    Type.Folder -> {
                        Icon(
                            imageVector = Icons.Rounded.Folder,
                            contentDescription = "Folder",
                            modifier = Modifier
                                .size(36.dp)
                                .clickable { onClickedCallback(f) },
                            tint = Color.LightGray
                        )
                        Spacer(modifier = Modifier.width(10.dp))
                    }
                    Type.Disk -> {
                        Icon(
                            imageVector = Icons.Rounded.Folder,
                            contentDescription = "Disk",
                            modifier = Modifier
                                .size(36.dp)
                                .clickable { onClickedCallback(f) },
                            tint = Color.LightGray
                        )
                        Spacer(modifier = Modifier.width(10.dp))
                    }
                    else -> {
                        // Unlike the Folder and Disk icons, this icon has no click handler, so a
                        // file opens only through the text column.
                        Icon(imageVector = Icons.Rounded.Description, contentDescription = "File", modifier = Modifier
                            .size(36.dp),
                            tint = Color.LightGray
                        )
                        Spacer(modifier = Modifier.width(10.dp))
                    }
                }
                // weight(1f) gives the column the width left after the checkbox and icon. A long
                // name is therefore cut off by the single-line ellipsis, and the clickable area
                // covers that remaining width for every type.
                Column(modifier = Modifier.weight(1.0F).clickable { onClickedCallback(f) }, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(text = f.fileName, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1, style = MaterialTheme.typography.subtitle1)
                    // An empty description draws nothing, leaving only the name line.
                    if(f.description.isNotEmpty()) {
                        Text(text = f.description, color = Color.LightGray, style = MaterialTheme.typography.caption)
                    }
                }
            }
        }
    }
}

@Preview
@Composable
fun FileOrFolderItemPreview() {
    // With an empty selection set, the checkbox draws unchecked, and both callbacks do nothing.
    FileOrFolderItem(f = FeemFileOrFolder(
        type = Type.Folder,
        fileName = "Internal Storage",
        fileSize = 0,
        filePath = "",
        description = "5 GB left",
        isCheckable = true
    ), selectedPaths = emptySet(), onClickedCallback = {_ ->}, onSelectCallback = {_ ->})

}

@Preview
@Composable
fun DiskFileOrFolderItemPreview() {
    // Uses the same data as the Folder preview with only the type changed, so the Disk branch can
    // be compared to it.
    FileOrFolderItem(f = FeemFileOrFolder(
        type = Type.Disk,
        fileName = "Internal Storage",
        fileSize = 0,
        filePath = "",
        description = "5 GB left",
        isCheckable = true
    ), selectedPaths = emptySet(), onClickedCallback = {_ ->}, onSelectCallback = {_ ->})

}
