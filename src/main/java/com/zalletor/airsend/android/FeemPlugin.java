/*
 * A Capacitor plugin that gives the web layer native Android features: joining a Wi-Fi network
 * from a scanned QR code, opening received files, picking files or folders to send, changing a
 * device's download folder, and checking or requesting runtime permissions. Most plugin methods
 * start an activity with startActivityForResult and name an @ActivityCallback method. That
 * callback settles the saved call itself or hands the picked URIs to FileUrisHandler on the
 * application's executor, which publishes them as events through FeemService and resolves the call
 * on the main thread. joinNetwork and the QR launcher registered in load share lastPluginCall, and
 * every join replaces the shared networkCallback.
 */
package com.zalletor.airsend.android;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.os.HandlerCompat;
import androidx.documentfile.provider.DocumentFile;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.github.g00fy2.quickie.QRResult;
import io.github.g00fy2.quickie.ScanQRCode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each alias groups permission strings under one name. getPermissionState and
 * requestPermissionForAlias look groups up by these exact alias strings, so renaming one here
 * means changing requestPermission and the matching permission callback too.
 */
@CapacitorPlugin(
        name = "Feem",
        permissions = {
                @Permission(
                        alias = "camera",
                        strings = { Manifest.permission.CAMERA }
                ),
                @Permission(
                        alias = "storage",
                        strings = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }
                ),
                @Permission(
                        alias = "location",
                        strings = {
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_WIFI_STATE,
                                Manifest.permission.ACCESS_NETWORK_STATE,
                                Manifest.permission.CHANGE_WIFI_STATE,
                                Manifest.permission.CHANGE_NETWORK_STATE
                        }
                ),
                @Permission(
                        alias = "nearby-wifi-devices",
                        strings = { Manifest.permission.NEARBY_WIFI_DEVICES }
                ),
                @Permission(
                        alias = "notifications",
                        strings = { Manifest.permission.POST_NOTIFICATIONS }
                ),
                @Permission(
                        alias = "media",
                        strings = {
                                Manifest.permission.READ_MEDIA_IMAGES,
                                Manifest.permission.READ_MEDIA_VIDEO,
                                Manifest.permission.READ_MEDIA_AUDIO
                        }
                ),
        }
)

public class FeemPlugin extends Plugin {

    // Only part of the logging uses this tag; several methods log under "FEEM" or the literal
    // "FEEM_PLUGIN".
    private static final String TAG = "FEEM_PLUGIN";

    // The joinNetwork call that is waiting for a scanner result. The launcher callback settles it.
    // Only the invalid-format path clears it, and the next joinNetwork overwrites it.
    private PluginCall lastPluginCall = null;

    @Override
    public void load() {
        super.load();

        // The launcher is registered during load, so it exists before joinNetwork calls launch.
        // The null check keeps a second load from registering a second launcher.
        if (scanQrCodeLauncher == null) {
            scanQrCodeLauncher = bridge.registerForActivityResult(new ScanQRCode(), result -> {

                // Exactly one of the four instanceof checks below matches a given result, so at
                // most one branch runs. The reject branches leave lastPluginCall set.
                if (result instanceof QRResult.QRUserCanceled) {
                    if (lastPluginCall != null) {
                        lastPluginCall.reject("user-cancelled");
                    }
                }

                if (result instanceof QRResult.QRMissingPermission) {
                    if (lastPluginCall != null) {
                        lastPluginCall.reject("missing-camera-permission");
                    }
                }

                if (result instanceof QRResult.QRError) {
                    if (lastPluginCall != null) {
                        QRResult.QRError qrError = (QRResult.QRError) result;
                        Exception exception = qrError.getException();
                        // The rejection text is the exception's simple class name and its message
                        // joined by ';', for example "IOException;<message>".
                        lastPluginCall.reject(exception.getClass().getSimpleName() + ";" + exception.getMessage());
                    }
                }

                if (result instanceof QRResult.QRSuccess) {

                    QRResult.QRSuccess qrSuccess = (QRResult.QRSuccess) result;
                    // Only a missing content or raw value is checked here. The raw bytes are then
                    // decoded with the platform default charset.
                    if (qrSuccess.getContent() == null || qrSuccess.getContent().getRawValue() == null) {
                        return;
                    }

                    String rawData = new String(qrSuccess.getContent().getRawBytes());

                    // Only Wi-Fi payloads whose first field is the SSID are accepted. A payload
                    // such as "WIFI:T:WPA;S:Home;;" fails this prefix test.
                    if (!rawData.startsWith("WIFI:S")) {
                        if (lastPluginCall != null) {
                            lastPluginCall.reject("invalid format:" + rawData);
                            lastPluginCall = null;
                            return;
                        }
                    }

                    // Wi-Fi QR payload: WIFI:S:<ssid>;T:<type>;P:<password>;;
                    String text = rawData.substring(5);
                    // Trace: "WIFI:S:Home;T:WPA;P:pw;;" becomes "S:Home;T:WPA;P:pw;;" after the
                    // five-character prefix is dropped. The split yields "S:Home", "T:WPA" and
                    // "P:pw", because String.split drops the trailing empty pieces. The result is
                    // ssid "Home" and password "pw", and the T field is ignored.
                    String[] parts = text.split(";");
                    // Both values default to empty. An empty password makes connectToNetwork
                    // request an open network without a passphrase.
                    String ssid = "";
                    String password = "";

                    for (String part : parts) {
                        // A field splits at its first ':', so a value may hold ':' (e.g. "P:a:b"
                        // gives the password "a:b"); a field without ':' is ignored. Keys match
                        // in any case, and a later S or P field overrides an earlier one.
                        String[] keyValue = part.split(":", 2);
                        if (keyValue.length == 2) {
                            if (keyValue[0].equalsIgnoreCase("S")) {
                                ssid = keyValue[1];
                            }
                            if (keyValue[0].equalsIgnoreCase("P")) {
                                password = keyValue[1];
                            }
                        }
                    }

                    // lastPluginCall may be null here. connectToNetwork checks for null before
                    // every resolve or reject.
                    connectToNetwork(lastPluginCall, ssid, password);
                }
            });
        }


    }

