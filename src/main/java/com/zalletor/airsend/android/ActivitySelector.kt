/*
 * Lets the user choose items from image, video, audio and app screens and send them to the target
 * named in the "destination" extra. ActivitySelector asks for ACCESS_MEDIA_LOCATION on Android 10
 * and later, then composes Tabs, which switches between four screens that all share one
 * MediaStoreViewModel. Tabs watches the model's includedItemsFlow. Only while that flow holds
 * items does it add SendSelectedItems at the bottom, whose buttons either clear the selection or
 * call sendAllSelectedItems with the activity and destination. The two previews render the send
 * bar without a model, and a three-tab mock of the tab row.
 */
package com.zalletor.airsend.android

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import com.zalletor.airsend.android.mediastoremanager.ui.ApkScreen
import com.zalletor.airsend.android.mediastoremanager.ui.AudioScreen
import com.zalletor.airsend.android.mediastoremanager.ui.ImageScreen
import com.zalletor.airsend.android.mediastoremanager.ui.VideoScreen
import com.zalletor.airsend.android.mediastoremanager.viewmodels.MediaStoreViewModel
import com.zalletor.airsend.android.ui.theme.AndroidTheme

class ActivitySelector : ComponentActivity() {

    /**
     * viewModels() creates the model lazily and keeps it across configuration changes; the same
     * instance goes to every tab screen and to the send bar.
     */
    private val modelMediaStore: MediaStoreViewModel by viewModels()

    val REQUEST_PERMISSION_ACCESS_MEDIA_LOCATION = 700

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        WindowCompat.setDecorFitsSystemWindows(window, true)

        // A missing extra becomes an empty string here, so the activity keeps running, and that
        // empty value is what sendAllSelectedItems later receives.
        val name = intent.getStringExtra("destination") ?: ""

        // registerForActivityResult must be called before the activity reaches STARTED, which is
        // why the launcher is built here in onCreate rather than when it is needed.
        val permissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
                if (!isGranted) {
                    Toast.makeText(applicationContext, "media_access_location permission not granted", Toast.LENGTH_LONG).show()
                }
            }

        // ACCESS_MEDIA_LOCATION exists only from API 29 (Q), so older devices skip the request
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_MEDIA_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // The request is launched only when the permission is not yet granted, so a user
                // who already granted it sees no dialog.
                permissionLauncher.launch(Manifest.permission.ACCESS_MEDIA_LOCATION)
            }
        }

        setContent {
            AndroidTheme {
                Tabs(modelMediaStore, this, name)
            }
        }
    }
}

/**
 * Draws one tab's icon, tinted with the theme's onBackground color and padded by 10dp; the empty
 * content description gives it no spoken label.
 */
@Composable
fun FeemTab(drawableId: Int, selected: Boolean) {
    Icon(
        painterResource(id = drawableId),
        "",
        tint = MaterialTheme.colors.onBackground,
        modifier = Modifier.padding(10.dp)
    )
}

/**
 * Lays out the tab row on top, the chosen screen filling the middle, and the send bar at the
 * bottom. tabNum drives both the row and the when block, so their orders must match: 0 images, 1
 * videos, 2 audio, 3 apps.
 */
@Composable
fun Tabs(
    modelMediaStore: MediaStoreViewModel,
    activity: Activity,
    destination: String
) {
    // remember keeps the tab across recompositions but not across activity recreation, so after a
    // rotation the first tab is shown again.
    var tabNum by remember { mutableStateOf(0) }
    // Reading .value below subscribes this composable, so each new emission recomposes both the
    // count and the bar's visibility.
    val selectedItemsState = modelMediaStore.includedItemsFlow.collectAsState()
    AndroidTheme {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colors.background)
                .padding(WindowInsets.systemBars.asPaddingValues()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            TabRow(
                modifier = Modifier,
                selectedTabIndex = tabNum,
                backgroundColor = MaterialTheme.colors.background,
                contentColor = MaterialTheme.colors.onBackground
            ) {
                // Each Tab only writes tabNum; that write triggers recomposition, which updates
                // selectedTabIndex and the shown screen together.
                Tab(
                    selected = tabNum == 0,
                    onClick = {
                        tabNum = 0
                    }
                ) {
                    FeemTab(R.drawable.ic_baseline_image_24, tabNum == 0)
                }
                Tab(selected = tabNum == 1, onClick = {
                    tabNum = 1
                }) {
                    FeemTab(R.drawable.ic_baseline_video_library_24, tabNum == 1)
                }
                Tab(selected = tabNum == 2, onClick = {
                    tabNum = 2
                }) {
                    FeemTab(R.drawable.ic_baseline_library_music_24, tabNum == 2)
                }
                Tab(selected = tabNum == 3, onClick = {
                    tabNum = 3
                }) {
                    FeemTab(R.drawable.ic_baseline_apps_24, tabNum == 3)
                }
            }

            // Show content based on selected tab
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(MaterialTheme.colors.background)
                    .padding(16.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The tab clicks only ever set tabNum to a value from 0 to 3, so the when needs no
                // else branch.
                when (tabNum) {
                    0 -> ImageScreen(modelMediaStore, activity)
                    1 -> VideoScreen(modelMediaStore, activity)
                    2 -> AudioScreen(modelMediaStore, activity)
                    3 -> ApkScreen(modelMediaStore, activity)
                }
            }

            // The bar appears only while at least one item is included. Because the content Box
            // above has weight(1f), that Box gives up exactly the bar's height when the bar
            // appears.
            if (selectedItemsState.value.isNotEmpty())
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            start = 0.dp,
                            top = 0.dp,
                            end = 0.dp,
                            bottom = WindowInsets.navigationBars.asPaddingValues()
                                .calculateBottomPadding()
                        ),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The size of the collected value is passed as count; for example, three
                    // included items give a "Send: 3" label.
                    SendSelectedItems(
                        selectedItemsState.value.size,
                        modelMediaStore,
                        activity,
                        destination
                    )
                }
        }
    }
}

