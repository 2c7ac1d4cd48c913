package com.zalletor.airsend.android

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import com.zalletor.airsend.android.mediastoremanager.viewmodels.MediaStoreViewModel
import com.zalletor.airsend.android.ui.theme.AndroidTheme

class ActivitySelector : ComponentActivity() {

    private val modelMediaStore: MediaStoreViewModel by viewModels()

    val REQUEST_PERMISSION_ACCESS_MEDIA_LOCATION = 700

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        WindowCompat.setDecorFitsSystemWindows(window, true)

        // Here a missing extra does not close the activity; Tabs gets an empty string instead.
        val name = intent.getStringExtra("destination") ?: ""

        // AndroidX requires result launchers to be registered before the activity is started, so
        // this registration belongs in onCreate.
        val permissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
                if (!isGranted) {
                    // A denial only shows a toast; the tabs are still shown.
                    Toast.makeText(applicationContext, "media_access_location permission not granted", Toast.LENGTH_LONG).show()
                }
            }

        // ACCESS_MEDIA_LOCATION exists only from Android 10 (Q), so older devices never request
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_MEDIA_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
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