    // The callback of the current network request. It stays registered after a successful join, so
    // onLost can still fire later. The next connectToNetwork unregisters it before registering a
    // new one.
    ConnectivityManager.NetworkCallback networkCallback = null;

    // Asks the system for a Wi-Fi network with this SSID and WPA2 passphrase (an open network when
    // the password is empty). The result reaches JS asynchronously through the callback, not
    // through the return of this method. Below API 30 the call is rejected at once, with the
    // device's release and API level in the message.
    void connectToNetwork(PluginCall call, String ssid, String password) {
        Log.i(TAG, "connecting to network " + ssid);
        // The manager is only used later, in the suggestion fallback inside onUnavailable. It is
        // still checked up front, so a null manager rejects before any request is made.
        WifiManager wifiManager = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            if (call != null) {
                call.reject("wifi-manager-null");
            }
            return;
        }
        // VERSION_CODES.R is API 30, the level this code requires before it uses
        // WifiNetworkSpecifier.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WifiNetworkSpecifier.Builder specifierBuilder = new WifiNetworkSpecifier.Builder()
                    .setSsid(ssid);
            // With no passphrase set, the specifier describes an open network with the given SSID.
            if (!password.isEmpty()) {
                specifierBuilder.setWpa2Passphrase(password);
            }
            WifiNetworkSpecifier specifier = specifierBuilder.build();

            // The request asks for Wi-Fi transport matching the specifier. The system handles the
            // user prompt and reports the outcome to networkCallback.
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .setNetworkSpecifier(specifier)
                    .build();

            // Captured as final so that the anonymous callback can bind and unbind the process
            // through the same manager.
            final ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            // the call is resolved or rejected later by this callback; the previous join's request
            // is released first
            if (networkCallback != null) {
                cm.unregisterNetworkCallback(networkCallback);
            }
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    Log.i(TAG, "Connected to Wi-Fi " + ssid + " via specifier");
                    // Binding routes all of the process's new sockets over the joined network.
                    // Without it, the system could keep sending the app's traffic over the default
                    // network, for example when the joined Wi-Fi has no internet access.
                    cm.bindProcessToNetwork(network);
                    if (call != null) {
                        call.resolve();
                    }
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                    Log.e(TAG, "Specifier failed for " + ssid + ", trying Wifi Suggestions...");

                    // This fallback runs when the specifier request cannot be satisfied. A resolve
                    // here only means the suggestion was accepted by WifiManager, not that the
                    // device has joined the network.
                    WifiNetworkSuggestion.Builder suggestionBuilder = new WifiNetworkSuggestion.Builder()
                            .setSsid(ssid)
                            .setIsAppInteractionRequired(true);
                    if (!password.isEmpty()) {
                        suggestionBuilder.setWpa2Passphrase(password);
                    }

                    WifiNetworkSuggestion suggestion = suggestionBuilder.build();
                    List<WifiNetworkSuggestion> suggestions = new ArrayList<>();
                    suggestions.add(suggestion);
                    int status = wifiManager.addNetworkSuggestions(suggestions);

