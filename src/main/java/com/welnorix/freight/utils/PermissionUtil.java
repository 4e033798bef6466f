/*
 * Checks the camera, storage and location permissions against an activity, and when one is missing
 * shows an explanatory dialog and asks the system for it. The activity sits in a static field that
 * every getInstance call overwrites, so each check uses whichever activity called last, while the
 * SDK level is read only once, when the single instance is built. The has* methods return true
 * only if the permission is already held; otherwise they return false at once while the system
 * request goes on asynchronously. When an activity passes its result to
 * onRequestPermissionsResult, the tips dialog is dismissed.
 */
package com.welnorix.freight.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welnorix.freight.R;
import com.welnorix.freight.dialog.CustomDialog;

public class PermissionUtil {

    private static PermissionUtil mInstance;
    /**
     * Static and replaced on each getInstance call, so it always refers to the most recent caller,
     * even after the instance exists.
     */
    private static Activity activity;
    public static final int REQUEST_CODE_LOCATION = 200;
    public static final int REQUEST_CODE_ADDRESS = 100;
    public static final int REQUEST_CODE_CAMERA = 0x662;
    public static final int REQUEST_CODE_WRITE = 0x664;

    /**
     * Set in the constructor, so it stays zero until getInstance has run once.
     */
    static int version;

    private PermissionUtil() {
        version = Build.VERSION.SDK_INT;
    }

    public static PermissionUtil getInstance(Activity activity) {
        PermissionUtil.activity = activity;
        if (mInstance == null) {
            synchronized (PermissionUtil.class) {
                if (mInstance == null) {
                    mInstance = new PermissionUtil();
                }
            }
        }
        return mInstance;
    }

    /**
     * The arguments are ignored, so the dialog is dismissed whether the permission was granted or
     * refused.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        CustomDialog.dismissDialog();
    }


    public boolean checkPermission(String permission) {
        // From Android M on, permissions are granted at runtime and checked through ContextCompat.
        // Below M, the package manager reports what the app was granted at install.
        if (version >= Build.VERSION_CODES.M) {
            return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        } else {
            PackageManager pm = activity.getPackageManager();
            if (pm.checkPermission(permission, activity.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Static, so it takes its own activity rather than the stored one.
     */
    public static void startRequestPermission(Activity activity, String[] permission, int requestCode) {
        ActivityCompat.requestPermissions(activity, permission, requestCode);
    }

    public boolean hasCamera() {
        String camera = Manifest.permission.CAMERA;
        String[] permissions = new String[]{Manifest.permission.CAMERA};
        // When the permission is missing, the method returns false right after starting the
        // request, so the caller learns the outcome only through its permission result callback.
        if (!checkPermission(camera)) {
            showTipsDialog(activity.getString(R.string.text_camera_use_title), activity.getString(R.string.text_camera_use_content));
            startRequestPermission(activity, permissions, REQUEST_CODE_CAMERA);
        } else {
            return true;
        }
        return false;
    }

    public boolean hasStorage() {
        String write = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!checkPermission(write)) {
            showTipsDialog(activity.getString(R.string.text_storage_use_title), activity.getString(R.string.text_storage_use_content));
            startRequestPermission(activity, permissions, REQUEST_CODE_WRITE);
        } else {
            return true;
        }
        return false;
    }

    public boolean hasLocation() {
        String coarseLocation = Manifest.permission.ACCESS_COARSE_LOCATION;
        String fineLocation = Manifest.permission.ACCESS_FINE_LOCATION;
        String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // Both permissions must be held. If only coarse location is granted, the request still
        // asks for both.
        if (checkPermission(coarseLocation) && checkPermission(fineLocation)) {
            return true;
        } else {
            // With no stored TOKEN, the method returns false without a dialog or a request.
            if (TextUtils.isEmpty(SharedPreferencesUtil.getInstance().getString("TOKEN", ""))) {
                return false;
            } else {
                String phone = SharedPreferencesUtil.getInstance().getString("CACHED_PHONE", "");
                // When the cached phone equals the fixed number compared here, the dialog and
                // request are likewise skipped.
                if ("13100000000".equals(phone)) {
                    return false;
                }
            }
            showTipsDialog(activity.getString(R.string.text_location_use_title), activity.getString(R.string.text_location_use_content));
            // Location is requested under REQUEST_CODE_ADDRESS (100), so the result comes back
            // with that code, not REQUEST_CODE_LOCATION.
            startRequestPermission(activity, permissions, REQUEST_CODE_ADDRESS);
        }
        return false;
    }

    /**
     * Unlike checkPermission, this method is static, takes its own context and does not branch on
     * the SDK level.
     */
    public static boolean isPermissionDenied(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED;
    }

    private void showTipsDialog(String title, String content) {
        CustomDialog.showTipsDialog(activity, title, content);
    }

}
