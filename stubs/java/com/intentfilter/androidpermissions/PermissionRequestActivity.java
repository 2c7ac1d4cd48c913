package com.intentfilter.androidpermissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.intentfilter.androidpermissions.models.DeniedPermissions;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the small working replacement of the androidpermissions library: started by
 * PermissionManager from any context, it asks the user for the permissions that are not granted
 * with the system's request, tells the request's listener the answer and finishes.
 */
public class PermissionRequestActivity extends Activity {

    static final String EXTRA_PERMISSIONS = "permissions";
    static final String EXTRA_REQUEST = "request";
    /** The listeners of the requests under way, by the request number in the intent. */
    static final Map<Integer, PermissionManager.PermissionRequestListener> listeners = new ConcurrentHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS).toArray(new String[0]), 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted request answers with no results: what was asked for stays denied.
        ArrayList<String> requested = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
        DeniedPermissions denied = new DeniedPermissions();
        for (int i = 0; i < requested.size(); i++) {
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(requested.get(i));
            }
        }
        PermissionManager.PermissionRequestListener listener = listeners.remove(getIntent().getIntExtra(EXTRA_REQUEST, 0));
        if (listener != null) {
            if (denied.isEmpty()) {
                listener.onPermissionGranted();
            } else {
                listener.onPermissionDenied(denied);
            }
        }
        finish();
    }
}
