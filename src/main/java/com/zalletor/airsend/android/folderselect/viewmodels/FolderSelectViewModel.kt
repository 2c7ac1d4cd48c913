/*
 * Backs a folder picker: it lists either the mounted storage volumes or the readable entries of
 * one directory, and publishes that list, the current path and a loading/progress state as
 * read-only StateFlows. gotoFolder stores the path in uiState and then calls updateFiles, which
 * shows disks for an empty path and a directory listing otherwise. Filesystem work runs on
 * Dispatchers.IO, and each write to a flow is launched back on viewModelScope's default
 * dispatcher. A path that cannot be listed falls back to the disk list.
 */
package com.zalletor.airsend.android.folderselect.viewmodels

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalletor.airsend.android.folderselect.models.FeemFileOrFolder
import com.zalletor.airsend.android.folderselect.models.Type
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class FolderSelectViewModel(application: Application) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(FolderSelectUiState())

    private val _fileOrFoldersList = MutableStateFlow<List<FeemFileOrFolder>>(emptyList())
    private val _loadingState = MutableStateFlow(LoadingState())


    val uiState: StateFlow<FolderSelectUiState> = _uiState.asStateFlow()
    val fileOrFoldersList = _fileOrFoldersList.asStateFlow()
    val loadingState: StateFlow<LoadingState> = _loadingState.asStateFlow()


    /**
     * Formats a byte count in 1024-based units with one decimal, or "N/A" when negative. Each
     * threshold is one constant shifted right 10 more bits per unit, and it sits just below the
     * next power of 1024, so 1536 gives "1.5 KiB" and 1048576 gives "1.0 MiB" rather than "1024.0
     * KiB".
     */
    private fun humanReadableByteCountBin(bytes: Long): String {
        return if (bytes == Long.MIN_VALUE || bytes < 0) "N/A" else when {
            bytes < 1024L -> "$bytes B"
            bytes <= 0xfffccccccccccccL shr 40 -> String.format("%.1f KiB", bytes.toDouble() / 0x400)
            bytes <= 0xfffccccccccccccL shr 30 -> String.format("%.1f MiB", bytes.toDouble() / 0x100000)
            bytes <= 0xfffccccccccccccL shr 20 -> String.format("%.1f GiB", bytes.toDouble() / 0x40000000)
            bytes <= 0xfffccccccccccccL shr 10 -> String.format("%.1f TiB", bytes.toDouble() / 0x10000000000L)
            // For PiB and EiB the bytes are shifted down first, so the divisor stays 2^40.
            bytes <= 0xfffccccccccccccL -> String.format("%.1f PiB", (bytes shr 10).toDouble() / 0x10000000000L)
            else -> String.format("%.1f EiB", (bytes shr 20).toDouble() / 0x10000000000L)
        }
    }

    /**
     * Refresh the disks
     */
    private fun updateDisks() {
        // The loading flag is set on the main scope while the volume scan below runs in its own IO
        // coroutine.
        viewModelScope.launch {
            _loadingState.value = LoadingState(true)
        }
        // Filled only by the IO coroutine, then copied with toList before it is published.
        val entries: MutableList<FeemFileOrFolder> = mutableListOf()
        viewModelScope.launch (Dispatchers.IO) {
            // StorageVolume.directory and mediaStoreVolumeName need API 30 (R). Older versions get
            // a single entry for the primary external storage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Log.d("FEEM", "about to get disks")
                val sm =
                    getApplication<Application>().getSystemService(Context.STORAGE_SERVICE) as StorageManager
                val volumes: List<StorageVolume> = sm.storageVolumes
                Log.d("FEEM", "number of storage volumes is ${volumes.size}")
                for (vol in volumes) {
                    if (vol.state == null) {
                        Log.d("FEEM", "skipping volume reason null")
                        continue
                    }
                    // Only volumes that are mounted, read-write or read-only, are listed. Null,
                    // unmounted or ejected states are skipped.
                    if (vol.state != Environment.MEDIA_MOUNTED && vol.state != Environment.MEDIA_MOUNTED_READ_ONLY) {
                        Log.d("FEEM", "skipping volume for wrong state ${vol.state}")
                        continue
                    }
                    val dir = vol.directory
                    if (dir == null) {
                        Log.d("FEEM", "skipping volume because cannot be converted to directory")
                        continue
                    }

                    val path = dir.path
                    // The media store volume name is the label, and the mount path is used when it
                    // is null.
                    val name = vol.mediaStoreVolumeName ?: path
                    entries.add(
                        FeemFileOrFolder(
                            type = Type.Disk,
                            fileName = name,
                            description = vol.getDescription(getApplication()),
                            filePath = path
                        )
                    )
                }
                viewModelScope.launch {
                    _fileOrFoldersList.value = entries.toList()
                    _loadingState.value = LoadingState(false)
                }
            } else {
                val dir = Environment.getExternalStorageDirectory()
                val path = dir.absolutePath
                // Example: totalSpace 100 GiB and freeSpace 25 GiB give the description "75.00% /
                // 100.0 GiB".
                val usedSpace = dir.totalSpace - dir.freeSpace
                val percentFull = usedSpace * 100.0f / dir.totalSpace
                val diskText =
                    (String.format("%.2f", percentFull) + "% / " + humanReadableByteCountBin(dir.totalSpace))
                entries.add(FeemFileOrFolder(Type.Disk, path, diskText, path))
                viewModelScope.launch {
                    _fileOrFoldersList.value = entries.toList()
                    _loadingState.value = LoadingState(false)
                }
            }
        }

    }

    /**
     * Refresh files in the folder
     * @param folder where to get the list of files from
     */
    fun updateFolderFiles(folder: String) {
        // A progress of -1 marks that the entry count is not known yet.
        viewModelScope.launch {
            _loadingState.value = LoadingState(loading = true, progress = -1, max = 100)
        }
        viewModelScope.launch (Dispatchers.IO) {
            val dir = File(folder)
            // listFiles returns null when the path is not a readable directory. The view then
            // shows the disk list instead.
            val filearray = dir.listFiles()
            if (filearray == null) {
                updateDisks()
            } else {
                viewModelScope.launch {
                    _loadingState.value = LoadingState(loading = true, progress = 0, max = filearray.size)
                }
                // The ".." entry stays first; at the filesystem root it leads back to the disk list ("").
                val entries: MutableList<FeemFileOrFolder> = mutableListOf(FeemFileOrFolder(Type.Folder, "..", "", dir.parent ?: ""))
                // Directories come before files, and then names are compared case-insensitively.
                // For example, file "A.txt" and folders "c" and "b" sort as b, c, A.txt.
                filearray.sortWith{ o1: File, o2: File ->
                    if (o1.isDirectory && !o2.isDirectory) {
                        return@sortWith -1
                    } else if (!o1.isDirectory && o2.isDirectory){
                        return@sortWith 1
                    }
                    return@sortWith o1.name.lowercase().compareTo(o2.name.lowercase())
                }
                // progressCount also counts unreadable entries, so it can reach filearray.size.
                var progressCount = 0
                val progressSize = filearray.size
                var t = System.currentTimeMillis()
                for (fi in filearray) {
                    progressCount++
                    val ct = System.currentTimeMillis()
                    // Progress is published at most about once per second, which limits
                    // main-thread updates on large folders.
                    if (ct - t > 1000) {
                        viewModelScope.launch {
                            _loadingState.value = LoadingState(loading = true, progress = progressCount, max = progressSize)
                        }
                        t = ct
                    }
                    // Entries the app cannot read are left out of the list.
                    if (!fi.canRead()) {
                        continue
                    }
                    if (fi.isDirectory) {
                        entries.add(FeemFileOrFolder(Type.Folder, fi.name, "", fi.absolutePath))
                    } else {
                        // Files show their size as the description, and folders show an empty one.
                        entries.add(FeemFileOrFolder(Type.File, fi.name, humanReadableByteCountBin(fi.length()), fi.absolutePath))
                    }

                }
                viewModelScope.launch {
                    // A scan overtaken by a later gotoFolder shows nothing.
                    if (_uiState.value.currentPath != folder) return@launch
                    _fileOrFoldersList.value = entries
                    _loadingState.value = LoadingState(loading = false)
                }
            }
        }

    }

    /**
     * Refresh files
     */
    fun updateFiles(filepath: String) {
        // An empty path stands for the disk list, which is also where ".." at a filesystem root
        // leads.
        if (filepath == "") {
            updateDisks()
        } else {
            updateFolderFiles(filepath)
        }
    }

    /**
     * uiState is updated before the listing starts, so the currentPath check in updateFolderFiles
     * compares against this path.
     */
    fun gotoFolder(filepath : String) {
        viewModelScope.launch {
            _uiState.value = FolderSelectUiState(
                currentPath = filepath
            )
            updateFiles(filepath)
        }
    }

}
