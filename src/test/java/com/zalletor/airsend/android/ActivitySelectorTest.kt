package com.zalletor.airsend.android

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.paging.PagingSource
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zalletor.airsend.android.mediastoremanager.models.FeemApk
import com.zalletor.airsend.android.mediastoremanager.models.FeemAudio
import com.zalletor.airsend.android.mediastoremanager.models.FeemImage
import com.zalletor.airsend.android.mediastoremanager.models.FeemImagesFilter
import com.zalletor.airsend.android.mediastoremanager.models.FeemVideo
import com.zalletor.airsend.android.mediastoremanager.models.FeemVideosFilter
import com.zalletor.airsend.android.mediastoremanager.repository.FeemApkPagingSource
import com.zalletor.airsend.android.mediastoremanager.repository.FeemAudioPagingSource
import com.zalletor.airsend.android.mediastoremanager.repository.FeemImagePagingSource
import com.zalletor.airsend.android.mediastoremanager.repository.FeemVideoPagingSource
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.TimeZone
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ActivitySelectorTest {

    /** The device's MediaStore: rows in SQLite, answering the Bundle queries the app makes on SDK 35. */
    class Media : ContentProvider() {
        val db: SQLiteDatabase = SQLiteDatabase.create(null)
        val cursors = mutableListOf<Cursor>()
        private lateinit var png: File

        override fun onCreate(): Boolean {
            listOf("images", "video", "audio").forEach {
                db.execSQL("CREATE TABLE $it (_id INTEGER PRIMARY KEY, _display_name, bucket_display_name, date_added, date_modified, duration, _size, album, artist)")
            }
            png = File(context!!.cacheDir, "thumb.png")
            png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            // Robolectric's native runtime looks up its JNI classes at the first decode and aborts if that is on a pool thread.
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(png))
            return true
        }

        override fun query(uri: Uri, projection: Array<String>?, args: Bundle?, signal: CancellationSignal?): Cursor {
            val order = args!!.getStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS)!!.joinToString() +
                if (args.getInt(ContentResolver.QUERY_ARG_SORT_DIRECTION) == ContentResolver.QUERY_SORT_DIRECTION_DESCENDING) " DESC" else ""
            return db.query(uri.pathSegments[1], projection, args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION), null, null, null, order,
                "${args.getInt(ContentResolver.QUERY_ARG_OFFSET)},${args.getInt(ContentResolver.QUERY_ARG_LIMIT)}").also { cursors += it }
        }

        /** Thumbnails (ContentResolver.loadThumbnail). */
        override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?) =
            AssetFileDescriptor(ParcelFileDescriptor.open(png, ParcelFileDescriptor.MODE_READ_ONLY), 0, png.length())

        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val zone = TimeZone.getDefault()
    private lateinit var media: Media

    @Before
    fun setUp() {
        // Local days differ from UTC days here: 00:30 on the 11th is still the 10th in UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        media = Robolectric.setupContentProvider(Media::class.java, "media")
    }

    @After
    fun tearDown() = TimeZone.setDefault(zone)

    private fun row(table: String, id: Int, name: String, local: String, artist: String? = null) {
        val time = LocalDateTime.parse(local).atZone(ZoneId.systemDefault()).toEpochSecond()
        media.db.execSQL("INSERT INTO $table (_id, _display_name, date_added, date_modified, duration, artist) VALUES (?, ?, ?, ?, 65000, ?)",
            arrayOf(id, name, time, time, artist))
    }

    /** Three images or videos: two on 2024-03-10 (the last at 23:30), one at 00:30 on 2024-03-11. */
    private fun days(table: String, ext: String) {
        row(table, 1, "a.$ext", "2024-03-10T10:00")
        row(table, 2, "b.$ext", "2024-03-10T23:30")
        row(table, 3, "c.$ext", "2024-03-11T00:30")
    }

    private fun installApp(label: String, packageName: String, version: String) {
        val info = ApplicationInfo().apply { this.packageName = packageName; publicSourceDir = "/data/app/$packageName/base.apk" }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { this.packageName = packageName; versionName = version; applicationInfo = info })
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply { nonLocalizedLabel = label; activityInfo = ActivityInfo().apply { this.packageName = packageName; name = "Main"; applicationInfo = info } })
    }

    /** Starts the picker by the intent FeemPlugin.openSelector sends (openSelectorPending: no destination). */
    private fun launch(destination: String? = "device-1"): ActivityScenario<ActivitySelector> {
        // The shimmer placeholders animate forever: the test drives the compose clock itself.
        compose.mainClock.autoAdvance = false
        val intent = Intent(app, ActivitySelector::class.java)
        destination?.let { intent.putExtra("destination", it) }
        return ActivityScenario.launchActivityForResult(intent)
    }

    /** Runs frames until a node matches (pages and thumbnails load on other threads). */
    private fun await(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        val end = System.currentTimeMillis() + 10_000
        while (compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) {
            assertTrue("timed out waiting for ${matcher.description}", System.currentTimeMillis() < end)
            compose.mainClock.advanceTimeBy(100)
            Thread.sleep(5)
        }
        return compose.onNode(matcher)
    }

    private fun settle() = repeat(5) { compose.mainClock.advanceTimeBy(100) }
    private fun tab(index: Int) = compose.onAllNodes(isSelectable())[index].performClick()
    private fun item(name: String) = await(hasContentDescription(name) and hasClickAction())
    private fun day(date: String) = compose.onNode(isToggleable() and hasAnySibling(hasText(date)))
    private fun top(matcher: SemanticsMatcher) = compose.onNode(matcher).fetchSemanticsNode().boundsInRoot.top

    private fun send(scenario: ActivityScenario<ActivitySelector>, count: Int): Intent {
        await(hasText("Send: $count")).performClick()
        settle()
        scenario.onActivity { assertTrue(it.isFinishing) }
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        return scenario.result.resultData
    }

    private fun uris(result: Intent) = result.getStringArrayExtra("uris")!!.toList()

    /** Jobs 1 and 2: two days under their separators, newest first; single picks and whole days. */
    private fun datedTab(tab: Int, table: String, ext: String) {
        days(table, ext)
        val scenario = launch()
        tab(tab)
        item("a.$ext")
        val tops = listOf(hasText("2024-03-11"), hasContentDescription("c.$ext"), hasText("2024-03-10"), hasContentDescription("a.$ext")).map(::top)
        assertEquals(tops.sorted().distinct(), tops)
        assertEquals(top(hasContentDescription("a.$ext")), top(hasContentDescription("b.$ext")))

        item("a.$ext").performClick()
        await(hasText("Send: 1"))
        day("2024-03-10").performClick()
        await(hasText("Send: 2"))
        day("2024-03-10").assertIsOn()
        day("2024-03-11").performClick()
        await(hasText("Send: 3"))
        // Clearing a day also drops its image picked one by one.
        day("2024-03-10").performClick()
        await(hasText("Send: 1"))
        day("2024-03-10").assertIsOff()
        assertEquals(listOf("content://media/external/$table/media/3"), uris(send(scenario, 1)))
    }

    @Test
    fun imagesTabListsTwoDaysAndSelectsImagesAndWholeDays() = datedTab(0, "images", "jpg")

    @Test
    fun videosTabListsTwoDaysAndSelectsVideosAndWholeDays() = datedTab(1, "video", "mp4")

    @Test
    fun audioTabListsAudioAndSelectsOne() {
        row("audio", 1, "song.mp3", "2024-03-10T10:00", "Singer")
        row("audio", 2, "tune.mp3", "2024-03-11T10:00", "Player")
        val scenario = launch()
        tab(2)
        await(hasText("tune.mp3"))
        compose.onNodeWithText("Player").assertExists()
        await(hasText("song.mp3")).performClick()
        // A track without cover art shows its check mark on the music icon.
        await(hasText("song.mp3") and hasContentDescription(""))
        assertEquals(listOf("content://media/external/audio/media/1"), uris(send(scenario, 1)))
    }

    @Test
    fun appsTabListsInstalledAppsAndSelectsOne() {
        installApp("Notes App", "com.example.notes", "2.1")
        installApp("Maps", "com.example.maps", "1.0")
        val scenario = launch()
        tab(3)
        await(hasText("Maps"))
        await(hasText("Notes App")).performClick()
        assertEquals(listOf("apk://Notes-App__com.example.notes__v2.1__.apk"), uris(send(scenario, 1)))
    }

    @Test
    fun sendBarCountsAcrossTabsReturnsTheSelectionAndCancelClearsIt() {
        days("images", "jpg")
        row("audio", 1, "song.mp3", "2024-03-10T10:00")
        val scenario = launch()
        item("c.jpg").performClick()
        day("2024-03-10").performClick()
        await(hasText("Send: 3"))
        compose.onNode(hasClickAction() and hasAnySibling(hasText("Send: 3"))).performClick()
        settle()
        compose.onNodeWithText("Send:", substring = true).assertDoesNotExist()
        day("2024-03-10").assertIsOff()

        item("a.jpg").performClick()
        tab(2)
        await(hasText("song.mp3")).performClick()
        val result = send(scenario, 2)
        assertEquals(2, result.getIntExtra("count", 0))
        assertEquals(setOf("content://media/external/images/media/1", "content://media/external/audio/media/1"), uris(result).toSet())
        assertEquals("device-1", result.getStringExtra("destination"))
    }

    /** openSelectorPending sends no destination; with ACCESS_MEDIA_LOCATION granted, media asks for originals, apps stay as they are. */
    @Test
    fun pendingStartWithMediaLocationGranted() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_MEDIA_LOCATION)
        days("images", "jpg")
        installApp("Notes App", "com.example.notes", "2.1")
        val scenario = launch(null)
        item("a.jpg").performClick()
        tab(3)
        await(hasText("Notes App")).performClick()
        val result = send(scenario, 2)
        assertEquals("", result.getStringExtra("destination"))
        assertEquals(setOf("content://media/external/images/media/1?requireOriginal=1", "apk://Notes-App__com.example.notes__v2.1__.apk"), uris(result).toSet())
    }

    /** A device without media: every tab is empty, no bar shows, and the picker stays up. */
    @Test
    fun emptyDeviceShowsEmptyTabs() {
        val scenario = launch()
        compose.onAllNodes(isSelectable()).assertCountEquals(4)
        for (i in 0..2) {
            tab(i)
            settle()
            compose.onNode(isToggleable()).assertDoesNotExist()
            compose.onNode(hasClickAction() and !isSelectable()).assertDoesNotExist()
        }
        compose.onNodeWithText("Send:", substring = true).assertDoesNotExist()
        assertEquals(Lifecycle.State.RESUMED, scenario.state)
        assertTrue(media.cursors.isNotEmpty() && media.cursors.all { it.isClosed })
    }

    /** Refreshes at an offset (as after an invalidation), then prepends and appends until the ends. */
    private suspend fun around(source: PagingSource<Int, *>, key: Int, id: (Any?) -> Uri): List<Uri> {
        val refresh = source.load(PagingSource.LoadParams.Refresh(key, 20, false)) as PagingSource.LoadResult.Page<Int, *>
        if (refresh.itemsBefore != PagingSource.LoadResult.Page.COUNT_UNDEFINED) assertEquals(key, refresh.itemsBefore)
        val items = refresh.data.toMutableList()
        var prev = refresh.prevKey
        while (prev != null) {
            val page = source.load(PagingSource.LoadParams.Prepend(prev, 20, false)) as PagingSource.LoadResult.Page<Int, *>
            items.addAll(0, page.data)
            prev = page.prevKey
        }
        var next = refresh.nextKey
        while (next != null) {
            val page = source.load(PagingSource.LoadParams.Append(next, 20, false)) as PagingSource.LoadResult.Page<Int, *>
            items.addAll(page.data)
            next = page.nextKey
        }
        return items.map(id)
    }

    @Test
    fun pagingSourcesLoadEveryItemOnceAroundAnOffset() = runBlocking {
        for (i in 1..30) {
            listOf("images", "video", "audio").forEach { row(it, i, "$i", "2024-03-10T10:%02d".format(i)) }
            installApp("App $i", "com.example.app$i", "1.0")
        }
        val sources = listOf<Pair<PagingSource<Int, *>, (Any?) -> Uri>>(
            FeemImagePagingSource(app, MutableStateFlow(FeemImagesFilter("", listOf()))) to { (it as FeemImage).uri },
            FeemVideoPagingSource(app, MutableStateFlow(FeemVideosFilter("", listOf()))) to { (it as FeemVideo).uri },
            FeemAudioPagingSource(app) to { (it as FeemAudio).uri },
            FeemApkPagingSource(app) to { (it as FeemApk).uri },
        )
        for ((source, id) in sources) {
            val fromStart = around(source, 0, id)
            // 30 rows or apps (the apps tab also lists this app itself), each once.
            assertTrue(fromStart.size >= 30 && fromStart.distinct() == fromStart)
            assertEquals(fromStart, around(source, 25, id))
        }
    }
}