                    if (status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
                        Log.i(TAG, "Suggestion submitted for " + ssid + ". User must approve in Wi-Fi picker.");
                        if (call != null) {
                            call.resolve();
                        }
                    } else {
                        Log.e(TAG, "Suggestion failed: " + status);
                        if (call != null) {
                            // The numeric WifiManager status is appended so JS can tell failure
                            // kinds apart, for example "wifi-suggestion-failed:" followed by the
                            // status code.
                            call.reject("wifi-suggestion-failed:" + status);
                        }
                    }
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    Log.e(TAG, "Lost connection to " + ssid);
                    // Passing null removes the binding made in onAvailable, so process traffic
                    // falls back to the default network.
                    cm.bindProcessToNetwork(null);
                    if (call != null) {
                        call.reject("wifi-lost");
                    }
                }
            };
            cm.requestNetwork(request, networkCallback);
        } else {
            String version = Build.VERSION.RELEASE;
            int api = Build.VERSION.SDK_INT;
            if (call != null) {
                // On an API 29 device running Android 10, the message ends "Current version: 10
                // (API 29)".
                call.reject("only-supported-from-android-11 (API 30+). Current version: " + version + " (API " + api + ")");
            }
        }
    }

    Boolean newConnection = false;

    @PluginMethod
    public void echo(PluginCall call) {
        // Resolves with an object holding the same "value" key. A missing key gives a null value.
        String value = call.getString("value");

        JSObject ret = new JSObject();
        ret.put("value", value);
        call.resolve(ret);
    }

    // Set once in load. joinNetwork launches it with null because the scan contract takes no
    // input.
    ActivityResultLauncher<Intent> scanQrCodeLauncher = null;

    @PluginMethod
    public void joinNetwork(PluginCall call) {
        WifiManager wifiManager = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            // Scanning only proceeds with Wi-Fi on. Otherwise the Wi-Fi settings screen opens and
            // the call is rejected at once, so JS retries after the user enables Wi-Fi. A null
            // WifiManager skips this check entirely.
            if (!wifiManager.isWifiEnabled()) {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);

                Toast.makeText(getContext(), "Please turn on Wi-Fi, and try again.", Toast.LENGTH_LONG).show();

                startActivityForResult(call, intent, "wifiSettingsCallback");
                call.reject("you-need-to-turn-on-wifi");
                return;
            }
        }

        // Must be stored before launch, because the launcher callback reads lastPluginCall to
        // settle this call.
        lastPluginCall = call;
        scanQrCodeLauncher.launch(null);
    }

    @PluginMethod
    public void openFile(PluginCall call) {
        Context context = this.getContext();

        String filename = call.getString("filename");
        String device_id = call.getString("device_id");

        try {
            // The file is looked up under the download folder FeemService reports for the given
            // device id.
            String basePath = FeemService.downloadsPathForDevice(device_id);
            String path =  basePath + "/" + filename;
            Log.d("FEEM", path);

            File file = new File(path);
            // Rejects names that resolve outside the device's folder. For example, base "/x/dl"
            // with filename "../a.txt" canonicalises to "/x/a.txt", which lacks the "/x/dl/"
            // prefix.
            if (!isInsideFolder(new File(basePath), file)) {
                call.reject("invalid-filename");
                return;
            }
            // The authority string must match the FileProvider declared for the app, or
            // getUriForFile throws and the catch below rejects the call.
            Uri uri = FileProvider.getUriForFile(context, "feem5.fileprovider", file);
            context.grantUriPermission(context.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            int index = file.getAbsolutePath().lastIndexOf('.');
            String ext = index > 0 ? file.getAbsolutePath().substring(index + 1) : "";

            Intent viewerIntent = new Intent(Intent.ACTION_VIEW);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

            viewerIntent.setDataAndType(uri, mimeType != null ? mimeType : "*/*");
            viewerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent chooser = Intent.createChooser(viewerIntent, "Open in...");
            // FLAG_ACTIVITY_NEW_TASK is needed when starting an activity from a context that is
            // not an Activity.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
            call.resolve();

        } catch (Exception e) {
            // Any failure, including one from getUriForFile or startActivity, rejects with the
            // exception message. The failure is recorded in Crashlytics together with the
            // requested filename.
            call.reject(e.getMessage());
            e.printStackTrace();
            FirebaseCrashlytics f = FirebaseCrashlytics.getInstance();
            f.setCustomKey("filename", filename);
            f.recordException(e);
        }
    }

    public void openAppInPlayStore(String packageName) {

        Context context = getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));

        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            if (!info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                continue;
            }
            ActivityInfo activity = info.activityInfo;
            ComponentName componentName = new ComponentName(
                    activity.applicationInfo.packageName, activity.name);
            // These flags start the store in its own task, reset that task if needed, and clear
            // any activities above the target in it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setComponent(componentName);
            context.startActivity(intent);
            return;
        }

        context.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
    }

    @PluginMethod
    public void openFolder(PluginCall call) {
        Context context = this.getContext();

        String filename = call.getString("filename");
        String basePath = FeemService.defaultDowloadFolder();
        String path = basePath + "/";


        // Only the first path segment of the filename is kept. "album/pic.jpg" gives base +
        // "/album/", and a name without '/' stays at the base folder.
        if (filename.contains("/")) {
            path +=  filename.split("\\/")[0] + "/";
        }
        File file = new File(path);
        // Equality with the base is allowed, so a plain filename passes. A first segment of ".."
        // is rejected.
        if (!isInsideFolder(new File(basePath), file)) {
            call.reject("invalid-filename");
            return;
        }
        Uri uri = FileProvider.getUriForFile(context, "feem5.fileprovider", file);
        context.grantUriPermission(context.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The folder's content URI is shown in a toast, and the call then resolves.
        Toast.makeText(context, uri.toString(), Toast.LENGTH_SHORT).show();
        call.resolve();
    }

    @PluginMethod
    public void changeDownloadFolder(PluginCall call) {
        // The intent extra is not read back. changeDownloadFolderCallback2 takes the device id
        // from the saved call instead.
        String destination = call.getString("destination");

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.putExtra("destination", destination);
        startActivityForResult(call, intent, "changeDownloadFolderCallback2");
    }

    @PluginMethod
    public void changeDownloadFolderOld(PluginCall call) {
        // ActivityFolderSelect returns "selectedFolder" and "destination" extras, which
        // changeDownloadFolderCallback reads.
        Intent intent = new Intent(getContext(), ActivityFolderSelect.class);
        intent.putExtra("destination", call.getString("destination"));
        startActivityForResult(call, intent, "changeDownloadFolderCallback");
    }

    @PluginMethod
    public void selectImages(PluginCall call) {
        Intent intent = new Intent();
        // Any MIME type is accepted, and several items may be picked. A multi-pick arrives as
        // ClipData in fileSelectCallback.
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(call, Intent.createChooser(intent, "Select Picture"), "fileSelectCallback");
    }

    @PluginMethod
    public void selectFiles(PluginCall call) {
        // ACTION_OPEN_DOCUMENT returns document URIs. fileSelectCallback then tries to take
        // persistable read permission on them.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(call, intent, "fileSelectCallback");
    }

    @PluginMethod
    public void selectFolderToSendOld(PluginCall call) {

        // ActivityFileBrowser is expected to return a "uris" string array and a "destination"
        // extra, as selectorCallback reads them.
        Intent intent = new Intent(getContext(), ActivityFileBrowser.class);
        intent.putExtra("destination", call.getString("destination"));
        startActivityForResult(call, intent, "selectorCallback");
    }

    @PluginMethod
    public void selectFolderToSend(PluginCall call) {
        String destination = call.getString("destination");

        // The picked folder is sent as a single tree URI by sendFolderCallback.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.putExtra("destination", destination);
        startActivityForResult(call, intent, "sendFolderCallback");

    }

    @PluginMethod
    public void openSelector(PluginCall call) {
        // Shares selectorCallback with openSelectorPending. The callback tells the two apart by
        // the saved call's method name.
        Intent intent = new Intent(getContext(), ActivitySelector.class);
        intent.putExtra("destination", call.getString("destination"));
        startActivityForResult(call, intent, "selectorCallback");
    }

    @PluginMethod
    public void openSelectorPending(PluginCall call) {
        // Carries no destination. The pending flag set in selectorCallback makes FileUrisHandler
        // publish pending uploads that need no receiver.
        Intent intent = new Intent(getContext(), ActivitySelector.class);
        startActivityForResult(call, intent, "selectorCallback");
    }

    @PluginMethod
    public void selectFilesPending(PluginCall call) {
        // Same picker as selectFiles. The method name makes fileSelectCallback mark the uploads as
        // pending.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(call, intent, "fileSelectCallback");
    }

    @PluginMethod
    public void selectFolderPending(PluginCall call) {
        // Same as selectFolderToSend but with no destination. sendFolderCallback marks the result
        // pending by method name.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(call, intent, "sendFolderCallback");
    }

    // Returns the storage permissions still missing. On API 33 and above it always returns an
    // empty list, and below that only WRITE_EXTERNAL_STORAGE is checked.
    public List<String> requiredPermissionsForStorage() {
        List<String> permissionsListNames = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return permissionsListNames;
        }

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionsListNames.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return permissionsListNames;
    }

    // Checks three of the six strings in the "location" alias. Wi-Fi and network state permissions
    // outside these three are not reported.
    public List<String> requiredPermissionsForLocation() {
        List<String> permissionsListNames = new ArrayList<String>();

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PERMISSION_GRANTED) {
            permissionsListNames.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PERMISSION_GRANTED) {
            permissionsListNames.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CHANGE_WIFI_STATE) != PERMISSION_GRANTED) {
            permissionsListNames.add(Manifest.permission.CHANGE_WIFI_STATE);
        }
        return permissionsListNames;
    }

    // Empty below API 33, where NEAREST_WIFI_DEVICES-style runtime prompts do not exist. From 33
    // up it lists NEARBY_WIFI_DEVICES if not granted.
    public List<String> requiredPermissionsForNearbyWifiDevices() {
        List<String> permissionsListNames = new ArrayList<String>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return permissionsListNames;
        }

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.NEARBY_WIFI_DEVICES) != PERMISSION_GRANTED) {
            permissionsListNames.add(Manifest.permission.NEARBY_WIFI_DEVICES);
        }
        return permissionsListNames;
    }

    // Empty below API 33. From 33 up it lists POST_NOTIFICATIONS if not granted.
    public List<String> requiredPermissionsForNotifications() {
        List<String> permissionsListNames = new ArrayList<String>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return permissionsListNames;
        }

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) != PERMISSION_GRANTED) {
            permissionsListNames.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        return permissionsListNames;
    }

    // Empty below API 33. From 33 up it lists each of the three media read permissions not yet
    // granted.
    public List<String> requiredPermissionsForMedia() {
        List<String> permissionsListNames = new ArrayList<String>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return permissionsListNames;
        }
        
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_MEDIA_IMAGES) != PERMISSION_GRANTED) {
            permissionsListNames.add(Manifest.permission.READ_MEDIA_IMAGES);
        }
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_MEDIA_VIDEO) != PERMISSION_GRANTED) {
            permissionsListNames.add(Manifest.permission.READ_MEDIA_VIDEO);
        }
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_MEDIA_AUDIO) != PERMISSION_GRANTED) {
            permissionsListNames.add(Manifest.permission.READ_MEDIA_AUDIO);
        }
        return permissionsListNames;
    }

    // Resolves {"permissions":[...]} with the missing permissions of the group named by "value",
    // matched in any case. An unknown name yields an empty array. For example, "location" with
    // only coarse location granted gives ACCESS_FINE_LOCATION and CHANGE_WIFI_STATE.
    @PluginMethod
    public void requiredPermissions(PluginCall call) {
        String permToCheck = call.getString("value");
        Log.d(TAG, permToCheck);

        List<String> permissionsListNames = new ArrayList<String>();
        if (permToCheck.equalsIgnoreCase("storage")) {
            permissionsListNames.addAll(requiredPermissionsForStorage());
        }
        if (permToCheck.equalsIgnoreCase("location")) {
            permissionsListNames.addAll(requiredPermissionsForLocation());
        }
        if (permToCheck.equalsIgnoreCase("nearby-wifi-devices")) {
            permissionsListNames.addAll(requiredPermissionsForNearbyWifiDevices());
        }
        if (permToCheck.equalsIgnoreCase("media")) {
            permissionsListNames.addAll(requiredPermissionsForMedia());
        }
        if (permToCheck.equalsIgnoreCase("notifications")) {
            permissionsListNames.addAll(requiredPermissionsForNotifications());
        }

        JSONArray permissions = new JSONArray();

        for (String  perm : permissionsListNames) {
            permissions.put(perm);
        }

        JSONObject result = new JSONObject();
        JSObject permResult = null;
        try {
            result.put("permissions", permissions);

            // convert json Object to JSObject
            permResult = JSObject.fromJSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, result.toString());

        call.resolve(permResult);
    }

    // "value" here is a full permission string, not an alias. The first missing-permission list
    // that contains it decides which whole alias is requested. A permission already granted, or
    // one not in any list, resolves at once.
    @PluginMethod
    public void requestPermission(PluginCall call) {
        String permToCheck = call.getString("value");
        Log.d(TAG, permToCheck);

        if (permToCheck.equalsIgnoreCase("android.permission.MANAGE_EXTERNAL_STORAGE")) {

            // All-files access has no runtime dialog, so the app's special-access settings page is
            // opened instead. manageAllFilesCallback checks the outcome.
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:com.zalletor.airsend.android"));

            startActivityForResult(call, intent, "manageAllFilesCallback");

            return;
        }


        List<String> requiredStorage = requiredPermissionsForStorage();
        List<String> requiredLocation = requiredPermissionsForLocation();
        List<String> requiredMedia = requiredPermissionsForMedia();
        List<String> requiredNearbyWifiDevices = requiredPermissionsForNearbyWifiDevices();
        List<String> requiredNotifications = requiredPermissionsForNotifications();

        // The order matters only if a string were in two lists, and storage wins. For example,
        // WRITE_EXTERNAL_STORAGE, missing below API 33, requests the whole "storage" alias.
        if (requiredStorage.contains(permToCheck)) {
            requestPermissionForAlias("storage", call, "storagePermissionsCallback");
        } else if (requiredLocation.contains(permToCheck)) {
            requestPermissionForAlias("location", call, "locationPermissionsCallback");
        } else if (requiredMedia.contains(permToCheck)) {
            requestPermissionForAlias("media", call, "mediaPermissionsCallback");
        } else if (requiredNearbyWifiDevices.contains(permToCheck)) {
            requestPermissionForAlias("nearby-wifi-devices", call, "nearbyWifiDevicesPermissionsCallback");
        } else if (requiredNotifications.contains(permToCheck)) {
            requestPermissionForAlias("notifications", call, "notificationsPermissionsCallback");
        } else {
            call.resolve();
        }

    }

    // The activity's result code is ignored. The real grant state is read from
    // Environment.isExternalStorageManager on API 30 and above, and older versions resolve
    // unconditionally.
    @ActivityCallback
    private void manageAllFilesCallback(PluginCall call, ActivityResult result) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                call.resolve();
            } else {
                call.reject("Permission is required for Feem to work.");
            }
        } else {
            call.resolve();
        }
    }

    // Resolves only when the alias state is GRANTED. Any other state, such as denied or prompt,
    // rejects. The other four permission callbacks below follow the same rule for their own
    // aliases.
    @PermissionCallback
    private void storagePermissionsCallback(PluginCall call) {
        if (getPermissionState("storage") == PermissionState.GRANTED) {
            call.resolve();
        } else {
            call.reject("Permission is required for Feem to work.");
        }
    }

    @PermissionCallback
    private void nearbyWifiDevicesPermissionsCallback(PluginCall call) {
        if (getPermissionState("nearby-wifi-devices") == PermissionState.GRANTED) {
            call.resolve();
        } else {
            call.reject("Permission is required for Feem to work.");
        }
    }

    @PermissionCallback
    private void notificationsPermissionsCallback(PluginCall call) {
        if (getPermissionState("notifications") == PermissionState.GRANTED) {
            call.resolve();
        } else {
            call.reject("Permission is required for Feem to work.");
        }
    }

    @PermissionCallback
    private void mediaPermissionsCallback(PluginCall call) {
        if (getPermissionState("media") == PermissionState.GRANTED) {
            call.resolve();
        } else {
            call.reject("Permission is required for Feem to work.");
        }
    }

    @PermissionCallback
    private void locationPermissionsCallback(PluginCall call) {
        if (getPermissionState("location") == PermissionState.GRANTED) {
            call.resolve();
        } else {
            call.reject("Permission is required for Feem to work.");
        }
    }

    // Both paths are canonicalised, which resolves ".." and symbolic links before comparing. The
    // separator is appended so that a sibling such as "/x/dl2" does not pass for base "/x/dl". A
    // path equal to the base counts as inside, and an IOException counts as outside.
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.equals(basePath) || filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    // Builds {"filePaths":[...]} from the absolute path of each file, in list order.
    private JSONObject toJson(List<File> files) throws JSONException {
        JSONArray filePaths = new JSONArray();
        for (File file : files) {
            filePaths.put(file.getAbsolutePath());
        }
        JSONObject retObj = new JSONObject();
        retObj.put("filePaths", filePaths);
        return retObj;
    }

    @ActivityCallback
    private void selectorCallback(PluginCall call, ActivityResult result) {
        // A null call means no saved call matched this result, so there is nothing to settle.
        if(call == null) {
            return;
        }

        Intent data = result.getData();
        // No result data or no "uris" extra means nothing was chosen. The call resolves with no
        // upload.
        if (data ==  null) {
            call.resolve();
            return;
        }
        String[] uris = data.getStringArrayExtra("uris");
        if (uris == null) {
            call.resolve();
            return;
        }

        Handler uiHandler = HandlerCompat.createAsync(Looper.getMainLooper());
        Context context = getContext();
        FeemApplication application = (FeemApplication) getActivity().getApplication();

        // Unlike fileSelectCallback, the receiver is taken from the returned intent, not from the
        // saved call.
        String destination = data.getStringExtra("destination");
        // Needed because openSelector and openSelectorPending share this callback.
        boolean pending = "openSelectorPending".equals(call.getMethodName());

        FileUrisHandler f = new FileUrisHandler(context, call, uiHandler, destination, Arrays.asList(uris), pending);
        // URI processing runs off the main thread. FileUrisHandler resolves the call when it
        // finishes, so this method does not.
        application.executorService.execute(f);
    }


    @ActivityCallback
    private void fileSelectCallback(PluginCall call, ActivityResult result) {

        if(call == null) {
            return;
        }
        Intent data = result.getData();
        if (data ==  null) {
            call.resolve();
            return;
        }


        List<String> uris = new ArrayList<>();
        // A single pick usually comes back in getData, and a multi-pick in ClipData. Only one of
        // the two branches runs.
        if (result.getData().getClipData() == null) {
            try {
                Uri uri = result.getData().getData();
                try {
                    // Persistable permission keeps the URI readable after this activity result is
                    // gone. If taking it fails, for example for URIs that do not support it, the
                    // failure is recorded and the URI is still queued.
                    getContext().getContentResolver().takePersistableUriPermission(uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    FirebaseCrashlytics f = FirebaseCrashlytics.getInstance();
                    f.setCustomKey("fileSelectCallback", "singlefile");
                    f.setCustomKey("file_url", uri.toString());
                    f.recordException(e1);
                }

                uris.add(uri.toString());
            } catch (Exception e1) {
                e1.printStackTrace();
                FirebaseCrashlytics f = FirebaseCrashlytics.getInstance();
                f.setCustomKey("fileSelectCallback", "singlefile");
                f.recordException(e1);
            }
        }

        if (result.getData().getClipData() != null) {
            ClipData clipData = result.getData().getClipData();
            int numberOfFiles = clipData.getItemCount();
            for (int i = 0; i < numberOfFiles; i++) {
                try {
                    // Each item is handled independently, so one failing item is recorded and
                    // skipped while the rest are still queued.
                    Uri uri = result.getData().getClipData().getItemAt(i).getUri();
                    try {
                        getContext().getContentResolver().takePersistableUriPermission(uri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        FirebaseCrashlytics f = FirebaseCrashlytics.getInstance();
                        f.setCustomKey("fileSelectCallback", "multiplefiles");
                        f.setCustomKey("file_url", uri.toString());
                        f.recordException(e1);
                    }

                    uris.add(uri.toString());
                } catch (Exception e1) {
                    e1.printStackTrace();
                    FirebaseCrashlytics f = FirebaseCrashlytics.getInstance();
                    f.setCustomKey("fileSelectCallback", "multiplefiles");
                    f.recordException(e1);
                }
            }
        }

        // Receiver and pending mode come from the saved call. selectImages, selectFiles and
        // selectFilesPending all land here, and only selectFilesPending is pending.
        String destination = call.getString("destination");
        boolean pending = "selectFilesPending".equals(call.getMethodName());

        Handler uiHandler = HandlerCompat.createAsync(Looper.getMainLooper());
        Context context = getContext();
        FileUrisHandler f = new FileUrisHandler(context, call, uiHandler, destination, uris, pending);
        FeemApplication application = (FeemApplication) getActivity().getApplication();
        application.executorService.execute(f);
    }

    @ActivityCallback
    private void changeDownloadFolderCallback(PluginCall call, ActivityResult result) {
        if(call == null) {
            return;
        }
        // A cancelled picker or missing data resolves quietly, so JS sees no error.
        int resultCode = result.getResultCode();

        Log.d("FEEM", "result code is " + resultCode);

        if (resultCode != Activity.RESULT_OK) {
            call.resolve();
            return;
        }

        if (result.getData() == null) {
            call.resolve();
            return;
        }

        String deviceID = result.getData().getStringExtra("destination");
        // "selectedFolder" is a plain filesystem path. It must exist and be writable before the
        // change is published.
        String path = result.getData().getStringExtra("selectedFolder");
        try {
            File file = new File(path);
            if (!file.exists()) {
                Toast.makeText(getContext(), "folder does not exist: " + path, Toast.LENGTH_LONG).show();
                call.resolve();
                return;
            }

            if (!file.canWrite()) {
                Toast.makeText(getContext(), "folder cannot be written to: " + path, Toast.LENGTH_LONG).show();
                call.resolve();
                return;
            }


            JSONObject obj = new JSONObject();
            obj.put("device_id", deviceID);
            obj.put("folder", path);
            // The event payload is {"device_id":...,"folder":...}. The folder itself is changed by
            // whatever handles this event.
            FeemService.publishEvent("EVENT_CHANGE_DOWNLOAD_FOLDER_FOR_DEVICE", obj.toString());
            Toast.makeText(getContext(), path, Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            // Errors are only logged and recorded. The call still resolves below, so JS cannot
            // tell this outcome from success.
            e.printStackTrace();
            FirebaseCrashlytics f = FirebaseCrashlytics.getInstance();
            f.setCustomKey("folder", path);
            f.recordException(e);
        }

        call.resolve();
    }

    @ActivityCallback
    private void wifiSettingsCallback(PluginCall call, ActivityResult result) {
        if(call == null) {
            return;
        }
        int resultCode = result.getResultCode();

        Log.d("FEEM_PLUGIN", "result code is " + resultCode);

        call.resolve();
    }

    @ActivityCallback
    private void wifiAddCallback(PluginCall call, ActivityResult result) {
        if(call == null) {
            return;
        }
        int resultCode = result.getResultCode();

        Log.d("FEEM_PLUGIN", "result code is " + resultCode);

        call.resolve();
    }

    @ActivityCallback
    private void changeDownloadFolderCallback2(PluginCall call, ActivityResult result) {
        if(call == null) {
            return;
        }
        int resultCode = result.getResultCode();

        Log.d("FEEM", "result code is " + resultCode);

        if (resultCode != Activity.RESULT_OK) {
            call.resolve();
            return;
        }

        if (result.getData() == null) {
            call.resolve();
            return;
        }

        Uri path = result.getData().getData();
        if (path == null) {
            call.resolve();
            return;
        }

        ContentResolver resolver = this.getContext().getContentResolver();

        try {
            // Read and write grants are persisted so the chosen tree stays usable for later
            // writes. A failure here is only printed, and the writability check below decides.
            resolver.takePersistableUriPermission(path, Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String destination = call.getString("destination");

        // The tree URI is wrapped as a DocumentFile, because a content tree has no filesystem path
        // to check.
        DocumentFile file = DocumentFile.fromTreeUri(getContext(), path);
        if (!file.canWrite()) {
            Toast.makeText(getContext(), "folder cannot be written to: " + file.getUri().toString(), Toast.LENGTH_LONG).show();
            call.resolve();
            return;
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("device_id", destination);
            // Unlike changeDownloadFolderCallback, the published folder is the tree URI string,
            // not a filesystem path.
            obj.put("folder", path.toString());
            FeemService.publishEvent("EVENT_CHANGE_DOWNLOAD_FOLDER_FOR_DEVICE", obj.toString());
            Toast.makeText(getContext(), path.toString(), Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            e.printStackTrace();
        }

        call.resolve();
    }


    @ActivityCallback
    private void sendFolderCallback(PluginCall call, ActivityResult result) {
        if(call == null) {
            return;
        }

        int resultCode = result.getResultCode();
        Log.d("FEEM", "result code is " + resultCode);

        if (resultCode != Activity.RESULT_OK) {
            call.resolve();
            return;
        }

        if (result.getData() == null) {
            call.resolve();
            return;
        }
        Uri path = result.getData().getData();
        if (path == null) {
            call.resolve();
            return;
        }

        ContentResolver resolver = this.getContext().getContentResolver();

        try {
            // Only read access is persisted, since the folder is a source for sending.
            resolver.takePersistableUriPermission(path, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String destination = call.getString("destination");

        DocumentFile file = DocumentFile.fromTreeUri(getContext(), path);
        // An unreadable tree resolves with a toast instead of rejecting.
        if (!file.canRead()) {
            Toast.makeText(getContext(), "folder cannot be read from: " + file.getUri().toString(), Toast.LENGTH_LONG).show();
            call.resolve();
            return;
        }

        Handler uiHandler = HandlerCompat.createAsync(Looper.getMainLooper());
        Context context = getContext();
        FeemApplication application = (FeemApplication) getActivity().getApplication();

        List<String> uris = new ArrayList<>();
        // The whole folder goes to FileUrisHandler as one tree URI entry, named through
        // FileUtil.getFileName like any picked file.
        uris.add(path.toString());

        boolean pending = "selectFolderPending".equals(call.getMethodName());

        FileUrisHandler f = new FileUrisHandler(context, call, uiHandler, destination, uris, pending);
        application.executorService.execute(f);
    }

    // Runs on the application's executor. It names each URI through FileUtil.getFileName and
    // collects the results into batches. Each batch is published as one event, and the plugin call
    // is resolved on the main thread once all URIs are done.
    class FileUrisHandler implements Runnable {
        /**
         * Buffer of files not yet published. uploadFiles empties it after building each event.
         */
        List<FileUtil.UploadFile> filesToSend = new ArrayList<>();
        Handler uiHandler;
        private List<String> uris;
        Context context;
        String uploadId;
        String receiver;
        PluginCall call;
        boolean pending;

        FileUrisHandler(Context context, PluginCall call, Handler uiHandler, String receiver, List<String> uris, boolean pending) {
            this.uiHandler = uiHandler;
            this.uris = uris;
            this.context = context;
            // One id per handler, so every batch of a single selection carries the same upload_id.
            this.uploadId = UUID.randomUUID().toString();
            this.receiver = receiver;
            this.call = call;
            this.pending = pending;
        }

        /**
         * Convenience constructor for non-pending uploads.
         */
        FileUrisHandler(Context context, PluginCall call, Handler uiHandler, String receiver, List<String> uris) {
            this(context, call, uiHandler, receiver, uris, false);
        }

        void uploadFiles() {
            // With nothing buffered, no event is published.
            if (this.filesToSend.size() ==  0) {
                return;
            }

            JSONObject obj = new JSONObject();
            try {
                JSONArray files = new JSONArray();
                for (FileUtil.UploadFile uploadFile : filesToSend) {
                    JSONObject fileobj = new JSONObject();
                    fileobj.put("filename", uploadFile.filename);
                    fileobj.put("fileurl", uploadFile.fileurl);
                    files.put(fileobj);
                }

                obj.put("files", files);
                // Cleared before publishing, so the next batch starts empty.
                filesToSend.clear();
                // Pending uploads are published without upload_id or receiver.
                if (pending) {
                    FeemService.publishEvent("EVENT_CREATE_PENDING_UPLOADS_2", obj.toString());
                    return;
                }
                // Non-pending batches carry the shared upload id and the receiver given to the
                // constructor.
                obj.put("upload_id", uploadId);
                obj.put("receiver", receiver);
                FeemService.publishEvent("EVENT_UPLOAD_FILES", obj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        @Override
        public void run() {
            for (String uri : uris) {
                // publish in batches so a single event does not grow too large
                if (this.filesToSend.size() > 100) {
                    uploadFiles();
                }
                Log.d("FEEM_PLUGIN", "uri to test is " + uri);

                if (uri != null && uri != "") {
                    String filename;
                    try {
                        // A URI whose name lookup throws or returns null is skipped, so it never
                        // reaches an event.
                        filename = FileUtil.getFileName(this.context, uri);
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                    if (filename == null) {
                        Log.d("FEEM_PLUGIN", "filename for " + uri + " is null. Skipping.");
                        continue;
                    }
                    else {
                        Log.d("FEEM_PLUGIN", "filename for " + uri + " is " + filename);
                    }

                    FileUtil.UploadFile uploadFile = new FileUtil.UploadFile();
                    uploadFile.filename = filename;
                    uploadFile.fileurl = uri;
                    filesToSend.add(uploadFile);
                }

            }

            // Publishes whatever remains after the loop, which may be the only batch.
            uploadFiles();

            // The call is resolved on the main looper with no data, however many URIs were
            // skipped.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    call.resolve();
                }
            });
        }
    }
}
