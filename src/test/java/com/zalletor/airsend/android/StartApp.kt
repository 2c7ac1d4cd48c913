/*
 * Runs one app screen under Robolectric, chosen by the activity and extras system properties, and
 * prints what came up. For MainActivity, it builds the activity and the service from the intent
 * the activity started, then waits for the service thread and prints its state. Any other screen
 * is launched for a result. If it reaches RESUMED, the semantics tree is printed and the window is
 * drawn into a PNG; otherwise its result code is printed.
 */
package com.zalletor.airsend.android

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowWebView
import java.io.File

/**
 * Starts the app in its host, Robolectric (see README): `mvn -B test -Dtest=StartApp`, or with
 * `-Dactivity=ActivitySelector|ActivityFileBrowser|ActivityFolderSelect -Dextras=destination=me`.
 * MainActivity comes up with its bridge, FeemPlugin and FeemService over the engine stand-in; a
 * Compose screen prints its semantics tree and is saved as target/screen-<name>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // An unset or blank property means MainActivity. The name must be a class in this package,
        // or Class.forName throws.
        val name = System.getProperty("activity").takeUnless { it.isNullOrBlank() } ?: "MainActivity"
        val intent = Intent(ApplicationProvider.getApplicationContext(), Class.forName("com.zalletor.airsend.android.$name"))
        // Extras are comma-separated key=value pairs and all become strings. Items without '=' are
        // dropped. The limit of 2 keeps later '=' in the value: "a=b=c" gives key a, value "b=c".
        System.getProperty("extras").orEmpty().split(',').filter { '=' in it }.forEach {
            val (key, value) = it.split('=', limit = 2)
            intent.putExtra(key, value)
        }

        if (name == "MainActivity") {
            // The same WebView package info that MainActivityTest.setUp registers.
            ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
                packageName = "com.google.android.webview"
                versionName = "120.0.6099.230"
            })
            val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            println("MainActivity is up; Capacitor plugin Feem loaded: ${activity.bridge.getPlugin("Feem") != null}")
            val serviceIntent = shadowOf(activity).nextStartedService
            println("onResume started ${serviceIntent?.component?.className}")
            val service = Robolectric.buildService(FeemService::class.java, serviceIntent).create().startCommand(0, 1).get()
            // Waits at most 5000 ms for the service thread before reading its state.
            service.serviceThread.join(5000)
            println("FeemService running: ${service.isRunning}; engine alias: ${service.alias()}; downloads: ${FeemService.downloadsPathForDevice("")}")
            return
        }

        // use closes the scenario once the output is written.
        ActivityScenario.launchActivityForResult<Activity>(intent).use { scenario ->
            compose.waitForIdle()
            // Screens that finish at once, such as one with no destination, never reach RESUMED.
            if (scenario.state.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)) {
                println(compose.onRoot().printToString())
                val png = File("target/screen-$name.png")
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    // The bitmap matches the decor view's size. NATIVE graphics mode makes the
                    // drawing produce real pixels.
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                println("$name is up; screenshot: ${png.absolutePath}")
            } else {
                println("$name finished at once (state ${scenario.state}); result code ${scenario.result.resultCode}")
            }
        }
    }
}
