/*
 * Backs a file browser screen with three state flows: the current path with its selected paths,
 * the listed entries, and loading progress. gotoFolder records the new path and clears the
 * selection, then updateFiles lists either the storage volumes (for the empty path) or one
 * folder's children. Scanning runs on the IO dispatcher. Each flow update is posted back through
 * viewModelScope. A folder scan is published only if the current path still matches the folder
 * that was scanned.
 */
package com.zalletor.airsend.android.filebrowser.viewmodels

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalletor.airsend.android.filebrowser.models.FeemFileOrFolder
import com.zalletor.airsend.android.filebrowser.models.Type
import java.io.File
import java.util.LinkedHashSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Holds the browser state across configuration changes and reads storage through the application
 * context.
 */
class FileBrowserViewModel(application: Application): AndroidViewModel(application) {
    val TAG = "FEEMFILEBROWSER"
    /**
     * Holds the current path and the set of selected file paths, and is replaced whole on every
     * change.
     */
    private val _uiState = MutableStateFlow(FileBrowserUiState())
    private val _fileOrFoldersList = MutableStateFlow<List<FeemFileOrFolder>>(listOf())

    /**
     * Loading flag plus progress and total counts, which updateFolderFiles fills in as it walks a
     * folder.
     */
    private val _loadingState = MutableStateFlow(LoadingState())

    val uiState: StateFlow<FileBrowserUiState> = _uiState.asStateFlow()
    val fileOrFoldersList: StateFlow<List<FeemFileOrFolder>> = _fileOrFoldersList.asStateFlow()
    val loadingState: StateFlow<LoadingState> = _loadingState.asStateFlow()

    /**
     * Formats a byte count with binary units and one decimal, as in 500 giving "500 B"; any
     * negative count gives "N/A".
     */
    fun humanReadableByteCountBin(bytes: Long): String {
        return if (bytes == Long.MIN_VALUE || bytes < 0) "N/A" else when {
            bytes < 1024L -> "$bytes B"
            bytes <= 0xfffccccccccccccL shr 40 -> "%.1f KiB".format(bytes.toDouble() / (0x1 shl 10))
            bytes <= 0xfffccccccccccccL shr 30 -> "%.1f MiB".format(bytes.toDouble() / (0x1 shl 20))
            bytes <= 0xfffccccccccccccL shr 20 -> "%.1f GiB".format(bytes.toDouble() / (0x1 shl 30))
            bytes <= 0xfffccccccccccccL shr 10 -> "%.1f TiB".format(bytes.toDouble() / (0x1L shl 40))
            // The two largest units shift the count right by 10 or 20 bits before dividing by
            // 2^40, so the divisor stays a Long power of two.
            bytes <= 0xfffccccccccccccL -> "%.1f PiB".format((bytes shr 10).toDouble() / (0x1L shl 40))
            else -> "%.1f EiB".format((bytes shr 20).toDouble() / (0x1L shl 40))
        }
    }