/**
 * The model and activity are nullable so that the preview can render this bar without them; when
 * either is null, the matching button does nothing.
 */
@Composable
fun SendSelectedItems(
    count: Int,
    modelMediaStore: MediaStoreViewModel?,
    activity: Activity?,
    destination: String
) {
    AndroidTheme {
        Box(
            modifier = Modifier
                .background(MaterialTheme.colors.background)
                .padding(2.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Cancel takes weight 1 and Send takes weight 2 of the width left after the fixed
                // 8dp spacer. For example, a 332dp row leaves 324dp, split into 108dp for cancel
                // and 216dp for send.
                Button(
                    onClick = { if (modelMediaStore != null) modelMediaStore.cancelAllSelectedItems() },
                    modifier = Modifier
                        .weight(1f)
                        .height(60.dp),
                    colors = ButtonDefaults.buttonColors(
                        MaterialTheme.colors.error
                    )
                ) {
                    Icon(
                        painterResource(id = R.drawable.ic_baseline_cancel_24),
                        ""
                    )
                }
                Spacer(Modifier.width(8.dp))
                // Both checks must pass; without an activity or a model, the click is ignored.
                Button(
                    onClick = {
                        if (activity != null && modelMediaStore != null) modelMediaStore.sendAllSelectedItems(
                            activity,
                            destination
                        )
                    },
                    modifier = Modifier
                        .weight(2f)
                        .height(60.dp)
                ) {
                    Text(text = "Send: $count")
                }
            }
        }
    }
}

/**
 * Uses a fixed count of 3 and the destination "me", with nulls for the model and activity, so
 * clicks in the preview have no effect.
 */
@Composable
@Preview
fun SendSelectedItemsPreview() {
    SendSelectedItems(
        3, null, null, "me"
    )
}

/**
 * A preview mock of the tab row with only three tabs and static text in place of the screens; its
 * tabNum is local and tied to no model.
 */
@Composable
@Preview
fun DefaultFeemTab() {
    var tabNum by remember { mutableStateOf(0) }
    // This Box reads MaterialTheme.colors outside AndroidTheme, so its background takes the
    // default Material colors rather than the app theme.
    Box(
        modifier = Modifier
            .background(MaterialTheme.colors.background),
        contentAlignment = Alignment.TopStart
    ) {
        AndroidTheme {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                TabRow(
                    modifier = Modifier,
                    selectedTabIndex = tabNum,
                    backgroundColor = MaterialTheme.colors.background,
                    contentColor = MaterialTheme.colors.onBackground,
                ) {
                    Tab(
                        selected = tabNum == 0,
                        onClick = {
                            tabNum = 0
                        }
                    ) {
                        FeemTab(R.drawable.ic_baseline_image_24, tabNum == 0)
                    }
                    Tab(selected = tabNum == 1, onClick = {
                        tabNum = 1
                    }) {
                        FeemTab(R.drawable.ic_baseline_video_library_24, tabNum == 1)
                    }
                    Tab(selected = tabNum == 2, onClick = {
                        tabNum = 2
                    }) {
                        FeemTab(R.drawable.ic_baseline_library_music_24, tabNum == 2)
                    }
                }

                // Show content based on selected tab
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .background(MaterialTheme.colors.background)
                        .padding(16.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The same text is shown whichever tab is selected.
                    Text("hello Music", color = MaterialTheme.colors.onBackground)
                }
            }
        }
    }
}
