package com.intentfilter.androidpermissions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.intentfilter.androidpermissions.models.DeniedPermissions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Small working replacement for the androidpermissions library (served by no registry here), with
 * the members the app calls: when all the permissions are granted it tells the listener at once;
 * otherwise PermissionRequestActivity asks the user for the missing ones and tells the listener
 * that all are granted, or which ones are denied.
 */
public class PermissionManager {

    private static final AtomicInteger requests = new AtomicInteger();

    private final Context context;

    private PermissionManager(Context context) {
        this.context = context;
    }

    public static PermissionManager getInstance(Context context) {
        return new PermissionManager(context);
    }

    public void checkPermissions(Collection<String> permissions, PermissionRequestListener listener) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.onPermissionGranted();
            return;
        }
        int request = requests.incrementAndGet();
        PermissionRequestActivity.listeners.put(request, listener);
        context.startActivity(new Intent(context, PermissionRequestActivity.class)
                .putStringArrayListExtra(PermissionRequestActivity.EXTRA_PERMISSIONS, missing)
                .putExtra(PermissionRequestActivity.EXTRA_REQUEST, request)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public interface PermissionRequestListener {
        void onPermissionGranted();

        void onPermissionDenied(DeniedPermissions deniedPermissions);
    }
}
