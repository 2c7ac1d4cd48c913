/*
 * Robolectric tests start MainActivity with various intents and check its bridge plugin, its start
 * of FeemService, its handling of shared text and files, and its local broadcast receiver. setUp
 * clears FeemService's static instance and event queue. With no service, published events stay in
 * that queue, and the tests read them from there. The static helpers start, waitFor,
 * publishedEvent and filesOf are also used by FileBrowserTest, whose setUp calls this class's
 * setUp. Share handling runs on a worker thread, so the assertions wait by idling the main looper
 * in a polling loop.
 */
package com.zalletor.airsend.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // Registers a current WebView package with the shadow before any activity starts, so a
        // query for it returns this info.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // A leftover instance from an earlier test would hide the queue of unpublished events from
        // this one.
        FeemService.thiz = null;
        FeemService.unpublishedEvents.clear();
    }

    static MainActivity start(Intent intent) {
        // setup() drives the activity through create, start, resume and becoming visible.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Runs the main looper until the condition holds (the shares are handled on a worker thread). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Ten-second deadline. Each pass idles the main looper and then sleeps 10 ms so the worker
        // thread can progress.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The one event queued by FeemService.publishEvent while no service exists. */
    static JSONObject publishedEvent(String name) throws Exception {
        waitFor(() -> {
            // The queue is filled from another thread, so it is read under the same mutex
            // FeemService names for it.
            synchronized (FeemService.mutexUnpublishedEvents) {
                return !FeemService.unpublishedEvents.isEmpty();
            }
        });
        // A second queued event fails here, so each test must cause exactly one.
        assertEquals(1, FeemService.unpublishedEvents.size());
        FeemService.UnpublishedEvent event = FeemService.unpublishedEvents.get(0);
        assertEquals(name, event.event);
        // The event's message is a JSON string.
        return new JSONObject(event.message);
    }

    /**
     * Collects one field from each object in the message's files array into a set. Order is
     * dropped and duplicates collapse, e.g. two files give {"a.txt", "b.mp4"}.
     */
    static Set<String> filesOf(JSONObject message, String key) throws Exception {
        JSONArray files = message.getJSONArray("files");
        Set<String> values = new HashSet<>();
        for (int i = 0; i < files.length(); i++) {
            values.add(files.getJSONObject(i).getString(key));
        }
        return values;
    }

    @Test
    public void startsBridgeWithPluginAndStartsTheService() throws InterruptedException {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        assertNotNull(activity.getBridge().getPlugin("Feem"));

        // The shadow records the service start without running it, so the test builds the service
        // from that same intent.
        Intent serviceIntent = shadowOf(activity).getNextStartedService();
        assertEquals(FeemService.class.getName(), serviceIntent.getComponent().getClassName());
        // Flags 0 and start id 1 are passed to onStartCommand.
        FeemService service = Robolectric.buildService(FeemService.class, serviceIntent).create().startCommand(0, 1).get();
        assertSame(service, FeemService.thiz);
        assertTrue(service.isRunning);
        service.serviceThread.join(10_000); // its check_hotspot does not run into the next test
    }

    @Test
    public void sharedTextIsCopiedWithToast() throws Exception {
        // Copying happens off the main thread, so the test polls until the clipboard has a clip.
        MainActivity activity = start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello"));
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        waitFor(clipboard::hasPrimaryClip);
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied: hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharedFileBecomesAPendingUpload() throws Exception {
        Uri uri = Uri.fromFile(folder.newFile("photo.jpg"));
        start(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri));

        JSONObject message = publishedEvent("EVENT_CREATE_PENDING_UPLOADS_2");
        // filename holds the file's name and fileurl holds the URI string as shared.
        assertEquals(Set.of("photo.jpg"), filesOf(message, "filename"));
        assertEquals(Set.of(uri.toString()), filesOf(message, "fileurl"));
    }

    @Test
    public void sharedFilesBecomePendingUploadsAndAShareWithoutStreamIsIgnored() throws Exception {
        // A share with no EXTRA_STREAM. After 200 ms and an idle looper, the test expects nothing
        // to be queued.
        start(new Intent(Intent.ACTION_SEND).setType("image/jpeg"));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FeemService.unpublishedEvents.isEmpty());

        File a = folder.newFile("a.txt");
        File b = folder.newFile("b.mp4");
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(Uri.fromFile(a), Uri.fromFile(b)));
        // Several streams arrive as one list extra, and both files end up in the same single
        // event.
        start(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));

        JSONObject message = publishedEvent("EVENT_CREATE_PENDING_UPLOADS_2");
        assertEquals(Set.of("a.txt", "b.mp4"), filesOf(message, "filename"));
        assertEquals(Set.of(uris.get(0).toString(), uris.get(1).toString()), filesOf(message, "fileurl"));
    }

    @Test
    public void receiverShowsAlertsOpensUrlsAndQuits() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);

        // An alert without a message shows no toast.
        broadcasts.sendBroadcast(new Intent(MainActivity.EVENT_ALERT));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
        broadcasts.sendBroadcast(new Intent(MainActivity.EVENT_ALERT).putExtra("message", "Transfer done"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Transfer done", ShadowToast.getTextOfLatestToast());

        // Drops earlier starts, so the next started activity is the one caused by the URL
        // broadcast.
        shadowOf(activity).clearNextStartedActivities();
        broadcasts.sendBroadcast(new Intent(MainActivity.EVENT_OPEN_URL).putExtra("url", "https://example.com/help"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/help"), view.getData());

        broadcasts.sendBroadcast(new Intent(MainActivity.EVENT_QUIT));
        shadowOf(Looper.getMainLooper()).idle();
        // EVENT_QUIT makes the activity finish.
        assertTrue(activity.isFinishing());
    }
}
