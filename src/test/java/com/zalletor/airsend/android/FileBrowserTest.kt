/*
 * Robolectric tests build a small folder tree in a temporary folder and register it as a mounted
 * storage volume next to an unmounted one. They then drive the two Compose picker screens through
 * their semantics tree and check the result intent each screen returns. The third test calls the
 * plugin method through the activity's bridge and answers the folder select it starts. The launch,
 * waitForText, open and rows helpers find rows only by their visible text. setUp also clears
 * FeemService's static state, so the event queue starts empty in each test.
 */
package com.zalletor.airsend.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Process
import android.os.storage.StorageManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.getcapacitor.JSObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File

/** ActivityFileBrowser, ActivityFolderSelect and FeemPlugin.changeDownloadFolderOld, on folders made here. */
@RunWith(RobolectricTestRunner::class)
class FileBrowserTest {

    /**
     * An empty rule launches no activity of its own; the tests start each screen through
     * ActivityScenario, and the rule queries whatever Compose content is showing.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The folder is deleted after each test, so every test gets a fresh tree and fresh volumes.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var docs: File

    @Before
    fun setUp() {
        // Sets the WebView package and clears FeemService.thiz and its queue of unpublished
        // events, so the last test sees only the events it causes.
        MainActivityTest().setUp()
        val disk = tmp.newFolder("disk")
        docs = File(disk, "docs")
        // The rows expect music before Zeta and a.bin before B.txt, with folders before files,
        // which plain character order would not give.
        File(docs, "Zeta").mkdirs()
        File(docs, "music").mkdirs()
        // Three bytes are listed as "3 B"; the 2048 bytes of a.bin are listed as "2.0 KiB" (2048 /
        // 1024 = 2.0).
        File(docs, "B.txt").writeText("abc")
        File(docs, "a.bin").writeBytes(ByteArray(2048))
        // The device's part: one mounted volume on our folder, one unmounted that must not be listed.
        val storage = shadowOf(context.getSystemService(StorageManager::class.java))
        // The label "Test disk" is the text of the volume's row on the first screen.
        storage.addStorageVolume(StorageVolumeBuilder("disk1", disk, "Test disk", Process.myUserHandle(), Environment.MEDIA_MOUNTED).build())
        storage.addStorageVolume(StorageVolumeBuilder("disk2", tmp.newFolder("gone"), "Gone disk", Process.myUserHandle(), Environment.MEDIA_UNMOUNTED).build())
    }

    /** Starts the screen by the intent FeemPlugin sends; with no destination it must finish at once. */
    private fun launch(screen: Class<out Activity>, destination: String?): ActivityScenario<Activity> {
        // Launching for a result lets scenario.result be read once the screen finishes; a null
        // destination puts a null extra.
        val scenario = ActivityScenario.launchActivityForResult<Activity>(Intent(context, screen).putExtra("destination", destination))
        // Without a destination, the screen must already be destroyed and report RESULT_CANCELED
        // when launch returns.
        if (destination == null) {
            assertEquals(Lifecycle.State.DESTROYED, scenario.state)
            assertEquals(Activity.RESULT_CANCELED, scenario.result.resultCode)
        }
        return scenario
    }

    /**
     * Waits up to 5000 ms for a clickable node whose text matches exactly, and throws on timeout.
     */
    private fun waitForText(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty()
    }

    private fun open(text: String) {
        waitForText(text)
        // onNodeWithText needs exactly one match, so a text shown twice fails here.
        compose.onNodeWithText(text).performClick()
    }

