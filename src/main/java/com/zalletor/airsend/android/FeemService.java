/*
 * Hosts a native transfer engine inside an Android service and gives it Java-side access to
 * platform features. onCreate publishes the instance in the static field thiz, registers a Wi-Fi
 * and Wi-Fi Direct broadcast receiver, starts the engine on a worker thread and replays any events
 * queued while no instance existed. The static methods look up thiz first and return a neutral
 * default when the service is absent. Those methods cover content-URI and document-tree file I/O,
 * thumbnails, permissions, Wi-Fi Direct groups, DNS-SD registration and discovery, and HTTP calls.
 * onDestroy undoes this in a fixed order and then ends the process.
 */
package com.zalletor.airsend.android;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.util.LruCache;
import android.util.Size;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.intentfilter.androidpermissions.PermissionManager;
import com.intentfilter.androidpermissions.models.DeniedPermissions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Started service that owns the engine lifecycle; its state lives partly in instance fields and
 * partly in statics reached through thiz.
 */
public class FeemService extends Service
{
    /**
     * The C++ shared runtime is loaded before the engine library, so it is already in the process
     * when the engine library is loaded.
     */
    static
    {
        System.loadLibrary("c++_shared");
        System.loadLibrary("feem");
    }

    /**
     * Discovery type with the trailing dot; onServiceFound compares against this exact form, while
     * registerDnsSd registers "_feem._tcp" without the dot.
     */
    public static final String SERVICE_TYPE = "_feem._tcp.";

    /**
     * Runs feem_init and then check_hotspot; onDestroy interrupts it and drops the reference.
     */
    Thread serviceThread = null;
    /**
     * Set true on every onStartCommand and false in onDestroy; discoverOthersDnsSd refuses to run
     * while it is false.
     */
    public boolean isRunning = false;
    /**
     * The live service instance, assigned at the start of onCreate and cleared in onDestroy;
     * static methods that need a Context or a native call read it and fall back to a default when
     * it is null.
     */
    static FeemService thiz = null;

    public static String TAG = "FeemService";
    /**
     * Events published before any instance existed, kept in arrival order; every access happens
     * under mutexUnpublishedEvents.
     */
    static List<UnpublishedEvent> unpublishedEvents = new ArrayList<UnpublishedEvent>();

    public static Object mutexUnpublishedEvents = new Object();

    /**
     * Called only on serviceThread; check_hotspot runs only after this call returns.
     */
    native void feem_init();

    native void feem_stop();

    native void feem_network_changed();

    native void feem_trigger_device_discovery();
    native int bogus();
    /**
     * Receives the Wi-Fi Direct group name and passphrase, or two empty strings after the group is
     * removed.
     */
    native void set_wifi_direct(boolean enabled, String ssid, String passphrase);
    /**
     * Target of publishEvent once an instance exists.
     */
    native void publish_event_to_engine(String event,String message);
    native String get_device_downloads_folder(String hardwareAddress);
    native String alias();

