/*
 * Hosts the app's Capacitor web bridge, registers its native plugins, keeps the screen on, and
 * turns share intents from other apps into upload requests. Shares arrive through onNewIntent.
 * handleActivityIntent then moves to a worker thread and sends plain text to the clipboard. Stream
 * URIs become FileUtil.UploadFile sets, which createPendingFiles serialises to JSON and publishes
 * through FeemService. Other in-process code sends local broadcasts to bReceiver to open a URL,
 * show a toast or close the task; the receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.zalletor.airsend.android;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.community.admob.AdMob;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity implements Application.ActivityLifecycleCallbacks, LifecycleObserver  {

    /**
     * Action strings for local broadcasts. A sender puts the URL in the extra "url" and the toast
     * text in the extra "message", and the receiver drops an intent that lacks its extra.
     */
    public static final String EVENT_OPEN_URL = "com.zalletor.feem.OPEN_URL";
    public static final String EVENT_ALERT = "com.zalletor.feem.ALERT";
    public static final String EVENT_QUIT = "com.zalletor.feem.QUIT";
    private static final String TAG = "[FEEM]";

    /**
     * Set in onCreate and used again by onDestroy, so the receiver is unregistered from the same
     * manager instance.
     */
    LocalBroadcastManager bManager;
    /**
     * Dispatches on the action; only these three actions reach it, because the IntentFilter built
     * in onCreate lists exactly those.
     */
    private BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(EVENT_OPEN_URL)) {
                String url = intent.getStringExtra("url");
                if (url == null) {
                    return;
                }
                // Hands the URL to whichever app handles ACTION_VIEW for it, such as a browser.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            } else if (intent.getAction().equals(EVENT_QUIT)) {
                finishAndRemoveTask();
            } else if (intent.getAction().equals(EVENT_ALERT)) {
                String message = intent.getStringExtra("message");
                if (message == null) {
                    return;
                }
                // runOnUiThread shows the toast at once when already on the UI thread and
                // otherwise posts it there.
                runOnUiThread(() -> {
                    Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                });
            }
        }
    };


    /**
     * These lifecycle callbacks only log. They fire for every activity in the application once
     * onCreate registers them, which happens only on API 29 and above.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        Log.i(TAG, "activity created");
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.i(TAG, "activity resumed");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.i(TAG, "application paused");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.i(TAG, "activity stopped");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.i(TAG, "activity destroyed");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered ahead of super.onCreate, where BridgeActivity sets up the bridge that loads
        // registered plugins.
        this.registerPlugin(FeemPlugin.class);
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate started");

        // Activity.registerActivityLifecycleCallbacks exists only from API 29, so older devices
        // skip the logging callbacks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            registerActivityLifecycleCallbacks(this);
        }
        this.registerPlugin(AdMob.class);

        bManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(EVENT_OPEN_URL);
        intentFilter.addAction(EVENT_ALERT);
        intentFilter.addAction(EVENT_QUIT);
        bManager.registerReceiver(bReceiver, intentFilter);

        // Keeps the display from timing out while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A share that launched the activity reaches onNewIntent already: BridgeActivity's
        // super.onCreate hands the launch intent there, as later shares to the running activity.
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "on new intent started");
        handleActivityIntent(intent);
    }

    /**
     * Called with each intent delivered to onNewIntent, and a null intent is ignored. The action
     * and type are read here, before the thread starts, and captured by the Runnable.
     */
    void handleActivityIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        String type = intent.getType();

        Uri data = intent.getData();

        if (data != null) {
            Log.d("feem", "action " + action + " type " + type + " data; " + data);
        } else {
            Log.d("feem", "action " + action + " type " + type + " data; " + "null;");
        }

        // resolve the shared content off the UI thread
        new Thread(new Runnable() {
            public void run() {
                // Get intent, action and MIME type
                if (Intent.ACTION_SEND.equals(action) && type != null) {
                    if ("text/plain".equals(type)) {
                        handleSendText(intent); // Handle text being sent
                    } else {
                        handleSendFile(intent); // Handle single file being sent
                    }
                } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
                    handleSendMultipleFiles(intent); // Handle multiple files being sent
                }
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroyed");
        // Pairs with the registration in onCreate so the manager no longer holds a receiver tied
        // to this finished activity.
        bManager.unregisterReceiver(bReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume started");

        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfo = am.getRunningAppProcesses();
        // Only the first entry of the process list is checked. Lower importance values mean more
        // important, so IMPORTANCE_FOREGROUND (100) passes and IMPORTANCE_VISIBLE (200) does not.
        // Android 8 and later refuse startService from background apps, and this check avoids that
        // case.
        if (processInfo != null && processInfo.get(0).importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            startService(new Intent(this, FeemService.class));
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.e(TAG, "activity on trim memory " + level);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    protected void onMoveToForeground() {

    }

    /**
     * Builds {"files":[{"filename":...,"fileurl":...}, ...]} with one entry per set element, in
     * the set's iteration order, and publishes the string under "EVENT_CREATE_PENDING_UPLOADS_2".
     * An empty set still publishes {"files":[]}. A failure goes to Crashlytics with the payload
     * built so far, under the key "handleSendMultipleFiles" for both callers.
     */
    void createPendingFiles(Set<FileUtil.UploadFile> files) {
        final JSONObject jsonPayload = new JSONObject();
        try {
            JSONArray filesJson = new JSONArray();
            for (final FileUtil.UploadFile file : files) {
                final JSONObject fileJson = new JSONObject();
                fileJson.put("filename", file.filename);
                fileJson.put("fileurl", file.fileurl);
                filesJson.put(fileJson);
            }
            jsonPayload.put("files", filesJson);
            Log.i(TAG, "sending files " + jsonPayload.toString());
            FeemService.publishEvent("EVENT_CREATE_PENDING_UPLOADS_2", jsonPayload.toString());

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCustomKey("handleSendMultipleFiles", jsonPayload.toString());
            crashlytics.recordException(e);
        }
    }

    void handleSendText(Intent intent) {
        final String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
            // This runs on the worker thread, so the clipboard write and toast are posted to the
            // UI thread. A share without EXTRA_TEXT is ignored.
            runOnUiThread(() -> {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", sharedText);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, "Copied: " + sharedText, Toast.LENGTH_SHORT).show();
            });
        }
    }

    void handleSendFile(Intent intent) {
        final Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri == null) {
            return;
        }
        String fileUrl = uri.toString();

        // Asks to keep read access after this activity ends. It throws when the provider granted
        // no persistable permission; that is logged and ignored, so the upload still goes ahead.
        try {
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The single file is wrapped in a one-element set so it takes the same
            // createPendingFiles path as multi-file shares.
            FileUtil.UploadFile file = new FileUtil.UploadFile();
            file.filename = FileUtil.getFileName(this, fileUrl);
            file.fileurl = fileUrl;
            Log.d("FEEM", "handling file " + fileUrl + " with filename " + file.filename);

            Set<FileUtil.UploadFile> files = new HashSet<>();
            files.add(file);
            createPendingFiles(files);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCustomKey("handleSendFile", uri.toString());
            crashlytics.recordException(e);
        }
    }

    void handleSendMultipleFiles(Intent intent) {

        final ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (uris != null) {
            Set<FileUtil.UploadFile> files = new HashSet<>();

            // Each URI has its own try block. A URI whose name lookup fails is reported to
            // Crashlytics and skipped, while the rest are still published.
            for (Uri uri : uris) {
                try {
                    String fileUrl = uri.toString();

                    try {
                        getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // On API 29 and later, media location metadata is redacted unless the app
                    // holds ACCESS_MEDIA_LOCATION and asks for the original. The rewritten URI
                    // then becomes the stored fileurl.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_MEDIA_LOCATION) ==
                                PackageManager.PERMISSION_GRANTED) {
                            uri = MediaStore.setRequireOriginal(uri);
                            fileUrl = uri.toString();
                        }
                    }

                    FileUtil.UploadFile file = new FileUtil.UploadFile();
                    file.filename = FileUtil.getFileName(this, fileUrl);
                    file.fileurl = fileUrl;

                    files.add(file);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.setCustomKey("handleSendMultipleFiles", uri.toString());
                    crashlytics.recordException(e);
                }
            }
            // Published even when every URI failed, in which case the payload's files list is
            // empty.
            createPendingFiles(files);
        }
    }
}