    /**
     * Lists the mounted storage volumes as Disk entries that cannot be checked; on older API
     * levels it lists only the primary external storage root.
     */
    fun updateDisks() {
        viewModelScope.launch {
            _loadingState.value = LoadingState(loading = true)
        }
        // Filled only by the IO coroutine below and copied with toList before it is published, so
        // observers never receive this mutable list.
        val entries = mutableListOf<FeemFileOrFolder>()
        viewModelScope.launch(Dispatchers.IO) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Log.d("FEEM", "about to get disks")
                val sm = getApplication<Application>().getSystemService(Context.STORAGE_SERVICE) as StorageManager
                // The storageVolumes property is available from API 24, but
                // StorageVolume.directory needs API 30, which is why this branch is gated on R.
                val volumes = sm.storageVolumes
                Log.d("FEEM", "number of storage volumes is ${volumes.size}")
                volumes.forEach {
                    // A volume is kept only if it is mounted, read-write or read-only, and exposes
                    // a directory; any other volume is logged and skipped.
                    if(it.state == null) {
                        Log.d("FEEM", "skipping volume reason null")
                        return@forEach
                    }
                    if(it.state != Environment.MEDIA_MOUNTED && it.state != Environment.MEDIA_MOUNTED_READ_ONLY) {
                        Log.d("FEEM", "skipping volume for wrong state ${it.state}")
                        return@forEach
                    }
                    val fileOrDir = it.directory
                    if (fileOrDir == null) {
                        Log.d("FEEM", "skipping volume because cannot be converted to directory")
                        return@forEach
                    }
                    val path = fileOrDir.path
                    // Falls back to the volume's filesystem path when it has no MediaStore volume
                    // name.
                    val name = it.mediaStoreVolumeName ?: path

                    val desc = it.getDescription(getApplication())
                    val disk = FeemFileOrFolder(
                        type = Type.Disk,
                        fileName = name,
                        fileSize = 0L,
                        description = desc,

                        filePath = path,
                        isCheckable = false,
                    )
                    entries.add(disk)
                }
                // Publishes the disk list and clears loading in a new viewModelScope coroutine
                // rather than from the IO thread.
                viewModelScope.launch {
                    _fileOrFoldersList.value = entries.toList()
                    _loadingState.value = LoadingState(loading = false)
                }
                return@launch
            } else{
                val root = Environment.getExternalStorageDirectory()
                val path = root.absolutePath
                // Used space as a percentage of total with two decimals, for example total 200 and
                // free 50 giving "75.00".
                val used = String.format("%.2f", ((root.totalSpace - root.freeSpace) * 100.0f / root.totalSpace))
                val desc = "$used% / ${humanReadableByteCountBin(root.totalSpace)}"
                val disk = FeemFileOrFolder(
                    type = Type.Disk,
                    fileName = path,
                    fileSize = 0L,
                    description = desc,

                    filePath = path,
                    isCheckable = false,
                )
                entries.add(disk)
                viewModelScope.launch {
                    _fileOrFoldersList.value = entries.toList()
                    _loadingState.value = LoadingState(loading = false)
                }
            }
        }
    }

    /**
     * Lists a folder's children after a ".." entry, with folders before files. If the folder
     * cannot be listed (listFiles returns null), it shows the disk list instead.
     */
    fun updateFolderFiles(folder: String) {
        viewModelScope.launch {
            // Progress -1 is set before the child count is known; it is replaced by 0 of the real
            // total once listing succeeds.
            _loadingState.value = LoadingState(loading = true, progress = -1, total = 100)
        }
        viewModelScope.launch(Dispatchers.IO) {
            val fileObj = File(folder)
            val flist = fileObj.listFiles()
            if(flist == null) {
                updateDisks()
            }else {
                viewModelScope.launch {
                    _loadingState.value = LoadingState(loading = true, progress = 0, total = flist.size)
                }
                val entries = mutableListOf<FeemFileOrFolder>()

                // The ".." entry is always first and points at this folder's parent path ("" for the disk list at the root).
                val parentEntry = FeemFileOrFolder(
                    type = Type.Folder,
                    fileName = "..",
                    fileSize = 0L,
                    description = "",
                    filePath = fileObj.parent ?: "",
                    isCheckable = false
                )
                entries.add(parentEntry)
                // folders first, then case-insensitive by name
                flist.sortWith { f1, f2 ->
                    if (f1.isDirectory && !f2.isDirectory) return@sortWith -1
                    else if (!f1.isDirectory && f2.isDirectory) return@sortWith 1
                    else f1.name.lowercase().compareTo(f2.name.lowercase())
                }

                // Counts every child, including unreadable ones that are skipped, so progress
                // reaches the full total.
                var count = 0
                // Starts at 0, so the first child always triggers a progress update; after that,
                // updates go out at most about once per second.
                var schedule = 0L
                flist.forEach {
                    count += 1
                    val now = System.currentTimeMillis()
                    if(now - schedule > 1000) {
                        Log.d(TAG, "timeup time to update UI")
                        viewModelScope.launch {
                            _loadingState.value = LoadingState(loading = true, progress = count, total = flist.size)
                        }
                        schedule = now
                    }

                    // Unreadable children are left out of the list but still count toward
                    // progress.
                    if(!it.canRead()) {
                        return@forEach
                    }

                    if(it.isDirectory) {
                        val folderEntry = FeemFileOrFolder(
                            type = Type.Folder,
                            filePath = it.absolutePath,
                            fileName = it.name,
                            fileSize = 0L,
                            description = "",
                            isCheckable = true
                        )
                        entries.add(folderEntry)
                    }else {
                        // The description shows the size in readable form, while fileSize keeps
                        // the raw byte count.
                        val sizeText = humanReadableByteCountBin(it.length())
                        val fileEntry = FeemFileOrFolder(
                            type = Type.File,
                            fileName = it.name,
                            description = sizeText,
                            fileSize = it.length(),
                            filePath = it.absolutePath,
                            isCheckable = true
                        )
                        entries.add(fileEntry)
                    }
                }
                // Reports the scan as complete before the separate coroutine below publishes the
                // entries.
                viewModelScope.launch {
                    _loadingState.value = LoadingState(loading = true, progress = flist.size, total = flist.size)
                }
                viewModelScope.launch {
                    // A scan overtaken by a later gotoFolder shows nothing.
                    if (_uiState.value.currentPath != folder) return@launch
                    // Publishes the list built on the IO thread directly, without copying it,
                    // unlike updateDisks.
                    _fileOrFoldersList.value = entries
                    _loadingState.value = LoadingState(loading = false, progress = flist.size, total = flist.size)
                }
            }
        }
    }

    /**
     * The empty path stands for the disk list, which is also the parent path given to ".." at a
     * volume root.
     */
    fun updateFiles(filepath: String) {
        if(filepath == "") {
            updateDisks()
        }else {
            updateFolderFiles(filepath)
        }
    }

    /**
     * Adds the path if it is absent and removes it if it is present. A new state object is built
     * from a copy, so the previous selection set is never mutated.
     */
    fun toggleSelectedItems(filepath: String) {
        val selectedItems = mutableSetOf<String>()
        selectedItems.addAll(_uiState.value.selectedItems)
        if(selectedItems.contains(filepath)) {
            selectedItems.remove(filepath)
        }else {
            selectedItems.add(filepath)
        }
        viewModelScope.launch {
            // Keeps currentPath as it is when the launched coroutine runs, so only the selection
            // changes.
            _uiState.value = FileBrowserUiState(_uiState.value.currentPath, selectedItems.toSet())
        }
    }

    /**
     * Sets the new path before starting the scan, so that when updateFolderFiles finishes, a scan
     * for an earlier folder no longer matches currentPath and is discarded.
     */
    fun gotoFolder(filepath: String) {
        viewModelScope.launch {
            // Navigation always clears the selection.
            _uiState.value = FileBrowserUiState(filepath, LinkedHashSet<String>())
            updateFiles(filepath)
        }
    }

}