    /**
     * Forwards each broadcast matching the filter built in onCreate to the engine without
     * inspecting its extras, so every listed Wi-Fi or P2P change triggers the same re-check.
     */
    private final BroadcastReceiver networkChangeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d(TAG, "Network connectivity change " + intent.getAction());
            feem_network_changed();
        }
    };

    ConnectivityManager connectivityManager = null;

    /**
     * The service is only started, never bound, so any bind attempt fails with this exception.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        throw new UnsupportedOperationException("Not yet implemented");
    }


    /**
     * Every start request, including repeats while already running, triggers a device discovery;
     * START_NOT_STICKY means the system does not recreate the service on its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.e(TAG, "FeemService onStart " + isRunning);
        isRunning = true;
        feem_trigger_device_discovery();
        return START_NOT_STICKY;
    }


    /**
     * Order matters: thiz is set first so that static helpers and the queued-event replay see a
     * live instance, then the channel and receiver are set up, then the engine thread starts.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.i(TAG, "Feem service onCreate " + (thiz == null));
        // Must precede the replay loop below, because publishEvent with thiz still null would add
        // to the list being iterated and throw ConcurrentModificationException.
        thiz = this;
        NotificationManager notificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Same channel id as alertUINoSound, so both paths post to one channel; creating it again
        // with that id does not reset settings the user has changed.
        NotificationChannel mChannel = new NotificationChannel("feem_channel_01",
                "Feem", NotificationManager.IMPORTANCE_HIGH);
        mChannel.setDescription("Feem Notifications");
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.RED);
        mChannel.enableVibration(true);
        mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        mChannel.setShowBadge(false);
        notificationManager.createNotificationChannel(mChannel);

        IntentFilter filter = new IntentFilter();
        // Builds whose fingerprint contains "generic" do not listen for the P2P state-changed
        // action; the other six actions are always registered.
        if (!Build.FINGERPRINT.contains("generic"))
        {
            filter.addAction("android.net.wifi.p2p.STATE_CHANGED");
        }
        filter.addAction("android.net.wifi.p2p.PEERS_CHANGED");
        filter.addAction("android.net.wifi.p2p.CONNECTION_STATE_CHANGE");
        filter.addAction("android.net.wifi.p2p.THIS_DEVICE_CHANGED");
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        filter.addAction("android.net.wifi.STATE_CHANGE");
        filter.addAction("android.net.wifi.supplicant.CONNECTION_CHANGE");
        // Unregistered in onDestroy; a second registration of the same receiver object without
        // that would not be matched by a single unregister.
        registerReceiver(networkChangeReceiver, filter);

        Log.e(TAG, "FeemService onCreate " + isRunning + " ;;; " + (serviceThread==null));

        // Engine start-up runs off the main thread, so onCreate returns without waiting for
        // feem_init.
        serviceThread = new Thread()
        {
            @Override
            public void run()
            {
                super.run();
                feem_init();
                check_hotspot();
                Log.i(TAG,"feem service thread done");
            }
        };
        serviceThread.start();

        // Fetched only when not already set, so it is obtained once per instance.
        if (connectivityManager == null)
        {
            connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
        }
        // Replays queued events in their original order; because thiz is now set, each goes
        // straight to the engine. The list itself is not emptied here.
        synchronized (mutexUnpublishedEvents)
        {
            for (UnpublishedEvent event : unpublishedEvents)
            {
                publishEvent(event.event, event.message);
            }
        }

    }


    public void onLowMemory()
    {
        super.onLowMemory();
        Log.e(TAG, "service on low memory");
    }


    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        Log.e(TAG, "service on trim memory " + level);
    }
    /**
     * Unregisters the DNS-SD service and stops discovery when present, then nulls the three fields
     * so the next registerDnsSd and discoverOthersDnsSd create fresh ones; nsdServiceInfo is kept.
     */
    public void tearDown() {
        if(nsdManager != null && registrationListener != null) {
            nsdManager.unregisterService(registrationListener);
        }
        if(nsdManager != null && discoveryListener != null) {
            nsdManager.stopServiceDiscovery(discoveryListener);
        }
        registrationListener = null;
        discoveryListener = null;
        nsdManager = null;
    }
    /**
     * Shutdown order: notify the UI, release any thread waiting for discovery, stop NSD, drop
     * thumbnails, stop listening to Wi-Fi changes, remove the Wi-Fi Direct group, stop the engine,
     * clear the instance and finally exit the process.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.e(TAG, "destroying service");
        // In-process broadcast that tells local listeners the service is quitting.
        Intent intent = new Intent("com.zalletor.feem.QUIT");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        isRunning = false;
        // Releases a thread blocked in discoverOthersDnsSd so it does not sit out the rest of its
        // 30 second wait.
        if(serviceCountDownLatch != null) {
            Log.d(TAG, "before coundown to zero");
            serviceCountDownLatch.countDown();
            Log.d(TAG, "after coundown to zero");
        }
        Log.d(TAG, "before teardown to zero");
        tearDown();
        Log.d(TAG, "after teardown to zero");

        if(thumbnailsCache != null)
        {
            thumbnailsCache.evictAll();
        }
        thumbnailsCache = null;

        unregisterReceiver(networkChangeReceiver);
        Log.e(TAG, "network change unregistered");
        // Has to run while thiz is still set, because stop_hotspot returns immediately when thiz
        // is null; its asynchronous success callback also checks thiz and does nothing once it has
        // been cleared.
        stop_hotspot();
        Log.e(TAG, "hotspot stopped");
        feem_stop();
        Log.e(TAG, "feem_stopped");
        if (thiz != null)
        {
            thiz = null;
        }
        if (serviceThread != null)
        {
            serviceThread.interrupt();
            serviceThread = null;
        }
        Log.e(TAG, "service thread stopped");
        // Ends the whole process, so all static state such as unpublishedEvents and
        // activateWifiWarningSent starts fresh on the next launch.
        System.exit(0);
    }

    /**
     * Plain holder for an event name and message awaiting replay in onCreate.
     */
    static class UnpublishedEvent
    {
        String event;
        String message;

        public UnpublishedEvent(String event, String message)
        {
            this.event = event;
            this.message = message;
        }
    }

    /**
     * Produces "Android <release> / <manufacturer> / <model>" from the Build constants.
     */
    synchronized public static String human_readable_sysinfo()
    {
        return "Android " + Build.VERSION.RELEASE + " / " + Build.MANUFACTURER + " / " + Build.MODEL;
    }

    /**
     * With no live instance the event is queued for replay in onCreate; otherwise it is handed to
     * the engine immediately. The null check is made before taking the lock.
     */
    public static void publishEvent(String event, String message)
    {
        if (thiz == null)
        {
            synchronized (mutexUnpublishedEvents)
            {
                Log.d(TAG, "service-storing-unpublished-event - " + event + " - " + message);
                unpublishedEvents.add(new FeemService.UnpublishedEvent(event, message));
            }
        }
        else
        {
            Log.d(TAG, "service-publishing-event - " + event + " - " + message);
            thiz.publish_event_to_engine(event, message);
        }
    }

    /**
     * Posts a high-priority notification that opens MainActivity on tap; it does nothing without a
     * live instance. The channel is created again on each call with the same id used in onCreate.
     */
    public static void alertUINoSound(String title, String message)
    {
        if(thiz == null)
        {
            return;
        }
        Context context = thiz.getApplicationContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel("feem_channel_01", "Feem", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Feem notifications");
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        channel.setShowBadge(false);
        notificationManager.createNotificationChannel(channel);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "feem_channel_01")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        Intent notificationIntent = new Intent(context, MainActivity.class);

        // Builds a back stack from MainActivity's declared parent chain, so back navigation from
        // the opened activity follows that hierarchy.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(notificationIntent);

        PendingIntent resultPendingIntent;

        // From Android 12 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is used
        // there; older versions use FLAG_UPDATE_CURRENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE);
        }
        else
        {
            resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        builder.setContentIntent(resultPendingIntent);
        // A fixed id means each new alert replaces the one currently shown instead of stacking.
        int notificationID = 234;

        notificationManager.notify(notificationID, builder.build());
    }

    /**
     * Returns the absolute path of a Feem folder under the public Downloads directory, creating it
     * when missing; the result of mkdirs is not checked, so the path is returned even when
     * creation failed.
     */
    public static String defaultDowloadFolder()
    {
        File downloadsDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "/Feem");
        if (!downloadsDirectory.exists())
        {
            downloadsDirectory.mkdirs();
        }
        return downloadsDirectory.getAbsolutePath();
    }

    /**
     * Asks the engine for the folder assigned to a device's hardware address; an empty string
     * means there is no live instance.
     */
    public static String downloadsPathForDevice(String hardwareAddress)
    {
        if (thiz == null)
        {
            return "";
        }
        return thiz.get_device_downloads_folder(hardwareAddress);
    }

    /**
     * Private app data directory with a trailing slash, so callers can append a file name
     * directly; empty string without an instance.
     */
    public static String appFolder()
    {
        if (thiz == null)
        {
            return "";
        }
        return thiz.getDataDir().getAbsolutePath() + "/";
    }

    static public String localIps()
    {
        JSONArray jsonArray = new JSONArray();
        try
        {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements())
            {
                NetworkInterface networkInterface = en.nextElement();
                if (!networkInterface.isLoopback() && networkInterface.isUp())
                {
                    for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses())
                    {
                        // A failure on one address skips only that entry; the remaining addresses
                        // are still collected.
                        try
                        {
                            InetAddress localInetAddress = interfaceAddress.getAddress();
                            InetAddress broadcastInetAddress = interfaceAddress.getBroadcast();
                            if (localInetAddress == null ||
                                    localInetAddress instanceof Inet6Address)
                            {
                                continue;
                            }
                            JSONObject localAndBroadcast = new JSONObject();
                            localAndBroadcast.put("ipAddress", localInetAddress.getHostAddress());
                            if (broadcastInetAddress == null)
                            {
                                localAndBroadcast.put("broadcastAddress", "");
                            }
                            else
                            {
                                localAndBroadcast.put("broadcastAddress", broadcastInetAddress.getHostAddress());
                            }
                            jsonArray.put(localAndBroadcast);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
            }
        }
        catch (SocketException e)
        {
            e.printStackTrace();
        }
        return jsonArray.toString();
    }

    /**
     * From Android 13 the write-storage permission is no longer granted to apps, so it is never
     * reported as required there; below that it is required when not granted.
     */
    public boolean isStoragePermissionRequired()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            return false;
        }
        List<String> requestPermission = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            requestPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return requestPermission.size() != 0;
    }

    /**
     * True when ACCESS_WIFI_STATE is not granted; the list only turns that single check into a
     * boolean.
     */
    public boolean isWifiPermissionRequired()
    {
        List<String> requestPermission = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED)
        {
            requestPermission.add(Manifest.permission.ACCESS_WIFI_STATE);
        }
        return requestPermission.size() != 0;
    }

    /**
     * True when ACCESS_MEDIA_LOCATION is not granted.
     */
    public boolean isAccessMediaLocationPermissionRequired()
    {
        List<String> requestPermission = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_MEDIA_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            requestPermission.add(Manifest.permission.ACCESS_MEDIA_LOCATION);
        }
        return requestPermission.size() != 0;
    }
    /**
     * Returns a JSON array of permission names still missing for a feature key. Only "download",
     * matched case-insensitively, is checked; null, any other key or a missing instance yields
     * "[]". Example: a device with only location granted returns the storage, Wi-Fi and
     * media-location entries.
     */
    public static String requiredPermissions(String permissionAttribute)
    {
        JSONArray permissions = new JSONArray();

        Log.d("feem_permissions", "checking for key: " + permissionAttribute);

        if (permissionAttribute == null)
        {
            return permissions.toString();
        }

        if (permissionAttribute.equalsIgnoreCase("download"))
        {
            if(FeemService.thiz != null && FeemService.thiz.isStoragePermissionRequired())
            {
                permissions.put("android.permission.WRITE_EXTERNAL_STORAGE");
            }

            if(FeemService.thiz != null && FeemService.thiz.isWifiPermissionRequired())
            {
                permissions.put("android.permission.ACCESS_WIFI_STATE");
            }

            if(FeemService.thiz != null && ContextCompat.checkSelfPermission(FeemService.thiz, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                permissions.put("android.permission.ACCESS_FINE_LOCATION");
            }

            if(FeemService.thiz != null && ContextCompat.checkSelfPermission(FeemService.thiz, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                permissions.put("android.permission.ACCESS_COARSE_LOCATION");
            }

            if(FeemService.thiz != null && FeemService.thiz.isAccessMediaLocationPermissionRequired())
            {
                permissions.put("android.permission.ACCESS_MEDIA_LOCATION");
            }
        }
        Log.d("feem_permissions", permissions.toString());
        return permissions.toString();
    }

    /**
     * Requests a single permission through the permission library and shows a toast with the
     * outcome; it does nothing without a live instance.
     */
    public static void requestPermission(final String permission)
    {
        if (FeemService.thiz == null)
        {
            return;
        }
        PermissionManager permissionManager = PermissionManager.getInstance(FeemService.thiz);

        List<String> permissionsList = new ArrayList<>();
        permissionsList.add(permission);

        permissionManager.checkPermissions(permissionsList, new PermissionManager.PermissionRequestListener()
        {
            @Override
            public void onPermissionGranted()
            {
                Toast.makeText(FeemService.thiz, "Permissions Granted", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPermissionDenied(DeniedPermissions deniedPermissions)
            {
                Toast.makeText(FeemService.thiz, "Permission Denied", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Encodes the bitmap as a PNG data URI; PNG is lossless, so the quality argument of 100 has no
     * effect on the output.
     */
    public static String BitMapToString(Bitmap bitmap)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        return "data:image/png;base64," + Base64.encodeToString(b, Base64.NO_WRAP);
    }

    /**
     * File size for a path or URI; 0 when there is no instance or the lookup throws, which looks
     * the same as an empty file.
     */
    public static long filesize(final String uri)
    {
        if (thiz == null)
        {
            return 0;
        }
        try
        {
            return FileUtil.getFileSize(thiz, uri);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Modification time from FileUtil, or 0 when there is no instance or the lookup throws.
     */
    public static long fileModificationTime(final String uri)
    {
        if (thiz == null)
        {
            return 0;
        }
        try
        {
            return FileUtil.getFileModificationTime(thiz, uri);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Display name from FileUtil, or "" when there is no instance or the lookup throws.
     */
    public static String filename(final String uri)
    {
        if (thiz == null)
        {
            return "";
        }
        try
        {
            return FileUtil.getFileName(thiz, uri);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Opens a content URI for reading and returns the stream id used by the close, offset and read
     * methods below; "" without an instance.
     */
    public static String contenturiopen(final String containedUri)
    {
        if (thiz == null)
        {
            return "";
        }
        return ContentUriResourceSender.open(thiz, containedUri);
    }

    /**
     * Without an instance this reports success, so a caller cleaning up after shutdown does not
     * treat the close as failed.
     */
    public static boolean contenturiclose(final String streamId)
    {
        if (thiz == null)
        {
            return true;
        }
        return ContentUriResourceSender.close(thiz, streamId);
    }

    /**
     * Moves the read position of an opened stream; also reports success when there is no instance.
     */
    public static boolean contenturioffset(final String streamId, long offset)
    {
        if (thiz == null)
        {
            return true;
        }
        return ContentUriResourceSender.offset(thiz, streamId, offset);
    }

    /**
     * Fills the buffer from an opened stream and returns the count read; 0 without an instance.
     */
    public static long contenturireadbytes(final String streamId, byte[] buffer)
    {
        if (thiz == null)
        {
            return 0;
        }
        return ContentUriResourceSender.readBytes(thiz, streamId, buffer);
    }

    /**
     * Full URIs of a folder's entries; an empty array without an instance.
     */
    public static String[] folder_content_full_uris(final String uri)
    {
        if (thiz == null)
        {
            return new String[]{};
        }
        return FileUtil.folderContentFullUris(thiz.getApplicationContext(), uri);
    }

    public static boolean is_folder(final String uri)
    {
        if (thiz == null)
        {
            return false;
        }
        return FileUtil.isFolder(thiz.getApplicationContext(), uri);
    }

    /**
     * Reuses the bitmap already backing a BitmapDrawable; otherwise renders the drawable into a
     * new ARGB bitmap of its intrinsic size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable)
    {
        if(drawable instanceof BitmapDrawable)
        {
            BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
            if (bitmapDrawable.getBitmap() != null)
            {
                return bitmapDrawable.getBitmap();
            }
        }
        Bitmap mBitmap;
        // Drawables with no intrinsic size report a non-positive width or height, so they are
        // drawn onto a 1x1 bitmap instead.
        if(drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
        {
            mBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        else
        {
            mBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(mBitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return mBitmap;
    }

    /**
     * Maps the requested URI string to its data-URI thumbnail. It is created lazily in thumbnail()
     * and emptied and released in onDestroy. With the default entry size each entry counts as 1,
     * so it holds up to 500 thumbnails.
     */
    private LruCache<String, String> thumbnailsCache = null;

    public static String thumbnail(String uriPath)
    {
        if (thiz == null)
        {
            return "";
        }
        if(thiz.thumbnailsCache == null)
        {
            thiz.thumbnailsCache = new LruCache<String, String>(500);
        }
        boolean isContentUri = false;
        boolean isFile = false;
        boolean isApkUri = false;
        try
        {

            if (uriPath == null)
            {
                return "";
            }

            // Any cached value, including the "" stored after a decode error, is returned
            // directly, so a URI that failed to decode is not decoded again.
            if (thiz.thumbnailsCache.get(uriPath) != null)
            {
                return thiz.thumbnailsCache.get(uriPath);
            }
            Uri uri = Uri.parse(uriPath);

            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
            {
                isContentUri = true;
            } else if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
            {
                isFile = true;
            } else if ("apk".equalsIgnoreCase(uri.getScheme()))
            {
                isApkUri = true;
            } else if (uri.getScheme() == null && uriPath.startsWith("/"))
            {
                uri = Uri.fromFile(new File(uriPath));
                isFile = true;
            }
            if (isContentUri)
            {
                // From Android 10 the content resolver produces a thumbnail of at most 256x256
                // directly; older versions decode the full image and crop it to 248x248.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {
                    Bitmap bitmap = thiz.getContentResolver().loadThumbnail(uri, new Size(256, 256), null);
                    String base64String = BitMapToString(bitmap);
                    if (base64String != null && !base64String.isEmpty())
                    {
                        thiz.thumbnailsCache.put(uriPath, base64String);
                    }
                    return base64String;
                }
                else
                {
                    String mimeType = thiz.getContentResolver().getType(uri);
                    if (mimeType != null && mimeType.startsWith("image"))
                    {
                        Bitmap originalBitmap = MediaStore.Images.Media.getBitmap(thiz.getContentResolver(), uri);
                        Bitmap bitmap = originalBitmap != null ? ThumbnailUtils.extractThumbnail(originalBitmap, 248, 248)
                                : null;
                        String base64String = null;
                        if (bitmap != null)
                        {
                            base64String = BitMapToString(bitmap);
                            if (base64String != null && !base64String.isEmpty())
                            {
                                thiz.thumbnailsCache.put(uriPath, base64String);
                            }
                            return base64String;
                        }
                    }
                }
                // Reached before Android 10 for non-image content or when no bitmap came back; it
                // needs a numeric last path segment, otherwise parseId throws and the general
                // catch reports it.
                long imageId = ContentUris.parseId(uri);
                Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(thiz.getContentResolver(), imageId,
                        MediaStore.Images.Thumbnails.MINI_KIND, null);
                if (bitmap != null)
                {
                    String base64String = BitMapToString(bitmap);
                    if (base64String != null && !base64String.isEmpty())
                    {
                        thiz.thumbnailsCache.put(uriPath, base64String);
                    }
                    return base64String;
                }
            }
            else if (isFile)
            {
                String filePath = uri.getPath();
                // The extension is taken from the URI string; with no extension the MIME type
                // stays "" and no thumbnail is made.
                String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                String mimeType = "";
                if (extension != null)
                {
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                }
                if(mimeType != null && mimeType.startsWith("image"))
                {
                    Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                    // Center-crops and scales the decoded image to exactly 248x248.
                    Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, 248, 248);
                    if (thumbnail != null)
                    {
                        String base64String = BitMapToString(thumbnail);
                        if (base64String != null && !base64String.isEmpty())
                        {
                            thiz.thumbnailsCache.put(uriPath, base64String);
                        }
                        return base64String;
                    }
                }
            }
            else if (isApkUri)
            {
                Pattern versionNamePattern = Pattern.compile("apk://(.*?)__(.*?)__(.*?)__.apk");
                Matcher versionNameMatcher = versionNamePattern.matcher(uri.toString());
                if (!versionNameMatcher.find())
                {
                    return "";
                }
                String packageName = versionNameMatcher.group(2);
                PackageManager packageManager = thiz.getApplicationContext().getPackageManager();
                // Throws when the package is not installed; the general catch then logs it and
                // reports it with the URI.
                Drawable icon = packageManager.getApplicationInfo(packageName, 0).loadIcon(packageManager);

                Bitmap bitmap = drawableToBitmap(icon);
                if (bitmap != null)
                {
                    String base64String = BitMapToString(bitmap);
                    if (base64String != null && !base64String.isEmpty())
                    {
                        thiz.thumbnailsCache.put(uriPath, base64String);
                    }
                    return base64String;
                }
            }
        }
        catch (ImageDecoder.DecodeException e)
        {
            thiz.thumbnailsCache.put(uriPath, "");
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
            firebaseCrashlytics.setCustomKey("thumbnail_url", uriPath);
            firebaseCrashlytics.recordException(e);
        }

        return "";
    }

    /**
     * Limits the Wi-Fi-off alert in ssid() to one per process; it is only ever set to true here,
     * and the process exit in onDestroy resets it.
     */
    static boolean activateWifiWarningSent = false;
    /**
     * Returns the current SSID with its quotes removed, so "\"HomeNet\"" becomes HomeNet. Missing
     * fine-location permission and Wi-Fi being off are returned as fixed message strings that
     * callers must tell apart from real SSIDs.
     */
    synchronized public static String ssid()
    {
        if(thiz == null)
        {
            return "";
        }
        if (ContextCompat.checkSelfPermission(thiz, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            Log.d("feemp2p", "missing fine location permissions");
            return "missing_fine_location_permission";
        }

        WifiManager wifiManager = (WifiManager) thiz.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager != null && !wifiManager.isWifiEnabled())
        {
            // The first time Wi-Fi is found off, the UI is alerted through a local broadcast;
            // later calls only return the message.
            if(!activateWifiWarningSent)
            {
                activateWifiWarningSent = true;
                Intent intent = new Intent("com.zalletor.feem.ALERT");
                intent.putExtra("message", "Please turn on your Wi-Fi and try again");
                LocalBroadcastManager.getInstance(FeemService.thiz.getApplicationContext()).sendBroadcast(intent);
            }
            return "Please turn on Wi-Fi.";
        }
        String ssid = wifiManager.getConnectionInfo().getSSID();
        if (ssid != null)
        {
            ssid = ssid.replace("\"","");
        }

        return ssid;
    }

    /**
     * Created lazily and then kept. Synchronized on the instance, together with getMP2PChannel.
     */
    synchronized WifiP2pManager getMP2PManager()
    {
        if (mP2PManager == null)
        {
            mP2PManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
        }
        return mP2PManager;
    }

    /**
     * Shared Wi-Fi Direct handles, created lazily and reused for group queries, creation and
     * removal.
     */
    WifiP2pManager mP2PManager = null;
    WifiP2pManager.Channel mP2PChannel = null;

    /**
     * The channel is bound to the main looper, so the Wi-Fi Direct callbacks in this class run on
     * the main thread. Once created it is kept; a disconnect is only logged.
     */
    synchronized WifiP2pManager.Channel getMP2PChannel()
    {
        WifiP2pManager p2pManager = getMP2PManager();
        if(p2pManager == null)
        {
            return null;
        }
        if (mP2PChannel == null)
        {
            mP2PChannel = p2pManager.initialize(
                    this,
                    getMainLooper(),
                    new WifiP2pManager.ChannelListener()
                    {
                        @Override
                        public void onChannelDisconnected()
                        {
                            Log.d("feemp2p", "channel disconnected");
                        }
                    }
            );
        }
        return mP2PChannel;
    }

    /**
     * At startup, looks for an already existing Wi-Fi Direct group and, when one exists, passes
     * its name and passphrase to the engine and signals a network change. Missing instance,
     * manager, channel or location permission ends it quietly.
     */
    public static void check_hotspot()
    {
        if(thiz == null)
        {
            return;
        }

        WifiP2pManager p2pManager = thiz.getMP2PManager();
        if (p2pManager == null)
        {
            return;
        }
        WifiP2pManager.Channel channel = thiz.getMP2PChannel();
        if (channel == null)
        {
            return;
        }
        if (ContextCompat.checkSelfPermission(thiz, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            Log.d("feemp2p", "missing fine location permissions");
            return;
        }

        p2pManager.requestGroupInfo(channel, new WifiP2pManager.GroupInfoListener()
        {
            @Override
            public void onGroupInfoAvailable(WifiP2pGroup wifiP2pGroup)
            {
                if (wifiP2pGroup == null)
                {
                    Log.d("feemp2p", "new null group");
                    return;
                }
                else
                {
                    Log.d("feemp2p", "group is not null");
                }

                WifiP2pDevice groupOwner = wifiP2pGroup.getOwner();
                Log.d("feemp2p", groupOwner.status + "");

                if (groupOwner != null)
                {
                    thiz.set_wifi_direct(true, wifiP2pGroup.getNetworkName(), wifiP2pGroup.getPassphrase());
                    thiz.feem_network_changed();
                }
            }
        });
    }

    /**
     * Requests a new Wi-Fi Direct group. It returns true once the request is submitted; the result
     * arrives asynchronously. Wi-Fi off, missing location permission and, from Android 13, missing
     * nearby-Wi-Fi permission each send an ALERT broadcast and return false.
     */
    public static boolean start_hotspot()
    {
        Log.d(TAG, "starting-hotspot");
        if (thiz == null)
        {
            Log.e(TAG, "error-starting-hotspot-null");
            return false;
        }
        WifiP2pManager p2pManager = thiz.getMP2PManager();
        if (p2pManager == null)
        {
            Log.e(TAG, "error-starting-hotspot-manager-null");
            return false;
        }
        WifiManager wifiManager = (WifiManager) thiz.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // A null WifiManager does not stop the attempt; only a manager reporting Wi-Fi disabled
        // does.
        if (wifiManager != null && !wifiManager.isWifiEnabled())
        {
            Log.e(TAG, "error-starting-hotspot-wifi-not-enabled");
            Intent intent = new Intent("com.zalletor.feem.ALERT");
            intent.putExtra("message", "Please turn on your Wi-Fi and try again");
            LocalBroadcastManager.getInstance(FeemService.thiz.getApplicationContext()).sendBroadcast(intent);
            return false;
        }
        WifiP2pManager.Channel channel = thiz.getMP2PChannel();
        if (channel == null)
        {
            Log.e(TAG, "error-starting-hotspot-wifi-channel-error");
            return false;
        }
        if (ContextCompat.checkSelfPermission(thiz, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            Log.d("feemp2p", "missing fine location permissions");
            Log.d(TAG, "permission-access-fine-location is not enabled");
            Intent intent = new Intent("com.zalletor.feem.ALERT");
            intent.putExtra("message", "Please give Feem access to location permission.");
            LocalBroadcastManager.getInstance(FeemService.thiz.getApplicationContext()).sendBroadcast(intent);
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(thiz, Manifest.permission.NEARBY_WIFI_DEVICES) != PackageManager.PERMISSION_GRANTED)
        {
            Log.d("feemp2p", "missing nearby-wifi permissions");
            Log.d(TAG, "nearby-wifi is not enabled");
            Intent intent = new Intent("com.zalletor.feem.ALERT");
            intent.putExtra("message", "Please give Feem access to nearby-wifi permission.");
            LocalBroadcastManager.getInstance(FeemService.thiz.getApplicationContext()).sendBroadcast(intent);
            return false;
        }
        p2pManager.createGroup(channel, new WifiP2pManager.ActionListener()
        {
            @Override
            public void onSuccess()
            {
                Log.d("feemp2p", "onsuccess");
                // Permission is checked again inside each callback, which returns silently if it
                // is no longer granted.
                if (ActivityCompat.checkSelfPermission(thiz, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                {
                    return;
                }
                // The group info is queried one second after creation succeeds, not immediately;
                // the timer runs on the main thread, where this callback is delivered.
                new CountDownTimer(1000, 1000)
                {
                    @Override
                    public void onTick(long l)
                    {

                    }

                    @Override
                    public void onFinish()
                    {
                        if (ActivityCompat.checkSelfPermission(thiz, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                        {
                            return;
                        }
                        p2pManager.requestGroupInfo(channel, new WifiP2pManager.GroupInfoListener()
                        {
                            @Override
                            public void onGroupInfoAvailable(WifiP2pGroup wifiP2pGroup)
                            {
                                if (wifiP2pGroup == null)
                                {
                                    Log.d("feemp2p", "new null group");
                                    return;
                                }
                                else
                                {
                                    Log.d("feemp2p", "group is not null");
                                }
                                WifiP2pDevice groupOwner = wifiP2pGroup.getOwner();
                                Log.d("feemp2p", groupOwner.status + "");

                                if (groupOwner != null)
                                {
                                    Log.d("feemp2p", "device != null");
                                    // Same handoff as in check_hotspot: the engine gets the new
                                    // group's credentials and is then told the network changed.
                                    thiz.set_wifi_direct(true, wifiP2pGroup.getNetworkName(), wifiP2pGroup.getPassphrase());
                                    thiz.feem_network_changed();
                                }
                            }
                        });
                    }
                }.start();
            }

            // The reason code is only logged; the user is told through an ALERT broadcast to fall
            // back to a regular hotspot.
            @Override
            public void onFailure(int i)
            {
                Log.d("feemp2p", "on-hotspot-creation-failure " + i);
                Intent intent = new Intent("com.zalletor.feem.ALERT");
                intent.putExtra("message", "Please use your hotspot. Could not start Wi-Fi Direct.");
                LocalBroadcastManager.getInstance(FeemService.thiz.getApplicationContext()).sendBroadcast(intent);
            }
        });
        return true;
    }

    /**
     * Removes the current Wi-Fi Direct group; on success it tells the engine the group is gone and
     * triggers a network re-check. Preconditions are the same as in check_hotspot.
     */
    public static void stop_hotspot()
    {
        if(thiz == null)
        {
            return;
        }

        WifiP2pManager p2pManager = thiz.getMP2PManager();
        if (p2pManager == null)
        {
            return;
        }

        WifiP2pManager.Channel channel = thiz.getMP2PChannel();
        if (channel == null)
        {
            return;
        }

        if (ContextCompat.checkSelfPermission(thiz, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            Log.d("feemp2p", "missing fine location permissions");
            return;
        }

        p2pManager.removeGroup(channel, new WifiP2pManager.ActionListener()
        {
            @Override
            public void onSuccess()
            {
                Log.d("feemp2p", "onsuccess");
                if(thiz == null)
                {
                    return;
                }
                // The enabled flag stays true while the name and passphrase are cleared to empty
                // strings.
                thiz.set_wifi_direct(true, "", "");
                thiz.feem_network_changed();
            }

            @Override
            public void onFailure(int i)
            {
                Log.d("feemp2p", "onfailure " + i);
            }
        });
    }

    public static String appVersion()
    {
        return "6.3.0 - android";
    }

    /**
     * Does not open the browser itself; it sends an in-process OPEN_URL broadcast carrying the
     * URL, and nothing happens without an instance.
     */
    public static void openLinkInBrowser(final String url)
    {
        if(thiz == null)
        {
            return;
        }
        Intent intent = new Intent("com.zalletor.feem.OPEN_URL");
        intent.putExtra("url", url);
        LocalBroadcastManager.getInstance(thiz.getApplicationContext()).sendBroadcast(intent);
    }


    /**
     * Asks the media scanner to index one path without waiting for the result; an exception is
     * reported to Crashlytics along with the path.
     */
    public static void scanMedia(final String mediaToScan)
    {
        if(thiz == null)
        {
            return;
        }
        try
        {
            MediaScannerConnection.scanFile(thiz.getApplicationContext(), new String[]{mediaToScan}, null, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
            firebaseCrashlytics.setCustomKey("media_to_scan", mediaToScan);
            firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Wrappers over DocumentFileResourceReceiver; each one returns false, 0 or "" when there is no
     * live instance.
     */
    public static boolean documentFileResourceReceiverPathExistsInParentFolder(final String parentFolderUri, final String relativePath)
    {
        if(thiz == null)
        {
            return false;
        }
        return DocumentFileResourceReceiver.PathExistsInParentFolder(thiz.getApplicationContext(), parentFolderUri, relativePath);
    }

    public static long documentFileResourceReceiverFileSizeInParentFolder(final String parentFolderUri, final String relativePath)
    {
        if(thiz == null)
        {
            return 0;
        }
        return DocumentFileResourceReceiver.FileSizeInParentFolder(thiz.getApplicationContext(), parentFolderUri, relativePath);
    }

    /**
     * Turns the found DocumentFile into its URI string, or "" when it cannot be found.
     */
    public static String documentFileResourceReceiverFindDocumentFileUrl(final String parentFolderUri, final String relativePath)
    {
        if(thiz == null)
        {
            return "";
        }
        DocumentFile  documentFile = DocumentFileResourceReceiver.findDocumentFile(thiz.getApplicationContext(), parentFolderUri, relativePath);
        if (documentFile == null)
        {
            return "";
        }
        return documentFile.getUri().toString();
    }

    /**
     * Returns a stream id to be passed to the write and close wrappers that follow.
     */
    public static String documentFileResourceReceiverOpenForWriteStreamInParentFolder(final String parentFolderUri, final String relativePath)
    {
        if(thiz == null)
        {
            return "";
        }
        return DocumentFileResourceReceiver.OpenForWriteStreamInParentFolder(thiz.getApplicationContext(), parentFolderUri, relativePath);
    }

    public static boolean documentFileResourceReceiverCloseWriteStreamInParentFolder(final String streamId)
    {
        if(thiz == null)
        {
            return false;
        }
        return DocumentFileResourceReceiver.CloseWriteStreamInParentFolder(thiz.getApplicationContext(), streamId);
    }

    /**
     * Writes the first length bytes of the buffer to the stream and returns the library's count; 0
     * without an instance.
     */
    public static long documentFileResourceReceiverWriteBytes(final String streamId, byte[] buffer, int length)
    {
        if(thiz == null)
        {
            return 0;
        }
        return DocumentFileResourceReceiver.WriteBytes(thiz.getApplicationContext(), streamId, buffer, length);
    }

    public static boolean documentFileResourceReceiverRenameInParentFolder(final String parentFolderUri, final String relativePath, final String target)
    {
        if(thiz == null)
        {
            return false;
        }
        return DocumentFileResourceReceiver.RenameInParentFolder(thiz.getApplicationContext(), parentFolderUri, relativePath, target);
    }

    /**
     * NSD state shared by registerDnsSd, discoverOthersDnsSd and tearDown; tearDown resets every
     * field except nsdServiceInfo.
     */
    public NsdServiceInfo nsdServiceInfo = null;
    public NsdManager.RegistrationListener registrationListener = null;
    public NsdManager nsdManager = null;
    public NsdManager.DiscoveryListener discoveryListener = null;
    /**
     * Latch that a blocked discoverOthersDnsSd call waits on; it is counted down by a resolve, a
     * failed resolve or onDestroy.
     */
    public CountDownLatch serviceCountDownLatch = null;

    /**
     * Lock around creating the latch and counting it down on a failed resolve.
     */
    public final Object syncCountDownLatch = new Object();

    /**
     * Advertises this device over DNS-SD. The service info, named by alias() and using port 45001,
     * is built once and kept across tearDown, so a later alias change is not advertised.
     * Registration happens only while nsdManager is null, so repeated calls do nothing until
     * tearDown clears it.
     */
    public static void registerDnsSd()
    {
        if(thiz == null)
        {
            return;
        }
        if(thiz.nsdServiceInfo == null)
        {
            thiz.nsdServiceInfo = new NsdServiceInfo();
            thiz.nsdServiceInfo.setServiceName(thiz.alias());
            thiz.nsdServiceInfo.setServiceType("_feem._tcp");
            thiz.nsdServiceInfo.setPort(45001);
        }

        if(thiz.registrationListener == null)
        {
            thiz.registrationListener = new NsdManager.RegistrationListener()
            {
                @Override
                public void onServiceRegistered(NsdServiceInfo nsdServiceInfo)
                {
                    Log.d(TAG, String.format("dns-sd succeeded %s", nsdServiceInfo.getServiceName()));
                }

                @Override
                public void onRegistrationFailed(NsdServiceInfo nsdServiceInfo, int i)
                {
                    Log.d(TAG, "dns-sd registration failed " );
                }

                @Override
                public void onServiceUnregistered(NsdServiceInfo nsdServiceInfo)
                {
                }

                @Override
                public void onUnregistrationFailed(NsdServiceInfo nsdServiceInfo, int i)
                {

                }
            };
        }

        Context context = thiz.getApplicationContext();
        if(thiz.nsdManager == null)
        {
            thiz.nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
            thiz.nsdManager.registerService(thiz.nsdServiceInfo,
                    NsdManager.PROTOCOL_DNS_SD, thiz.registrationListener);
        }
    }

    /**
     * Each listener captures the latch passed in when it was created. A resolve counts it down and
     * pings the resolved address, while a failure only counts it down. With a count of 1, the
     * first outcome releases the waiter; later resolves count down to no effect but still ping.
     */
    NsdManager.ResolveListener getNewResolveListener(CountDownLatch serviceCountDownLatch)
    {
        return new NsdManager.ResolveListener()
        {

            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode)
            {
                Log.e(TAG, "Resolve failed: " + errorCode);
                synchronized (syncCountDownLatch)
                {
                    if(serviceCountDownLatch != null)
                    {
                        serviceCountDownLatch.countDown();
                    }
                }
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo)
            {
                InetAddress serviceHost = serviceInfo.getHost();
                String ip = serviceHost.getHostAddress();
                Log.d(TAG, "dns-sd ip is " + ip);

                // When the captured latch was null, the resolved address is not pinged.
                if(serviceCountDownLatch != null)
                {
                    serviceCountDownLatch.countDown();
                    ping(ip);
                }
            }
        };
    }


    native void ping(String ip);


    /**
     * Blocks the calling thread while peers are found, resolved and pinged; it returns false only
     * when there is no instance or the service is not running. Each call replaces the latch with a
     * new count of 1.
     */
    public static boolean discoverOthersDnsSd()
    {
        if(thiz == null)
        {
            return false;
        }

        if(!thiz.isRunning)
        {
            return false;
        }

        synchronized (thiz.syncCountDownLatch)
        {
            thiz.serviceCountDownLatch = new CountDownLatch(1);
        }

        // Before registerDnsSd has run there is no manager, so the call just waits up to 5
        // seconds, which can end early only through onDestroy, and reports true.
        if(thiz.nsdManager == null)
        {
            try
            {
                thiz.serviceCountDownLatch.await(5, TimeUnit.SECONDS);
                Log.d(TAG, "dns-sd waiting done");
                return true;
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }

        // The listener and the discoverServices call are made only once; later calls reuse the
        // ongoing discovery and only wait on their fresh latch.
        if(thiz.discoveryListener == null)
        {
            thiz.discoveryListener = new NsdManager.DiscoveryListener()
            {

                // Called as soon as service discovery begins.
                @Override
                public void onDiscoveryStarted(String regType) {
                    Log.d(TAG, "Service discovery started");
                }

                @Override
                public void onServiceFound(NsdServiceInfo service)
                {
                    Log.d(TAG, "Service discovery success " + service);
                    // Found services report their type with a trailing dot, which is why
                    // SERVICE_TYPE includes one.
                    if (!service.getServiceType().equals(SERVICE_TYPE))
                    {
                        // Service type is the string containing the protocol and
                        // transport layer for this service.
                        return;
                    }

                    if(thiz == null || thiz.nsdManager == null)
                    {
                        return;
                    }

                    // Passes whichever latch is current when the service is found; after a wait
                    // has ended and cleared it, resolved peers are not pinged.
                    thiz.nsdManager.resolveService(service, thiz.getNewResolveListener(thiz.serviceCountDownLatch));
                }

                @Override
                public void onServiceLost(NsdServiceInfo service)
                {
                    Log.e(TAG, "service lost: " + service);
                }


                @Override
                public void onDiscoveryStopped(String serviceType)
                {
                    Log.i(TAG, "Discovery stopped: " + serviceType);
                }


                @Override
                public void onStartDiscoveryFailed(String serviceType, int errorCode)
                {
                    Log.e(TAG, "Discovery failed: Error code:" + errorCode);
                    if(thiz == null || thiz.nsdManager == null)
                    {
                        return;
                    }
                    // Discovery is stopped, but discoveryListener stays set, so later calls skip
                    // discoverServices until tearDown clears it.
                    thiz.nsdManager.stopServiceDiscovery(this);
                }


                @Override
                public void onStopDiscoveryFailed(String serviceType, int errorCode)
                {
                    Log.e(TAG, "Discovery failed: Error code:" + errorCode);
                    if(thiz == null || thiz.nsdManager == null)
                    {
                        return;
                    }
                    thiz.nsdManager.stopServiceDiscovery(this);
                }
            };

            if(thiz != null && thiz.nsdManager != null)
            {
                thiz.nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, thiz.discoveryListener);
            }
        }


        // Waits up to 30 seconds for the first resolution and reports true whether or not one
        // arrived; an interrupt becomes a RuntimeException.
        try
        {
            if(thiz.serviceCountDownLatch != null)
            {
                Log.d(TAG, "dns-sd  awaiting");
                thiz.serviceCountDownLatch.await(30, TimeUnit.SECONDS);
                Log.d(TAG, "dns-sd  completed");
                thiz.serviceCountDownLatch = null;
            }
            return true;
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }

    static String apkUrlToFilePath(String fileUri)
    {
        if(thiz == null)
        {
            return "";
        }
        try
        {
            Log.d(TAG, "is file " + fileUri);
            Pattern versionNamePattern = Pattern.compile( "apk://(.*?)__(.*?)__(.*?)__.apk" );
            Matcher versionNameMatcher = versionNamePattern.matcher( fileUri );
            if(!versionNameMatcher.find())
            {
                return "";
            }

            String packageName = versionNameMatcher.group(2);
            PackageManager packageManager = thiz.getApplicationContext().getPackageManager();

            return packageManager.getApplicationInfo(packageName, 0).publicSourceDir;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
            return "";
        }
    }

    TrustManager[] trustAllCerts;
    public TrustManager[] getTrustAllCerts()
    {
        if(trustAllCerts != null)
        {
            return trustAllCerts;
        }
        // Create a trust manager that does not validate certificate chains
        trustAllCerts = new TrustManager[]
                {
                        new X509TrustManager()
                        {
                            public java.security.cert.X509Certificate[] getAcceptedIssuers()
                            {
                                return null;
                            }

                            @Override
                            public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException
                            {

                            }

                            @Override
                            public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException
                            {
                            }
                        }
                };
        return trustAllCerts;
    }

    /**
     * Content type attached to every httpPostRemote body.
     */
    public static final MediaType JSON = MediaType.get("application/json");

    /**
     * POSTs JSON with a new client per call, a connect timeout only and no retry on connection
     * failure. The response body is returned whatever the HTTP status; any failure, or no
     * instance, gives "".
     */
    public static String httpPostRemote(String url, String json, int timeOutSeconds)
    {
        if(thiz == null)
        {
            return "";
        }
        try
        {
            final OkHttpClient client = new OkHttpClient.Builder().retryOnConnectionFailure(false).connectTimeout(timeOutSeconds, TimeUnit.SECONDS).build();
            final RequestBody body = RequestBody.create(json, JSON);
            final Request request = new Request.Builder().url(url).post(body).build();
            try (Response response = client.newCall(request).execute())
            {
                return response.body().string();
            }
            catch (IOException e)
            {
                Log.e(TAG, url, e);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, url, e);
        }
        return "";
    }

    /**
     * GETs a URL with optional "Key: Value" headers and returns the body, or "" on a missing body,
     * an exception or no instance; the HTTP status is not checked.
     */
    public static String httpGetRemote(String url, int timeOutSeconds, List<String> headers)
    {
        if(thiz == null)
        {
            return "";
        }
        try
        {
            final OkHttpClient client = new OkHttpClient.Builder().retryOnConnectionFailure(false).connectTimeout(timeOutSeconds, TimeUnit.SECONDS).build();
            Request.Builder requestBuilder = new Request.Builder().url(url);
            if(headers != null)
            {
                for(String header : headers)
                {
                    // Splits at the first colon and trims both sides, so "Host: a:80" gives key
                    // Host and value a:80. An entry with no colon, a leading colon or a colon as
                    // its last character is skipped.
                    int index = header.indexOf(':');
                    if(index > 0 && index < (header.length() - 1))
                    {
                        String key = header.substring(0, index);
                        String value = header.substring(index + 1);
                        requestBuilder.addHeader(key.trim(), value.trim());
                    }
                }
            }
            final Request request = requestBuilder.build();
            try (Response response = client.newCall(request).execute())
            {
                if(response.body() != null)
                {
                    return response.body().string();
                }
                else
                {
                    return "";
                }
            }
            catch (IOException e)
            {
                Log.e(TAG, url, e);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, url, e);
        }
        return "";
    }
}