    /** The texts of the clickable rows (and buttons), in screen order. */
    private fun rows(): List<String> = compose.onAllNodes(hasClickAction() and hasText("", substring = true))
        .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString(" ") }

    @Test
    fun fileBrowserListsDisksFoldersAndFilesAndSendsTheCheckedFiles() {
        // The first launch only checks the early finish; the second one is the screen under test.
        launch(ActivityFileBrowser::class.java, null)
        val scenario = launch(ActivityFileBrowser::class.java, "device-1")
        waitForText("Test disk")
        compose.onNodeWithText("Gone disk").assertDoesNotExist()
        open("Test disk")
        open("docs")
        waitForText("..")
        // ".." leads the list. The Send button counts the checked files, starting at 0.
        assertEquals(listOf("..", "music", "Zeta", "a.bin 2.0 KiB", "B.txt 3 B", "Send 0"), rows())

        // Each file's check box is found as the toggleable node beside its name.
        compose.onNode(isToggleable() and hasAnySibling(hasText("a.bin"))).performClick()
        compose.onNode(isToggleable() and hasAnySibling(hasText("B.txt"))).performClick()
        compose.onNodeWithText("Send 2").performClick()

        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        val data = scenario.result.resultData
        assertEquals(2, data.getIntExtra("count", 0))
        // The uris extra holds plain file paths; comparing as a set ignores their order.
        assertEquals(setOf(File(docs, "a.bin").path, File(docs, "B.txt").path), data.getStringArrayExtra("uris")!!.toSet())
        assertEquals("device-1", data.getStringExtra("destination"))
    }

    @Test
    fun folderSelectListsDisksAndFoldersAndReturnsThePickedFolder() {
        launch(ActivityFolderSelect::class.java, "")
        val scenario = launch(ActivityFolderSelect::class.java, "device-1")
        waitForText("Test disk")
        compose.onNodeWithText("Gone disk").assertDoesNotExist()
        // On the disk list no folder is open yet, so Select stays disabled.
        compose.onNodeWithText("Select").assertIsNotEnabled()
        open("Test disk")
        open("docs")
        waitForText("..")
        assertEquals(listOf("..", "music", "Zeta", "a.bin 2.0 KiB", "B.txt 3 B", "Select"), rows())

        open("Zeta")
        // Opening Zeta makes it the current folder, and Select enables only then.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Select") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Select").performClick()

        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        assertEquals(File(docs, "Zeta").path, scenario.result.resultData.getStringExtra("selectedFolder"))
        assertEquals("device-1", scenario.result.resultData.getStringExtra("destination"))
    }

    /** Calls changeDownloadFolderOld through the bridge and answers the folder select it starts with the picked folder. */
    private fun changeDownloadFolder(activity: MainActivity, folder: String): FeemPluginTest.Call {
        // The call carries destination device-7. Its resolved and rejected fields are read after
        // the plugin handles it.
        val call = FeemPluginTest.Call("changeDownloadFolderOld", JSObject().put("destination", "device-7"))
        activity.bridge.getPlugin("Feem").invoke("changeDownloadFolderOld", call)
        // The plugin starts ActivityFolderSelect for a result; the shadow records that intent
        // instead of running the screen.
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(ActivityFolderSelect::class.java.name, started.component!!.className)
        assertEquals("device-7", started.getStringExtra("destination"))
        val picked = Intent().putExtra("selectedFolder", folder).putExtra("destination", started.getStringExtra("destination"))
        // Delivers RESULT_OK with the picked folder, as if the folder select had returned it.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, picked)
        assertNull(call.rejected)
        return call
    }

    @Test
    fun changeDownloadFolderOldPublishesThePickedFolderAndOnlyToastsAMissingOne() {
        val activity = MainActivityTest.start(Intent(Intent.ACTION_MAIN))
        val missing = File(docs, "missing").path
        // A folder that does not exist still resolves the call, but only shows a toast.
        assertNotNull(changeDownloadFolder(activity, missing).resolved)
        assertEquals("folder does not exist: $missing", ShadowToast.getTextOfLatestToast())
        // With no service, any published event would wait in this queue, so an empty queue means
        // nothing was published.
        assertTrue(FeemService.unpublishedEvents.isEmpty())

        assertNotNull(changeDownloadFolder(activity, docs.path).resolved)
        // Fails unless exactly one event was queued, here the one from the existing folder.
        val event = MainActivityTest.publishedEvent("EVENT_CHANGE_DOWNLOAD_FOLDER_FOR_DEVICE")
        assertEquals("device-7", event.getString("device_id"))
        assertEquals(docs.path, event.getString("folder"))
    }
}
